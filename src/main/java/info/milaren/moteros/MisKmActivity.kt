/*
 * Shows the signed-in rider's own kilometre stats and the monthly kilometre ranking. onCreate
 * binds the views, then cargar fires two independent SocialApi requests. The stats callback fills
 * the totals and recent-trip rows and clears or replaces the shared status line. The ranking
 * callback repaints its list only on success and never touches the status line. The km, duration
 * and date helpers below format both lists.
 */
package info.milaren.moteros

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import info.milaren.moteros.social.RankingItem
import info.milaren.moteros.social.Recorrido
import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.Stats

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MisKmActivity : AppCompatActivity() {

    private lateinit var txtKmTotal: TextView
    private lateinit var txtResumen: TextView
    private lateinit var txtMasLargo: TextView
    private lateinit var contUltimos: LinearLayout
    private lateinit var txtUltimosVacio: TextView
    private lateinit var contRanking: LinearLayout
    private lateinit var txtRankingVacio: TextView
    private lateinit var txtEstado: TextView

    // Formato de entrada de las fechas ("yyyy-MM-dd HH:mm:ss").
    private val fmtEntrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Output is the day, the literal word "de", then the abbreviated month name in Argentine
     * Spanish.
     */
    private val fmtFecha = SimpleDateFormat("d 'de' MMM", Locale("es", "AR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mis_km)
        SocialApi.init(this)

        txtKmTotal = findViewById(R.id.txtKmTotal)
        txtResumen = findViewById(R.id.txtKmResumen)
        txtMasLargo = findViewById(R.id.txtKmMasLargo)
        contUltimos = findViewById(R.id.contUltimos)
        txtUltimosVacio = findViewById(R.id.txtUltimosVacio)
        contRanking = findViewById(R.id.contRanking)
        txtRankingVacio = findViewById(R.id.txtRankingVacio)
        txtEstado = findViewById(R.id.txtMisKmEstado)

        findViewById<View>(R.id.btnMisKmVolver).setOnClickListener { finish() }

        cargar()
    }

    private fun cargar() {
        // The status text stays visible until the stats callback runs, whatever the ranking
        // request does.
        estado("Cargando tus números…")

        // Resumen propio: si falla se muestra un mensaje amable.
        SocialApi.misStats(this) { r, s ->
            if (r.ok) {
                // A successful reply with null stats still paints the screen, using
                // Stats.from(null) instead of skipping it.
                pintarStats(s ?: Stats.from(null))
                estado(null)
            } else {
                estado(SocialApi.mensajeAmable(r))
            }
        }

        // Ranking del mes: si falla, no se toca la lista.
        SocialApi.rankingKm(this, "mes") { r, lista ->
            if (r.ok) pintarRanking(lista)
        }
    }

    private fun pintarStats(s: Stats) {
        txtKmTotal.text = "${formatKm(s.kmTotal)} km"
        txtResumen.text =
            if (s.recorridosCount == 1) "1 recorrido"
            else "${s.recorridosCount} recorridos"
        txtMasLargo.text =
            if (s.recorridoMasLargoKm > 0.0)
                "El más largo: ${formatKm(s.recorridoMasLargoKm)} km"
            else
                "Todavía no registraste recorridos"

        // Old rows are cleared first, so painting again replaces the rows instead of appending
        // duplicates.
        contUltimos.removeAllViews()
        if (s.ultimos.isEmpty()) {
            txtUltimosVacio.visibility = View.VISIBLE
            return
        }
        txtUltimosVacio.visibility = View.GONE
        s.ultimos.forEach { contUltimos.addView(filaRecorrido(it)) }
    }

    private fun filaRecorrido(r: Recorrido): View {
        // Passing the parent with attachToRoot false gives the row its layout params; the caller
        // adds it to the container.
        val v = LayoutInflater.from(this).inflate(R.layout.item_recorrido, contUltimos, false)
        v.findViewById<TextView>(R.id.txtRecKm).text = "${formatKm(r.distanciaKm)} km"
        val meta = buildList {
            // The end time is used when present, otherwise the creation time; an unparseable date
            // is left out. With no date and zero duration, meta is an empty string.
            val fecha = formatearFecha(r.fechaFin ?: r.creadoEn)
            if (fecha.isNotEmpty()) add(fecha)
            if (r.duracionSeg > 0) add(formatDuracion(r.duracionSeg))
        }.joinToString(" · ")
        v.findViewById<TextView>(R.id.txtRecMeta).text = meta
        return v
    }

    private fun pintarRanking(lista: List<RankingItem>) {
        contRanking.removeAllViews()
        if (lista.isEmpty()) {
            txtRankingVacio.visibility = View.VISIBLE
            return
        }
        txtRankingVacio.visibility = View.GONE
        lista.forEach { contRanking.addView(filaRanking(it)) }
    }

    private fun filaRanking(r: RankingItem): View {
        val v = LayoutInflater.from(this).inflate(R.layout.item_ranking, contRanking, false)
        v.findViewById<TextView>(R.id.txtRankPuesto).text = r.puesto.toString()
        v.findViewById<TextView>(R.id.txtRankUser).text = r.username
        // A null or whitespace-only moto becomes empty and hides its label.
        val moto = r.moto?.trim().orEmpty()
        v.findViewById<TextView>(R.id.txtRankMoto).apply {
            text = moto
            visibility = if (moto.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<TextView>(R.id.txtRankKm).text = "${formatKm(r.kmTotal)} km"
        return v
    }

    private fun formatKm(km: Double): String =
        "%.1f".format(Locale("es", "AR"), km).removeSuffix(",0").removeSuffix(".0")

    /**
     * Seconds are shown only when no whole minute exists: 3725 gives "1h 2min", 125 gives "2 min",
     * and 45 gives "45s".
     */
    private fun formatDuracion(seg: Int): String {
        val h = seg / 3600
        val m = (seg % 3600) / 60
        return when {
            h > 0 -> "${h}h ${m}min"
            m > 0 -> "$m min"
            else -> "${seg}s"
        }
    }

    /** Formatea una fecha del backend ("yyyy-MM-dd HH:mm:ss") de forma amigable. */
    private fun formatearFecha(iso: String): String {
        if (iso.isBlank()) return ""
        return try {
            // "T" becomes a space, anything from "+" or "Z" on is cut, and take(19) drops
            // fractional seconds, leaving the exact length fmtEntrada expects.
            val limpio = iso.replace("T", " ").substringBefore("+").substringBefore("Z").take(19)
            val d: Date? = fmtEntrada.parse(limpio)
            // A parse failure throws and reaches the catch, so every bad input yields an empty
            // string instead of a crash.
            if (d != null) fmtFecha.format(d) else ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Null hides the status line; any other text shows it.
     */
    private fun estado(msg: String?) {
        if (msg == null) {
            txtEstado.visibility = View.GONE
        } else {
            txtEstado.visibility = View.VISIBLE
            txtEstado.text = msg
        }
    }
}
