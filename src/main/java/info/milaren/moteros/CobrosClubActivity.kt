/*
 * Builds a club payments screen entirely in code, as a vertical LinearLayout inside a ScrollView,
 * and fills it from SocialApi.cobroEstado through cargar. Each action button calls a SocialApi
 * method with a callback made by mostrar. That callback writes the server reply into a TextView,
 * may open a returned url, and then calls cargar again, so the config form, the admin panel and
 * the ride payment buttons are rebuilt after every successful change. txtEstado is the one status
 * line, shared by all actions and driven by estado. Every lateinit view is assigned in onCreate
 * before cargar first runs.
 */
package info.milaren.moteros

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import info.milaren.moteros.social.SocialApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cobros del club: la cuota y las rodadas pagas. No tiene layout: la pantalla se arma en código.
 * Todos ven la configuración y su estado; los admins la editan, conectan Mercado Pago y ven el
 * estado de los socios; los socios se suscriben a la cuota, ven o cancelan su suscripción y pagan
 * las rodadas del club. Lo que devuelve el servidor se muestra tal cual, en criollo.
 */
class CobrosClubActivity : AppCompatActivity() {

    /**
     * Stays -1 when the launching Intent has no club_id; that value is still sent unchanged to
     * every SocialApi call.
     */
    private var clubId = -1
    private lateinit var cont: LinearLayout
    private lateinit var txtEstado: TextView
    private lateinit var txtCobro: TextView
    private lateinit var panelAdmin: LinearLayout
    private lateinit var txtAdmin: TextView
    private lateinit var txtSuscripcion: TextView
    private lateinit var contRodadas: LinearLayout
    private lateinit var edMonto: EditText
    private lateinit var edMoneda: EditText
    private lateinit var edPeriodo: EditText
    private lateinit var edFrecuencia: EditText
    private lateinit var chkRodada: CheckBox
    private lateinit var edRodadaMonto: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SocialApi.init(this)
        // The club id is read once here and reused by every button lambda and by cargar.
        clubId = intent.getIntExtra("club_id", -1)

        cont = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val g = resources.getDimensionPixelSize(R.dimen.gutter)
            setPadding(g, g, g, g)
        }
        // The ScrollView is the only content view; every other view is added to cont or to
        // panelAdmin, which sit inside it.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.asphalt_900)); addView(cont)
        })
        cont.addView(texto("Cobros del club", 22f, negrita = true))
        cont.addView(texto(intent.getStringExtra("club_nombre").orEmpty(), 15f, R.color.on_dark_muted))
        // Starts hidden; estado shows it for a non-null message and hides it again for null.
        txtEstado = texto("", 14f, R.color.amber).apply { visibility = View.GONE }
        cont.addView(txtEstado)
        cont.addView(boton("Volver", primario = false) { finish() })

        cont.addView(titulo("Cuota y rodadas"))
        txtCobro = texto("", 14f).also { cont.addView(it) }

        // Solo para admins: se muestra cuando cobroEstado dice que mi rol es "admin".
        panelAdmin = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // panelAdmin must exist and be attached before the campo calls below, because campo
        // appends a label and a field to it; on-screen order follows call order.
        cont.addView(panelAdmin)
        panelAdmin.addView(titulo("Configurar el cobro"))
        // Accepts digits with a decimal separator; guardar also turns a typed comma into a point
        // before parsing.
        val decimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        edMonto = campo("Monto de la cuota (vacío: sin cuota)", decimal)
        edMoneda = campo("Moneda (ej. ARS)")
        edPeriodo = campo("Período (ej. mes)")
        edFrecuencia = campo("Cada cuántos períodos se cobra", InputType.TYPE_CLASS_NUMBER)
        chkRodada = CheckBox(this).apply {
            text = "Cobrar las rodadas del club"; setTextColor(getColor(R.color.on_dark))
        }
        panelAdmin.addView(chkRodada)
        edRodadaMonto = campo("Monto por rodada", decimal)
        panelAdmin.addView(boton("Guardar cobro") { guardar() })
        panelAdmin.addView(boton("Conectar Mercado Pago", primario = false) {
            // With abrir = true, a successful reply that carries a non-blank "url" is opened with
            // an ACTION_VIEW intent.
            estado("Pidiendo el link de Mercado Pago…"); SocialApi.mpConectarUrl(this, clubId, mostrar(txtAdmin, abrir = true))
        })
        panelAdmin.addView(boton("Desconectar Mercado Pago", primario = false) {
            // The lambda only runs when the user taps "Sí" in the dialog.
            confirmar("¿Desconectar Mercado Pago del club? Se dejan de cobrar cuotas y rodadas.") {
                SocialApi.mpDesconectar(this, clubId, mostrar(txtAdmin))
            }
        })
        panelAdmin.addView(boton("Ver estado de los socios", primario = false) {
            estado("Cargando los socios…"); SocialApi.cobroEstadoSocios(this, clubId, mostrar(txtAdmin))
        })
        // txtAdmin is assigned after the buttons above, but their lambdas read it only when
        // tapped, so it is always set by then.
        txtAdmin = texto("", 14f).also { panelAdmin.addView(it) }

        cont.addView(titulo("Mi suscripción"))
        txtSuscripcion = texto("", 14f).also { cont.addView(it) }
        cont.addView(boton("Suscribirme a la cuota") {
            estado("Suscribiendo…"); SocialApi.suscribirme(this, clubId, mostrar(txtSuscripcion, abrir = true))
        })
        cont.addView(boton("Ver mi suscripción", primario = false) {
            estado("Cargando tu suscripción…"); SocialApi.miSuscripcion(this, clubId, mostrar(txtSuscripcion))
        })
        cont.addView(boton("Cancelar mi suscripción", primario = false) {
            confirmar("¿Cancelar tu suscripción a la cuota del club?") {
                SocialApi.cancelarSuscripcion(this, clubId, mostrar(txtSuscripcion))
            }
        })
        cont.addView(titulo("Rodadas del club"))
        contRodadas = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cont.addView(contRodadas)

        // Runs last, once every view that cargar writes to exists.
        cargar()
    }

    /** Configuración, mi estado y las rodadas pagas; [aviso] queda en el estado al terminar. */
    private fun cargar(aviso: String? = null) {
        // This message stays until the reply arrives; then estado(aviso) replaces it or hides it.
        estado("Cargando los cobros…")
        SocialApi.cobroEstado(this, clubId) { r ->
            val b = r.body
            // On failure the form keeps the values from the previous successful load, and only the
            // status line changes.
            if (!r.ok || b == null) { estado(SocialApi.mensajeAmable(r)); return@cobroEstado }
            // With aviso null, as on the first load, this hides the status line.
            estado(aviso)
            // legible skips the "ok" and "rodadas" keys, so the ride list shows only as buttons,
            // never as text.
            txtCobro.text = legible(b).ifBlank { "Sin cobros configurados." }
            panelAdmin.visibility = if (b.optString("mi_rol") == "admin") View.VISIBLE else View.GONE
            // La configuración puede venir dentro de "cobro" o plana en el body.
            val c = b.optJSONObject("cobro") ?: b
            // valor gives "" for a missing or null key, so a club with no fee clears the amount
            // field instead of keeping stale text.
            edMonto.setText(valor(c, "cuota_monto"))
            // Blank currency, period and frequency fall back to "ARS", "mes" and "1", so a fresh
            // form has usable defaults.
            edMoneda.setText(valor(c, "cuota_moneda").ifBlank { "ARS" })
            edPeriodo.setText(valor(c, "cuota_periodo").ifBlank { "mes" })
            edFrecuencia.setText(valor(c, "cuota_frecuencia").ifBlank { "1" })
            chkRodada.isChecked = c.optBoolean("rodada_habilitada", false)
            edRodadaMonto.setText(valor(c, "rodada_monto"))

            // The buttons are rebuilt on every load, so repeated reloads never add duplicates.
            contRodadas.removeAllViews()
            val rod = b.optJSONArray("rodadas") ?: JSONArray()
            for (i in 0 until rod.length()) {
                // Array entries that are not objects are skipped without a button.
                val s = rod.optJSONObject(i) ?: continue
                contRodadas.addView(boton("Pagar: ${valor(s, "titulo").ifBlank { "Rodada" }}", primario = false) {
                    estado("Pagando la rodada…")
                    // A ride with no "id" is sent as -1. The reply goes to txtSuscripcion and may
                    // open its payment url.
                    SocialApi.pagarRodada(this, clubId, s.optInt("id", -1), mostrar(txtSuscripcion, abrir = true))
                })
            }
            // Shown when the array is missing, empty or has no object entries.
            if (contRodadas.childCount == 0) contRodadas.addView(texto("No hay rodadas pagas del club.", 14f, R.color.on_dark_muted))
        }
    }

    /**
     * Parses the form and sends it. For example "1500,5" becomes "1500.5" and then 1500.5, while
     * "1.500,50" becomes "1.500.50", which does not parse and is sent as null. A frequency that is
     * not a whole number is sent as 1.
     */
    private fun guardar() {
        // Coma o punto decimal; un monto vacío o inválido se manda como null (sin cuota / sin rodada).
        fun monto(ed: EditText) = ed.text.toString().trim().replace(',', '.').toDoubleOrNull()
        estado("Guardando el cobro…")
        // A successful save reloads the screen and leaves "Listo, cobro guardado." in the status
        // line; a failure only shows the error text.
        SocialApi.cobroGuardar(
            this, clubId, monto(edMonto), edMoneda.text.toString().trim(), edPeriodo.text.toString().trim(),
            edFrecuencia.text.toString().trim().toIntOrNull() ?: 1, chkRodada.isChecked, monto(edRodadaMonto)
        ) { r -> if (r.ok) cargar("Listo, cobro guardado.") else estado(SocialApi.mensajeAmable(r)) }
    }

    /** Callback común: muestra lo que devolvió el servidor en [destino], abre el link de pago si
     *  [abrir] y hay "url", y recarga el estado. Un error va al estado con mensajeAmable. */
    private fun mostrar(destino: TextView, abrir: Boolean = false): (SocialApi.Resp) -> Unit = { r ->
        if (r.ok) {
            // A success with an empty body, or one that only holds "ok", shows "Listo.".
            destino.text = legible(r.body).ifBlank { "Listo." }
            // valor gives "" when "url" is absent or null, so the link is only opened when the
            // server sends one.
            val url = r.body?.let { valor(it, "url") }.orEmpty()
            if (abrir && url.isNotBlank()) {
                // Any failure to start the viewer, such as no app to handle the link, is caught
                // and shown in the status line.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (e: Exception) { estado("No pude abrir Mercado Pago.") }
            }
            // The reload after every success refreshes the admin panel and the ride buttons. It
            // also hides the status line again, because cargar passes no aviso.
            cargar()
        } else estado(SocialApi.mensajeAmable(r))
    }

    /** El JSON de la respuesta en líneas "clave: valor" (anidados con sangría). */
    private fun legible(v: Any?, sangria: String = ""): String = when (v) {
        is JSONObject -> v.keys().asSequence().filter { it != "ok" && it != "rodadas" }.joinToString("\n") { k ->
            val x = v.opt(k)
            // Underscores become spaces, so "cuota_monto" is shown as "cuota monto".
            val nombre = sangria + k.replace('_', ' ')
            // A nested value gets its own "name:" line, and its contents go on the following lines
            // with two more spaces of indent. The "ok"/"rodadas" filter applies at every nesting
            // level.
            if (x is JSONObject || x is JSONArray) "$nombre:\n" + legible(x, "$sangria  ") else "$nombre: ${legible(x)}"
        }
        is JSONArray -> (0 until v.length()).joinToString("\n") { i ->
            val x = v.opt(i)
            // For an object inside an array, the first line's indent is swapped for a bullet. With
            // sangria "" and {a:1,b:2}, "  a: 1\n  b: 2" becomes "• a: 1\n  b: 2". An empty array
            // shows as the indent plus "—".
            if (x is JSONObject) legible(x, "$sangria  ").replaceFirst("$sangria  ", "$sangria• ") else "$sangria• ${legible(x)}"
        }.ifEmpty { "$sangria—" }
        // Both Kotlin null and JSON null show as "—"; booleans show as "sí"/"no", and anything
        // else uses its toString.
        null, JSONObject.NULL -> "—"
        is Boolean -> if (v) "sí" else "no"
        else -> v.toString()
    }

    /** Texto del campo, o "" si falta o es null. */
    private fun valor(o: JSONObject, k: String) = if (o.isNull(k)) "" else o.optString(k, "")

    /**
     * "No" only closes the dialog; the si action runs only on "Sí".
     */
    private fun confirmar(msg: String, si: () -> Unit) {
        AlertDialog.Builder(this).setMessage(msg)
            .setNegativeButton("No", null)
            .setPositiveButton("Sí") { _, _ -> si() }
            .show()
    }

    /**
     * The single status line shared by every action, so the most recent call wins.
     */
    private fun estado(msg: String?) {
        // null oculta la línea de estado.
        if (msg == null) { txtEstado.visibility = View.GONE; return }
        txtEstado.visibility = View.VISIBLE; txtEstado.text = msg
    }

    /**
     * Each text gets full width and a gap_sm top margin; color is a resource id resolved with
     * getColor.
     */
    private fun texto(t: String, tam: Float, color: Int = R.color.on_dark, negrita: Boolean = false) =
        TextView(this).apply {
            text = t; textSize = tam; setTextColor(getColor(color))
            if (negrita) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = resources.getDimensionPixelSize(R.dimen.gap_sm) }
        }

    /**
     * The cast holds because texto always sets LinearLayout.LayoutParams; titles get twice the gap
     * above them.
     */
    private fun titulo(t: String) = texto(t, 17f, negrita = true).apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = resources.getDimensionPixelSize(R.dimen.gap) * 2
    }

    /** Etiqueta + campo, agregados al panel de admin. */
    private fun campo(etiqueta: String, tipo: Int = InputType.TYPE_CLASS_TEXT): EditText {
        // The label goes in first, so it appears just above its field.
        panelAdmin.addView(texto(etiqueta, 13f, R.color.on_dark_muted))
        return EditText(this).apply {
            inputType = tipo; isSingleLine = true
            setTextColor(getColor(R.color.on_dark)); setHintTextColor(getColor(R.color.on_dark_muted))
        }.also { panelAdmin.addView(it) }
    }

    /**
     * Primary buttons are amber with on_amber text; the others use asphalt_700 with on_dark text.
     */
    private fun boton(t: String, primario: Boolean = true, accion: () -> Unit) = MaterialButton(this).apply {
        text = t; isAllCaps = false
        backgroundTintList = getColorStateList(if (primario) R.color.amber else R.color.asphalt_700)
        setTextColor(getColor(if (primario) R.color.on_amber else R.color.on_dark))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = resources.getDimensionPixelSize(R.dimen.gap_sm) }
        setOnClickListener { accion() }
    }
}
