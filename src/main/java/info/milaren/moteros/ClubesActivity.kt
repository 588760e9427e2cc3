/*
 * Shows a paged, searchable list of clubs fetched through SocialApi, and lets the user create a
 * club or open a club's detail screen. onResume and each debounced search edit call cargar with
 * reset, which starts again from the first page. Scrolling near the end calls cargar without
 * reset, which appends the next page using the stored cursor. The fields query, cursor, hayMas,
 * cargando and pedido are shared between those callers and the reply callback. The inner adapter
 * reads straight from the clubes list, so that list must be updated before notifyDataSetChanged is
 * called.
 */
package info.milaren.moteros

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import info.milaren.moteros.social.Club
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.SocialApi

/**
 * Explorador de clubes. Lista paginada con búsqueda
 * por nombre; cada club abre su detalle. También crear-un-club y entry al detalle.
 */
class ClubesActivity : AppCompatActivity() {

    private lateinit var lista: ListView
    private lateinit var edBuscar: EditText
    private lateinit var txtEstado: TextView

    private val clubes = ArrayList<Club>()
    private lateinit var adapter: ClubesAdapter

    /**
     * A null value means no filter; the search watcher turns blank text into null.
     */
    private var query: String? = null
    /**
     * This holds the cursor returned by the last successful reply, and null asks for the first
     * page.
     */
    private var cursor: Int? = null
    /**
     * This is true only while the last successful reply gave a non-null next cursor.
     */
    private var hayMas = false
    private var cargando = false
    /** Numbers each request, so the reply of one that a later reset replaced is dropped. */
    private var pedido = 0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * This holds the last scheduled search, so that the next keystroke can cancel it before it
     * runs.
     */
    private var buscarPendiente: Runnable? = null

    private val REQ_DET = 801

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clubes)
        SocialApi.init(this)

        lista = findViewById(R.id.listClubes)
        edBuscar = findViewById(R.id.edBuscarClub)
        txtEstado = findViewById(R.id.txtClubesEstado)

        findViewById<View>(R.id.btnClubesVolver).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnCrearClub).setOnClickListener { dialogoCrear() }

        adapter = ClubesAdapter()
        lista.adapter = adapter
        // The index check skips taps on any position beyond the loaded clubs.
        lista.setOnItemClickListener { _, _, i, _ -> if (i < clubes.size) abrirDetalle(clubes[i].id) }

        // Paginación por scroll.
        lista.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                // A load starts once the last visible row is within two rows of the end; for
                // example, total 20, first 12 and visible 6 gives 18 >= 18.
                if (total > 0 && first + visible >= total - 2 && !cargando && hayMas) cargar(reset = false)
            }
        })

        // Búsqueda con debounce.
        edBuscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                buscarPendiente?.let { handler.removeCallbacks(it) }
                // The text is trimmed, and whitespace-only text becomes null, so the request goes
                // out unfiltered and from the first page.
                val r = Runnable { query = s?.toString()?.trim()?.takeIf { it.isNotBlank() }; cargar(reset = true) }
                buscarPendiente = r
                // Each edit cancels the previous pending search, so fast typing sends one request
                // 350 ms after the last keystroke.
                handler.postDelayed(r, 350)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Without a token the screen closes before any request; otherwise every resume, including
        // a return from the detail screen, reloads from the first page.
        if (!SocialApi.hayToken(this)) { finish(); return }
        cargar(reset = true)
    }

    private fun abrirDetalle(id: Int) {
        startActivityForResult(Intent(this, ClubDetalleActivity::class.java).putExtra("club_id", id), REQ_DET)
    }

    private fun cargar(reset: Boolean) {
        // A page asked for while a request is in flight is ignored; a reset goes out anyway and
        // replaces that request.
        if (cargando && !reset) return
        cargando = true
        // For example, if request 3 is in flight and a reset makes this 4, the reply to request 3
        // returns early and leaves cargando and the list untouched.
        val este = ++pedido
        // The old rows are not cleared here; they stay visible until the reset's reply replaces
        // them.
        if (reset) { cursor = null; hayMas = false; estado("Buscando clubes…") }
        SocialApi.clubes(this, query, 20, cursor) { r, lst, nextCursor ->
            if (este != pedido) return@clubes
            cargando = false
            if (r.ok) {
                if (reset) clubes.clear()
                clubes.addAll(lst)
                adapter.notifyDataSetChanged()
                cursor = nextCursor
                hayMas = nextCursor != null
                // The status text appears only when the list is empty, and its wording depends on
                // whether a query was active.
                estado(if (clubes.isEmpty()) (if (query.isNullOrBlank()) "Todavía no hay clubes. Tocá “Crear club” y armá el primero." else "No encontré clubes con “$query”.") else null)
            } else {
                // After a failed page load, cursor and hayMas keep their old values, so the next
                // scroll retries the same page.
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun dialogoCrear() {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_crear_club, null)
        val edNombre = v.findViewById<EditText>(R.id.edClubNombre)
        val edDesc = v.findViewById<EditText>(R.id.edClubDesc)
        val edZona = v.findViewById<EditText>(R.id.edClubZona)
        // The positive button gets a null listener here and its real one in the show listener, so
        // a blank name leaves the dialog open instead of dismissing it.
        val dlg = AlertDialog.Builder(this).setTitle("Crear club").setView(v)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Crear", null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val nombre = edNombre.text.toString().trim()
                if (nombre.isBlank()) { edNombre.error = "Ponele un nombre"; return@setOnClickListener }
                val desc = edDesc.text.toString().trim().ifBlank { null }
                val zona = edZona.text.toString().trim().ifBlank { null }
                // No photo is sent, and a blank description or zone is sent as null.
                SocialApi.crearClub(this@ClubesActivity, nombre, desc, null, zona) { r, club ->
                    if (r.ok && club != null) { dlg.dismiss(); cargar(reset = true); abrirDetalle(club.id) }
                    else estado(SocialApi.mensajeAmable(r))
                }
            }
        }
        dlg.show()
    }

    /**
     * A null message hides the status line.
     */
    private fun estado(msg: String?) {
        if (msg == null) { txtEstado.visibility = View.GONE } else { txtEstado.visibility = View.VISIBLE; txtEstado.text = msg }
    }

    /**
     * This converts dp to pixels and truncates the result; for example, 12 at density 2.0 gives
     * 24.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private inner class ClubesAdapter : BaseAdapter() {
        override fun getCount() = clubes.size
        override fun getItem(position: Int) = clubes[position]
        override fun getItemId(position: Int) = clubes[position].id.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled, so every bind sets each view's visibility, padding and content
            // again instead of relying on the defaults in the layout.
            val v = convertView ?: LayoutInflater.from(this@ClubesActivity).inflate(R.layout.item_club, parent, false)
            val c = clubes[position]
            v.findViewById<TextView>(R.id.txtClubNombre).text = c.nombre
            val meta = buildList {
                if (!c.zona.isNullOrBlank()) add(c.zona)
                // A count of exactly 1 uses the singular form; 0 gives "0 miembros".
                add(if (c.miembrosCount == 1) "1 miembro" else "${c.miembrosCount} miembros")
            }
            v.findViewById<TextView>(R.id.txtClubMeta).text = meta.joinToString(" · ")
            v.findViewById<TextView>(R.id.txtClubDesc).apply {
                if (c.descripcion.isNullOrBlank()) { visibility = View.GONE } else { visibility = View.VISIBLE; text = c.descripcion }
            }
            val img = v.findViewById<ImageView>(R.id.imgClubFoto)
            if (!c.fotoUrl.isNullOrBlank()) {
                // This clears the placeholder padding that a recycled row may still carry.
                img.setPadding(0, 0, 0, 0)
                ImgLoader.cargar(c.fotoUrl, img, 0)
            } else {
                img.tag = null
                img.imageTintList = ColorStateList.valueOf(getColor(R.color.on_dark_muted))
                img.setPadding(dp(12), dp(12), dp(12), dp(12))
                img.setImageResource(R.drawable.ic_community)
            }
            // The badge shows only for clubs the current user already belongs to.
            v.findViewById<TextView>(R.id.txtClubMiembroBadge).visibility = if (c.soyMiembro) View.VISIBLE else View.GONE
            return v
        }
    }
}
