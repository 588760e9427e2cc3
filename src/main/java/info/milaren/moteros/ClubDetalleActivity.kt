/*
 * Shows one club's header and member list and lets the user act on that club through SocialApi.
 * onCreate reads the club and user ids from the intent and builds the header into the ListView. It
 * then calls cargar, which fetches the club, paints the header and only then fetches the members.
 * Join/leave, edit, photo and delete each call SocialApi. On success they either repaint from a
 * returned club or reload through cargar. The club field holds the last loaded club, and the
 * join/leave, share, edit and cobros handlers do nothing until it is set.
 */
package info.milaren.moteros

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import info.milaren.moteros.social.Club
import info.milaren.moteros.social.ClubMiembro
import info.milaren.moteros.social.FotoPicker
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.InvitarShare
import info.milaren.moteros.social.SocialApi

import java.util.ArrayList

/**
 * Detalle de un club: su cabecera (foto/nombre/zona/miembros) y su lista de
 * miembros. El botón "Unirme" / "Salir del club" cambia la membresía.
 * El admin ve además editar / cambiar foto; el creador, borrar.
 */
class ClubDetalleActivity : AppCompatActivity() {

    /**
     * The header is added as a non-selectable header view, while MiembrosAdapter indexes only the
     * miembros list.
     */
    private lateinit var lista: ListView
    private lateinit var header: View
    private lateinit var adapter: MiembrosAdapter
    private lateinit var imgFoto: ImageView
    private lateinit var txtNombre: TextView
    private lateinit var txtMeta: TextView
    private lateinit var txtDesc: TextView
    private lateinit var btnUnirmeSalir: MaterialButton
    private lateinit var btnCompartirInvitacion: MaterialButton
    private lateinit var btnEditar: MaterialButton
    private lateinit var btnCambiarFoto: MaterialButton
    private lateinit var btnBorrar: MaterialButton
    /**
     * Nullable because it is built in code rather than found in the inflated layout.
     */
    private var btnCobros: MaterialButton? = null
    private lateinit var txtEstado: TextView
    private lateinit var txtMiembrosLabel: TextView

    /**
     * Backing list for MiembrosAdapter, replaced as a whole on each successful member load.
     */
    private val miembros = ArrayList<ClubMiembro>()
    /**
     * Stays -1 when the intent carries no "club_id", and is passed to every SocialApi call as it
     * is.
     */
    private var clubId = -1
    /**
     * A value of 0 or less means the user's own id is unknown. The creator check then fails, so
     * Borrar stays hidden.
     */
    private var miUsuarioId = -1
    /**
     * Null until the first successful clubDetalle load.
     */
    private var club: Club? = null
    /**
     * True from the moment a picked image is accepted until the upload chain ends on any path.
     * While true, elegirFoto ignores taps.
     */
    private var subiendoFoto = false

    /**
     * Request code matched in onActivityResult to recognise the gallery pick.
     */
    private val REQ_PICK = 821

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club_detalle)
        // Initialised before any SocialApi call in this screen.
        SocialApi.init(this)

        clubId = intent.getIntExtra("club_id", -1)
        miUsuarioId = intent.getIntExtra("mi_id", -1)
        lista = findViewById(R.id.listMiembros)
        txtEstado = findViewById(R.id.txtClubDetEstado)

        findViewById<View>(R.id.btnClubDetVolver).setOnClickListener { finish() }

        // The header is mounted before lista.adapter is set, since older Android versions reject
        // header views added after the adapter.
        montarHeader()
        adapter = MiembrosAdapter()
        lista.adapter = adapter

        // The id lookup runs alongside cargar. If the club arrives first, cargarMiId repaints once
        // the id is known; otherwise pintarHeader already sees the id.
        if (miUsuarioId <= 0) cargarMiId()
        cargar()
    }

    private fun montarHeader() {
        // Inflated against lista without attaching, so it gets ListView layout params and is added
        // later through addHeaderView.
        header = LayoutInflater.from(this).inflate(R.layout.header_club_detalle, lista, false)
        imgFoto = header.findViewById(R.id.imgClubDetFoto)
        txtNombre = header.findViewById(R.id.txtClubDetNombre)
        txtMeta = header.findViewById(R.id.txtClubDetMeta)
        txtDesc = header.findViewById(R.id.txtClubDetDesc)
        btnUnirmeSalir = header.findViewById(R.id.btnUnirmeSalir)
        btnCompartirInvitacion = header.findViewById(R.id.btnCompartirInvitacionClub)
        btnEditar = header.findViewById(R.id.btnEditarClub)
        btnCambiarFoto = header.findViewById(R.id.btnCambiarFotoClub)
        btnBorrar = header.findViewById(R.id.btnBorrarClub)
        txtMiembrosLabel = header.findViewById(R.id.txtMiembrosLabel)

        btnUnirmeSalir.setOnClickListener { alternarMembresia() }
        btnCompartirInvitacion.setOnClickListener { compartirInvitacion() }
        btnEditar.setOnClickListener { dialogoEditar() }
        btnCambiarFoto.setOnClickListener { elegirFoto() }
        btnBorrar.setOnClickListener { confirmarBorrar() }

        // Botón "Cobros del club" (solo para miembros), creado en runtime.
        btnCobros = MaterialButton(this).apply {
            text = "Cobros del club"
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = (12 * resources.displayMetrics.density).toInt() }
            backgroundTintList = getColorStateList(R.color.asphalt_700)
            setTextColor(getColor(R.color.on_dark))
            setOnClickListener {
                // Taps before the club has loaded are ignored, since the club name is needed for
                // the extra.
                val c = club ?: return@setOnClickListener
                val i = Intent(this@ClubDetalleActivity, CobrosClubActivity::class.java)
                i.putExtra("club_id", clubId)
                i.putExtra("club_nombre", c.nombre)
                startActivity(i)
            }
        }
        (header as? LinearLayout)?.addView(btnCobros)
        // Passing false for isSelectable keeps the header from reacting to list item clicks.
        lista.addHeaderView(header, null, false)
    }

    // ---------- carga ----------

    private fun cargar() {
        estado("Cargando el club…")
        // Members are requested only after the club loads successfully. If the club fails to load,
        // the status line shows the error and the list stays as it was.
        SocialApi.clubDetalle(this, clubId) { r, c ->
            if (r.ok && c != null) {
                club = c
                pintarHeader(c)
                estado(null)
                cargarMiembros()
            } else {
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun cargarMiembros() {
        SocialApi.clubMiembros(this, clubId) { r, lst ->
            if (r.ok) {
                // Clearing before addAll replaces the list on reloads after join/leave instead of
                // appending duplicates.
                miembros.clear()
                miembros.addAll(lst)
                adapter.notifyDataSetChanged()
                txtMiembrosLabel.text = if (lst.size == 1) "Miembros (1)" else "Miembros (${lst.size})"
            }
        }
    }

    // ---------- cabecera ----------

    private fun pintarHeader(c: Club) {
        txtNombre.text = c.nombre
        // Línea de meta: zona · N miembros · creado por X.
        val meta = mutableListOf<String>()
        // A blank or null zone and a blank creator username are skipped. Zone "Norte" with 5
        // members and creator "rider" gives "Norte · 5 miembros · creado por rider". With a blank
        // zone it gives "5 miembros · creado por rider".
        c.zona?.takeIf { it.isNotBlank() }?.let { meta.add(it) }
        meta.add(if (c.miembrosCount == 1) "1 miembro" else "${c.miembrosCount} miembros")
        c.creador.username?.takeIf { it.isNotBlank() }?.let { meta.add("creado por $it") }
        txtMeta.text = meta.joinToString(" · ")

        // The let block returns Unit, which is non-null. The run branch therefore runs only when
        // the description is null or blank, which hides the text view.
        c.descripcion?.takeIf { it.isNotBlank() }?.let {
            txtDesc.visibility = View.VISIBLE
            txtDesc.text = it
        } ?: run { txtDesc.visibility = View.GONE }

        // Foto del club, con fallback al ícono de comunidad.
        val foto = c.fotoUrl
        // The photo branch removes the padding so the loaded image fills the view. The fallback
        // icon gets 22 dp padding and a muted tint.
        if (!foto.isNullOrBlank()) {
            imgFoto.setPadding(0, 0, 0, 0)
            ImgLoader.cargar(foto, imgFoto, 0)
        } else {
            imgFoto.tag = null
            imgFoto.imageTintList = ColorStateList.valueOf(getColor(R.color.on_dark_muted))
            imgFoto.setPadding(dp(22), dp(22), dp(22), dp(22))
            imgFoto.setImageResource(R.drawable.ic_community)
        }

        // Botón unirme / salir.
        if (c.soyMiembro) {
            btnUnirmeSalir.text = "Salir del club"
            btnUnirmeSalir.backgroundTintList = getColorStateList(R.color.asphalt_700)
            btnUnirmeSalir.setTextColor(getColor(R.color.on_dark))
            btnUnirmeSalir.iconTint = getColorStateList(R.color.on_dark)
        } else {
            btnUnirmeSalir.text = "Unirme"
            btnUnirmeSalir.backgroundTintList = getColorStateList(R.color.amber)
            btnUnirmeSalir.setTextColor(getColor(R.color.on_amber))
            btnUnirmeSalir.iconTint = getColorStateList(R.color.on_amber)
        }

        // Compartir invitación: solo miembros. Editar/foto: solo admin. Borrar: solo creador.
        btnCompartirInvitacion.visibility = if (c.soyMiembro) View.VISIBLE else View.GONE
        // Creator status needs a known own id, so Borrar appears only after mi_id or cargarMiId
        // supplies one.
        val soyCreador = miUsuarioId > 0 && c.creador.usuarioId == miUsuarioId
        btnEditar.visibility = if (c.soyAdmin) View.VISIBLE else View.GONE
        btnCambiarFoto.visibility = if (c.soyAdmin) View.VISIBLE else View.GONE
        btnBorrar.visibility = if (soyCreador) View.VISIBLE else View.GONE
        // "Cobros del club": solo el que es miembro.
        btnCobros?.visibility = if (c.soyMiembro) View.VISIBLE else View.GONE
    }

    // ---------- acciones ----------

    private fun alternarMembresia() {
        val c = club ?: return
        // Disabled to block repeated requests, and re-enabled in the callback whatever the result.
        btnUnirmeSalir.isEnabled = false
        val cb: (SocialApi.Resp) -> Unit = { r ->
            btnUnirmeSalir.isEnabled = true
            when {
                // A successful join or leave reloads everything, so member counts, buttons and the
                // list match the server.
                r.ok -> cargar() // re-sincronizo cabecera + lista
                // This server error code gets an explanatory dialog instead of the generic status
                // line.
                r.error == "ultimo_admin" -> AlertDialog.Builder(this)
                    .setTitle("No podés salir todavía")
                    .setMessage("Sos el último administrador del club. Nombrá a otro administrador, o borrá el club, antes de salir.")
                    .setPositiveButton("Entendido", null).show()
                else -> estado(SocialApi.mensajeAmable(r))
            }
        }
        // The same callback serves both calls, and the current soyMiembro decides which one is
        // made.
        if (c.soyMiembro) SocialApi.salirClub(this, clubId, cb)
        else SocialApi.unirmeClub(this, clubId, cb)
    }

    private fun compartirInvitacion() {
        val c = club ?: return
        btnCompartirInvitacion.isEnabled = false
        // The button is re-enabled when the share helper reports back, and its message goes to the
        // status line. A null message hides the status line.
        InvitarShare.compartirClub(this, c.id, c.nombre) { aviso ->
            btnCompartirInvitacion.isEnabled = true
            estado(aviso)
        }
    }

    private fun dialogoEditar() {
        val c = club ?: return
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_crear_club, null)
        // En editar no se cambia el nombre: oculto ese campo.
        val edNombre = v.findViewById<EditText>(R.id.edClubNombre)
        // The create-club layout is reused with the name field hidden. Only description and zone
        // are editable here.
        edNombre.visibility = View.GONE
        val edDesc = v.findViewById<EditText>(R.id.edClubDesc)
        val edZona = v.findViewById<EditText>(R.id.edClubZona)
        edDesc.setText(c.descripcion ?: "")
        edZona.setText(c.zona ?: "")

        // Both buttons are given null listeners here. The positive one is wired in the show
        // listener so a failed save keeps the dialog open instead of dismissing it automatically.
        val dlg = AlertDialog.Builder(this)
            .setTitle("Editar club")
            .setView(v)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar", null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val desc = edDesc.text.toString().trim()
                val zona = edZona.text.toString().trim()
                // The null goes in the position that the photo flow fills with the uploaded URL.
                SocialApi.editarClub(this, clubId,
                    desc, null, zona) { r, nuevo ->
                    if (r.ok) {
                        dlg.dismiss()
                        // The club returned by the server is used directly when present; otherwise
                        // the screen reloads.
                        if (nuevo != null) { club = nuevo; pintarHeader(nuevo) } else cargar()
                    } else estado(SocialApi.mensajeAmable(r))
                }
            }
        }
        dlg.show()
    }

    private fun confirmarBorrar() {
        // No club check here, since deletion uses only clubId.
        AlertDialog.Builder(this)
            .setTitle("Borrar club")
            .setMessage("¿Seguro que querés borrar este club? Se va para todos y no se puede deshacer.")
            .setNegativeButton("No", null)
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarClub(this, clubId) { r ->
                    if (r.ok) { setResult(Activity.RESULT_OK); finish() }
                    else estado(SocialApi.mensajeAmable(r))
                }
            }.show()
    }

    private fun elegirFoto() {
        // Ignored while an upload is running, so two uploads cannot overlap.
        if (subiendoFoto) return
        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        // Opening the chooser can throw, for example when no app handles the intent. That case is
        // reported in the status line.
        try { startActivityForResult(Intent.createChooser(i, "Elegí la foto del club"), REQ_PICK) }
        catch (e: Exception) { estado("No pude abrir el selector de fotos.") }
    }

    @Deprecated("Using onActivityResult for the gallery pick")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, cancelled picks and results without a URI end here without touching
        // the upload state.
        if (requestCode != REQ_PICK || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        subiendoFoto = true
        btnCambiarFoto.isEnabled = false
        estado("Subiendo foto…")
        // Reading and compressing the image runs off the main thread, and each result is handed
        // back through runOnUiThread.
        Thread {
            val img = FotoPicker.leerComprimida(this, uri)
            runOnUiThread {
                if (img == null) {
                    // Every failure path resets subiendoFoto and re-enables the button, or further
                    // photo changes would stay blocked.
                    subiendoFoto = false
                    btnCambiarFoto.isEnabled = true
                    estado("No pude leer esa foto. Probá con otra.")
                    return@runOnUiThread
                }
                // Two steps: the upload returns a URL, then editarClub assigns that URL to the
                // club. The flag is cleared only when the second step answers or the first fails.
                SocialApi.subirImagen(this, img.datos, img.mime, img.nombre) { r, url ->
                    if (r.ok && url != null) {
                        // Asigno la foto subida al club.
                        SocialApi.editarClub(this, clubId, null, url, null) { pr, nuevo ->
                            subiendoFoto = false
                            btnCambiarFoto.isEnabled = true
                            if (pr.ok) {
                                estado("Foto actualizada.")
                                if (nuevo != null) { club = nuevo; pintarHeader(nuevo) } else cargar()
                            } else estado(SocialApi.mensajeAmable(pr))
                        }
                    } else {
                        subiendoFoto = false
                        btnCambiarFoto.isEnabled = true
                        estado(SocialApi.mensajeAmable(r))
                    }
                }
            }
        }.start()
    }

    /** Si no tengo mi propio id, lo pido con SocialApi.me para saber quién es creador. */
    private fun cargarMiId() {
        SocialApi.me(this) { r ->
            val id = (r.body?.optJSONObject("usuario"))?.optInt("id", -1) ?: -1
            if (r.ok && id > 0) {
                miUsuarioId = id
                // Reevalúo botones (caso: el creador entra al club que abrió).
                club?.let { pintarHeader(it) }
            }
        }
    }

    // ---------- adapter de miembros ----------

    private inner class MiembrosAdapter : BaseAdapter() {
        override fun getCount() = miembros.size
        override fun getItem(position: Int): ClubMiembro = miembros[position]
        /**
         * Each row's id is the member's user id, not the position.
         */
        override fun getItemId(position: Int): Long = miembros[position].usuarioId.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so both branches of every conditional reset padding, tint, image
            // and visibility. Without that, a reused row would keep the previous member's state.
            val v = convertView ?: LayoutInflater.from(this@ClubDetalleActivity)
                .inflate(R.layout.item_miembro, parent, false)
            val m = miembros[position]
            v.findViewById<TextView>(R.id.txtMiembroUser).text = m.username
            v.findViewById<TextView>(R.id.txtMiembroMoto).text = (m.moto ?: "").trim()

            val foto = v.findViewById<ImageView>(R.id.imgMiembroAvatar)
            if (!m.fotoUrl.isNullOrBlank()) {
                foto.setPadding(0, 0, 0, 0)
                ImgLoader.cargar(m.fotoUrl, foto, 0)
            } else {
                foto.tag = null
                foto.imageTintList = ColorStateList.valueOf(getColor(R.color.on_dark_muted))
                foto.setPadding(dp(8), dp(8), dp(8), dp(8))
                foto.setImageResource(R.drawable.ic_person)
            }

            val rol = v.findViewById<TextView>(R.id.txtMiembroRol)
            // Only the exact role string "admin" shows the badge. Any other role hides it.
            if (m.rol == "admin") {
                rol.visibility = View.VISIBLE
                rol.text = "admin"
            } else {
                rol.visibility = View.GONE
            }
            return v
        }
    }

    private fun estado(msg: String?) {
        // Passing null hides the status line, as cargar does after a successful load.
        if (msg == null) { txtEstado.visibility = View.GONE; return }
        txtEstado.visibility = View.VISIBLE
        txtEstado.text = msg
    }

    /**
     * Truncates toward zero; at density 2.75, dp(8) gives 22 px and dp(22) gives 60 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
