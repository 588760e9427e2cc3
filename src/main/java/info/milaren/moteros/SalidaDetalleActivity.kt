/*
 * Shows one group ride, looked up by the id passed in the intent, and lets the user join or leave
 * it, share it, invite others, open live mode or open its route on the map. onCreate binds the
 * views, wires each button and calls cargar, which fetches the ride through SocialApi, stores it
 * in actual and hands it to pintar to fill the screen. All six action handlers read actual and do
 * nothing until a load has succeeded. Joining or leaving reloads the whole ride, so labels, counts
 * and the participant list always come from the server's reply, never from local edits. Loading,
 * error and result messages all go to one status line through estado.
 */
package info.milaren.moteros

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

import info.milaren.moteros.share.ShareImagen
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.InvitarShare
import info.milaren.moteros.social.PostAutor
import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Detalle de una rodada de la red: info, participantes y la acción clave —
 * Sumarme / Bajarme. Quien participa puede invitar con buscador de moteros
 * y abrir la modalidad EN VIVO (VivoSalidaActivity).
 */
class SalidaDetalleActivity : AppCompatActivity() {

    private lateinit var txtEstado: TextView
    private lateinit var imgFoto: ImageView
    private lateinit var txtTitulo: TextView
    private lateinit var txtFecha: TextView
    private lateinit var txtAutor: TextView
    private lateinit var txtDescripcion: TextView
    private lateinit var txtPunto: TextView
    private lateinit var txtVisibilidad: TextView
    private lateinit var txtConteo: TextView
    private lateinit var contParticipantes: LinearLayout
    private lateinit var btnSumarme: MaterialButton
    private lateinit var btnVerVivo: MaterialButton
    private lateinit var btnAbrirRuta: MaterialButton
    private lateinit var btnInvitar: MaterialButton
    private lateinit var btnInvitarLink: MaterialButton
    private lateinit var btnCompartir: MaterialButton

    /**
     * Stays -1 when the intent carries no id, and cargar then stops with a message instead of
     * calling the server.
     */
    private var salidaId = -1
    /**
     * Null until the first successful load, then replaced on each reload; a failed reload keeps
     * the previous value.
     */
    private var actual: Salida? = null
    /**
     * Set while a join or leave request is pending, so repeated taps can't send a second request.
     */
    private var enCurso = false

    /**
     * Only the first 19 characters of the server timestamp are parsed (see formatearFecha). The
     * fixed locale keeps parsing independent of the device language.
     */
    private val fmtEntrada = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    /**
     * Produces the Spanish weekday name, the day, "de", the month name, then the time with "hs".
     * formatearFecha capitalizes the leading weekday.
     */
    private val fmtSalida = SimpleDateFormat("EEEE d 'de' MMMM, HH:mm 'hs'", Locale("es", "AR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salida_detalle)
        // Runs before cargar, the first SocialApi call on this screen.
        SocialApi.init(this)

        salidaId = intent.getIntExtra("salida_id", -1)

        imgFoto = findViewById(R.id.imgDetFoto)
        txtTitulo = findViewById(R.id.txtDetTitulo)
        txtFecha = findViewById(R.id.txtDetFecha)
        txtAutor = findViewById(R.id.txtDetAutor)
        txtDescripcion = findViewById(R.id.txtDetDescripcion)
        txtPunto = findViewById(R.id.txtDetPunto)
        txtVisibilidad = findViewById(R.id.txtDetVisibilidad)
        txtConteo = findViewById(R.id.txtDetConteo)
        contParticipantes = findViewById(R.id.contParticipantes)
        btnSumarme = findViewById(R.id.btnDetSumarme)
        btnVerVivo = findViewById(R.id.btnDetVerVivo)
        btnAbrirRuta = findViewById(R.id.btnDetAbrirRuta)
        btnInvitar = findViewById(R.id.btnDetInvitar)
        btnInvitarLink = findViewById(R.id.btnDetInvitarLink)
        btnCompartir = findViewById(R.id.btnDetCompartir)
        txtEstado = findViewById(R.id.txtDetEstado)

        findViewById<View>(R.id.btnDetVolver).setOnClickListener { finish() }
        btnSumarme.setOnClickListener { alternar() }
        btnVerVivo.setOnClickListener { abrirVivo() }
        btnAbrirRuta.setOnClickListener { abrirRutaYNavegar() }
        btnInvitar.setOnClickListener { mostrarInvitar() }
        btnInvitarLink.setOnClickListener { compartirInvitacionLink() }
        btnCompartir.setOnClickListener { compartirSalida() }

        cargar()
    }

    private fun cargar() {
        // A missing id never reaches the server.
        if (salidaId < 0) { estado("No encuentro la salida."); return }
        estado("Cargando…")
        // On success with a ride, it stores it, paints it and hides the status line. Otherwise it
        // shows the friendly error and leaves the screen as it was.
        SocialApi.detalle(this, salidaId) { r, s ->
            if (r.ok && s != null) { actual = s; pintar(s); estado(null) }
            else estado(SocialApi.mensajeAmable(r))
        }
    }

    private fun pintar(s: Salida) {
        // Portada, si la salida tiene foto.
        if (!s.fotoUrl.isNullOrBlank()) {
            imgFoto.visibility = View.VISIBLE
            ImgLoader.cargar(s.fotoUrl, imgFoto, 0)
        } else {
            imgFoto.visibility = View.GONE
        }

        txtTitulo.text = s.titulo
        txtFecha.text = formatearFecha(s.fechaHora)
        txtAutor.text = "Organiza ${s.autorLinea()}"

        if (s.descripcion.isBlank()) txtDescripcion.visibility = View.GONE
        else { txtDescripcion.visibility = View.VISIBLE; txtDescripcion.text = s.descripcion }

        if (s.puntoLat != null && s.puntoLon != null) {
            txtPunto.visibility = View.VISIBLE
            // Locale.US forces a dot as the decimal separator, where es-AR would use a comma. With
            // five decimals, -34.603722 shows as -34.60372.
            txtPunto.text = "Punto de encuentro: %.5f, %.5f".format(Locale.US, s.puntoLat, s.puntoLon)
        } else txtPunto.visibility = View.GONE

        // Any value other than "privada", including an unexpected one, is shown as public.
        txtVisibilidad.text = if (s.visibilidad == "privada") "Salida privada" else "Salida pública"
        // The singular is used only for exactly 1, so 0 reads "0 moteros anotados".
        txtConteo.text = if (s.participantes == 1) "1 motero anotado" else "${s.participantes} moteros anotados"

        // Botón principal según si el usuario actual ya se sumó.
        btnSumarme.text = if (s.meSumo) "Me bajo" else "Me sumo"
        // The colors swap along with the label: dark asphalt for "Me bajo", amber for "Me sumo".
        btnSumarme.backgroundTintList = resources.getColorStateList(
            if (s.meSumo) R.color.asphalt_700 else R.color.amber, theme)
        btnSumarme.setTextColor(resources.getColor(
            if (s.meSumo) R.color.on_dark else R.color.on_amber, theme))
        // El vivo y las invitaciones son para quien ya participa.
        btnVerVivo.visibility = if (s.meSumo) View.VISIBLE else View.GONE
        btnInvitar.visibility = if (s.meSumo) View.VISIBLE else View.GONE
        // "Abrir ruta y navegar" sólo lo ofrece si la rodada trae una ruta cargada.
        btnAbrirRuta.visibility =
            if (!s.rutaParadasJson.isNullOrBlank()) View.VISIBLE else View.GONE
        // El enlace "toca y se suma" lo genera cualquier participante.
        btnInvitarLink.visibility = if (s.meSumo) View.VISIBLE else View.GONE

        // Lista de participantes.
        contParticipantes.removeAllViews()
        // The rows were cleared just before this, so a reload after joining rebuilds the list
        // instead of appending to it. An empty list gets a single placeholder row and returns
        // early.
        if (s.listaParticipantes.isEmpty()) {
            agregarFila("Todavía no se anotó nadie.")
            return
        }
        for (p in s.listaParticipantes) agregarFila("• ${p.username}")
    }

    private fun agregarFila(texto: String) {
        // Each row is a plain TextView built in code. The padding values are raw pixels.
        contParticipantes.addView(TextView(this).apply {
            text = texto
            setTextColor(resources.getColor(R.color.on_dark, theme))
            textSize = 16f
            setPadding(0, 10, 0, 10)
        })
    }

    // ---- Sumarme / Bajarme ----
    private fun alternar() {
        val s = actual ?: return
        // A tap during a pending request is dropped.
        if (enCurso) return
        enCurso = true
        btnSumarme.isEnabled = false
        // The callback re-enables the button whether the request failed or not. On success it
        // reloads through cargar, so meSumo, the count and the list update together. On failure
        // the ride stays as shown, with the error message.
        val cb = { r: SocialApi.Resp ->
            enCurso = false; btnSumarme.isEnabled = true
            if (r.ok) cargar() else estado(SocialApi.mensajeAmable(r))
        }
        // The current meSumo picks the endpoint: leave if already joined, join otherwise.
        if (s.meSumo) SocialApi.bajarme(this, s.id, cb) else SocialApi.sumarme(this, s.id, cb)
    }

    // ---- Compartir salida (imagen generada al vuelo) ----
    private fun compartirSalida() {
        val s = actual ?: return
        estado("Preparando imagen para compartir…")
        try {
            val bmp = ShareImagen.placaSalida(
                this,
                s.titulo,
                formatearFecha(s.fechaHora),
                null,
                s.puntoLat,
                s.puntoLon,
                s.participantes,
                "Organiza ${s.autorLinea()}"
            )
            // The sharing call reports problems through the lambda into the status line. The
            // status is cleared only when it returns true, so a failure message stays visible.
            if (ShareImagen.compartir(this, bmp, "salida_${s.id}") { estado(it) }) {
                estado(null)
            }
        } catch (e: Exception) {
            // Any exception while drawing or sharing the image ends up here.
            estado("No pude generar la imagen para compartir.")
        }
    }

    // ---- Enlace de invitación corto (tocá y te sumás) ----
    private fun compartirInvitacionLink() {
        val s = actual ?: return
        // Disabled until InvitarShare calls back, so one tap yields one link. The callback's
        // message is then shown, or the status hidden if it is null.
        btnInvitarLink.isEnabled = false
        InvitarShare.compartirSalida(this, s.id, s.titulo) { msg ->
            btnInvitarLink.isEnabled = true
            estado(msg)
        }
    }

    // ---- Modalidad en vivo ----
    private fun abrirVivo() {
        val s = actual ?: return
        // Live mode receives the ride's id and title as extras.
        startActivity(Intent(this, VivoSalidaActivity::class.java).apply {
            putExtra("salida_id", s.id)
            putExtra("salida_titulo", s.titulo)
        })
    }

    // ---- Abrir la ruta de la salida en el mapa ----
    private fun abrirRutaYNavegar() {
        val s = actual ?: return
        val paradas = s.rutaParadasJson
        // pintar already hides the button in this case, so this repeats the same check before
        // building the intent.
        if (paradas.isNullOrBlank()) {
            estado("Esta rodada no tiene una ruta para abrir.")
            return
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("abrir_ruta_paradas", paradas)
            // Surface and preference extras are added only when the ride has them.
            s.rutaSuperficie?.let { putExtra("abrir_ruta_superficie", it) }
            s.rutaPreferir?.let { putExtra("abrir_ruta_preferir", it) }
            // Si MainActivity ya estaba viva, que llegue al frente con el
            // mapa — no a settings ni historial.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    // ---- Invitar por username (buscador con sugerencias) ----
    private fun mostrarInvitar() {
        val s = actual ?: return
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_invitar, null)
        val ed = v.findViewById<EditText>(R.id.edBuscarUsuario)
        val res = v.findViewById<TextView>(R.id.txtBuscarEstado)
        val lista = v.findViewById<ListView>(R.id.listResultados)

        // This list is shared by the adapter, buscar and the click listener. buscar changes it in
        // place and then notifies the adapter.
        val data = ArrayList<PostAutor>()
        val adapter = object : BaseAdapter() {
            override fun getCount() = data.size
            override fun getItem(i: Int) = data[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
                // Recycled rows are reused, so every field is set again on each call, including
                // the moto line's visibility.
                val row = convertView ?: LayoutInflater.from(this@SalidaDetalleActivity)
                    .inflate(R.layout.item_usuario, parent, false)
                val u = data[i]
                row.findViewById<TextView>(R.id.txtResUser).text = u.username
                // A null or blank motorcycle hides that line instead of showing an empty one.
                val moto = u.moto?.trim().orEmpty()
                row.findViewById<TextView>(R.id.txtResMoto).apply {
                    if (moto.isEmpty()) visibility = View.GONE
                    else { visibility = View.VISIBLE; text = moto }
                }
                return row
            }
        }
        lista.adapter = adapter

        val dialog = AlertDialog.Builder(this)
            .setView(v)
            .setNegativeButton("Cerrar", null)
            .create()

        // Sugerencias a medida que tipea.
        ed.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(q: Editable?) {
                // Every edit starts a search with the trimmed text. buscar drops short queries and
                // stale replies.
                buscar(data, adapter, res, q?.toString()?.trim().orEmpty())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Tap en una sugerencia → invita y cierra.
        lista.setOnItemClickListener { _, _, i, _ ->
            val u = data[i]
            // Progress and errors appear inside the dialog. Only a success closes it and reports
            // on the main screen.
            res.text = "Invitando a ${u.username}…"
            SocialApi.invitar(this, s.id, u.username) { r ->
                if (r.ok) {
                    dialog.dismiss()
                    estado("Invitación enviada a ${u.username}.")
                } else res.text = SocialApi.mensajeAmable(r)
            }
        }

        dialog.show()
    }

    /**
     * The query is stored in the tag before anything else. A reply for "abc" that arrives after
     * the user has cut the text to "a" therefore fails the tag check and is ignored.
     */
    private fun buscar(data: ArrayList<PostAutor>, adapter: BaseAdapter, res: TextView, q: String) {
        // The status line keeps the last text typed, so a reply for an older search is dropped.
        res.tag = q
        // "a" empties the results without a request, while "ab" searches.
        if (q.length < 2) {
            data.clear(); adapter.notifyDataSetChanged()
            res.text = "Escribí al menos 2 letras"
            return
        }
        res.text = "Buscando…"
        SocialApi.buscarUsuarios(this, q) { r, lista ->
            if (res.tag != q) return@buscarUsuarios
            // The list is replaced even when the request failed, and the status text then reports
            // the error.
            data.clear(); data.addAll(lista); adapter.notifyDataSetChanged()
            res.text = when {
                !r.ok -> SocialApi.mensajeAmable(r)
                lista.isEmpty() -> "Sin resultados"
                else -> "Tocá a quién invitar"
            }
        }
    }

    private fun formatearFecha(iso: String): String {
        if (iso.isBlank()) return ""
        return try {
            // Cuts any offset after "+" or "Z", then keeps 19 characters. This also drops
            // fractional seconds and an offset such as "-03:00", leaving the yyyy-MM-dd'T'HH:mm:ss
            // shape.
            val limpio = iso.substringBefore("+").substringBefore("Z").take(19)
            // If parsing yields nothing, the raw server string is shown instead.
            val d = fmtEntrada.parse(limpio) ?: return iso
            fmtSalida.format(d).replaceFirstChar { it.uppercase() }
        } catch (e: Exception) { iso }
    }

    /**
     * Null hides the status line; any text shows it.
     */
    private fun estado(msg: String?) {
        if (msg == null) txtEstado.visibility = View.GONE
        else { txtEstado.visibility = View.VISIBLE; txtEstado.text = msg }
    }
}
