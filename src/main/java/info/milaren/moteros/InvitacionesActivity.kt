/*
 * Shows the invitations the user has received to outings and lets them accept or reject each one.
 * On creation the screen starts SocialApi, attaches the list adapter and loads the invitations.
 * Loading refills the shared invitaciones list, which the adapter reads directly, then refreshes
 * the rows. Each answer goes to SocialApi, and a successful answer reloads the list. The status
 * text shows progress, errors or an empty list, and is hidden otherwise.
 */
package info.milaren.moteros

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.Invitacion
import info.milaren.moteros.social.SocialApi

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Invitaciones a salidas: ver las recibidas y aceptar/rechazar.
 */
class InvitacionesActivity : AppCompatActivity() {

    private lateinit var lista: ListView
    private lateinit var txtEstado: TextView
    private lateinit var adapter: InvAdapter
    private val invitaciones = ArrayList<Invitacion>()
    /**
     * True from the moment an accept or reject is sent until its callback runs.
     */
    private var enCurso = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitaciones)
        SocialApi.init(this)

        lista = findViewById(R.id.listInvitaciones)
        txtEstado = findViewById(R.id.txtInvEstado)
        adapter = InvAdapter()
        lista.adapter = adapter

        findViewById<View>(R.id.btnInvVolver).setOnClickListener { finish() }
        cargar()
    }

    private fun cargar() {
        estado("Cargando…")
        SocialApi.invitaciones(this) { r, datos ->
            if (r.ok) {
                // The list is cleared and refilled in place because the adapter reads this same
                // instance, so notifying it is enough.
                invitaciones.clear(); invitaciones.addAll(datos); adapter.notifyDataSetChanged()
                // Passing null hides the status text once there are rows to show.
                estado(if (invitaciones.isEmpty()) "No tenés invitaciones pendientes." else null)
            } else estado(SocialApi.mensajeAmable(r))
        }
    }

    private fun responder(inv: Invitacion, aceptar: Boolean) {
        // While one answer is pending, further taps on any row are ignored.
        if (enCurso) return; enCurso = true
        val cb: (SocialApi.Resp) -> Unit = { r ->
            enCurso = false
            if (r.ok) cargar() else estado(SocialApi.mensajeAmable(r))
        }
        // Both calls share one callback, so success always reloads the whole list and failure
        // shows the error message.
        if (aceptar) SocialApi.aceptarInvitacion(this, inv.id, cb) else SocialApi.rechazarInvitacion(this, inv.id, cb)
    }

    private fun estado(msg: String?) {
        if (msg == null) { txtEstado.visibility = View.GONE; return }
        txtEstado.visibility = View.VISIBLE; txtEstado.text = msg
    }

    private inner class InvAdapter : BaseAdapter() {
        /**
         * The input format is 19 characters long, matching the take(19) below.
         */
        private val fmtEntrada = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        private val fmtSalida = SimpleDateFormat("EEE d 'de' MMM, HH:mm 'hs'", Locale("es", "AR"))
        private fun fecha(iso: String): String {
            if (iso.isBlank()) return ""
            return try {
                // Se descarta la zona horaria y las fracciones de segundo antes de parsear
                val base = iso.substringBefore("+").substringBefore("Z").take(19)
                // A null parse result or a thrown exception both fall back to showing the raw
                // string.
                val d = fmtEntrada.parse(base) ?: return iso
                // The Spanish weekday abbreviation comes out lowercase, so only its first letter
                // is raised.
                fmtSalida.format(d).replaceFirstChar { it.uppercase() }
            } catch (e: Exception) { iso }
        }
        override fun getCount() = invitaciones.size
        override fun getItem(position: Int) = invitaciones[position]
        override fun getItemId(position: Int) = invitaciones[position].id.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are reused, so every view below is set again, including hiding the image.
            val v = convertView ?: LayoutInflater.from(this@InvitacionesActivity).inflate(R.layout.item_invitacion, parent, false)
            val inv = invitaciones[position]
            val img = v.findViewById<ImageView>(R.id.imgInvFoto)
            val f = inv.salida.fotoUrl
            if (!f.isNullOrBlank()) { img.visibility = View.VISIBLE; ImgLoader.cargar(f, img, 0) } else img.visibility = View.GONE
            v.findViewById<TextView>(R.id.txtInvTitulo).text = inv.salida.titulo
            v.findViewById<TextView>(R.id.txtInvFecha).text = fecha(inv.salida.fechaHora)
            v.findViewById<TextView>(R.id.txtInvDe).text = "Te invitó ${inv.deUsername}"
            // Listeners are replaced on each bind so that a reused row answers for its current
            // invitation.
            v.findViewById<MaterialButton>(R.id.btnInvAceptar).setOnClickListener { responder(inv, true) }
            v.findViewById<MaterialButton>(R.id.btnInvRechazar).setOnClickListener { responder(inv, false) }
            return v
        }
    }
}
