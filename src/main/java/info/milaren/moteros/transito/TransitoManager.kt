/*
 * Shows nearby traffic reports on a MapLibre map, lets the user confirm, dismiss or create them,
 * and gives one proximity alert at a time while moving. instalarEnEstilo registers the icons,
 * source and layer on a style. start posts a main-looper Runnable that asks SocialApi for reports
 * within RADIO_M metres every POLL_MS. pintar stores the answer in ultimos, rebuilds the
 * FeatureCollection, pushes it to the source and then runs revisarProximidad. ultimos is shared by
 * map taps, the detail dialog and the alert check, and every network action is skipped when
 * SocialApi.hayToken is false.
 */
package info.milaren.moteros.transito

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.TransitoReporte

import kotlin.math.abs

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Reportes de tránsito: obras, cortes, controles, accidentes, pozos y peligros
 * sobre el mapa, alertas por proximidad en viaje (aviso + voz) y acciones
 * confirmar/descartar.
 *
 * Usa fuente/capa propias ("transito") con íconos por tipo, y se refresca con
 * refrescarYa + un poll de 25 s mientras está corriendo. Si no hay sesión de
 * comunidad, no consulta nada y señala que hace falta entrar (onEstado).
 */
class TransitoManager(
    private val ctx: Context,
    private val mapaActual: () -> MapLibreMap?,
    private val estiloActual: () -> Style?,
    private val ubicacionActual: () -> Location?,
    private val onEstado: (String) -> Unit,
    private val hablar: (String) -> Unit,
) {
    /**
     * Stops start from posting the loop twice, and lets a run that is already queued end itself
     * after stop.
     */
    private var corriendo = false
    private val handler = Handler(Looper.getMainLooper())
    private var ultimos: List<TransitoReporte> = emptyList()
    /**
     * Kept so that a style installed later starts with the last painted reports rather than an
     * empty source.
     */
    private var ultimaFC: FeatureCollection = FeatureCollection.fromFeatures(emptyList())

    /** Avisos ya dados en este recorrido (no repetir). */
    private val yaAvisados = HashSet<String>()

    /**
     * Each add is guarded by a lookup, so calling this again on the same style adds nothing twice.
     * The layer reads the "icono" and "label" properties that pintar writes on each feature.
     */
    fun instalarEnEstilo(style: Style) {
        val dens = ctx.resources.displayMetrics.density
        for (tipo in TIPOS) {
            val name = imgName(tipo)
            // The icon size follows the screen density, and one image is made per entry of TIPOS.
            if (style.getImage(name) == null) style.addImage(name, circuloBitmap(color(tipo), dens))
        }
        if (style.getSource(SRC_TRANSITO) == null) style.addSource(GeoJsonSource(SRC_TRANSITO, ultimaFC))
        if (style.getLayer(LYR_TRANSITO) == null) {
            style.addLayer(
                SymbolLayer(LYR_TRANSITO, SRC_TRANSITO).withProperties(
                    PropertyFactory.iconImage(Expression.get("icono")),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.textField(Expression.get("label")),
                    PropertyFactory.textFont(arrayOf(FUENTE_TEXTO)),
                    PropertyFactory.textSize(11f),
                    PropertyFactory.textOffset(arrayOf(0f, 1.4f)),
                    PropertyFactory.textColor("#FFFFFF"),
                    PropertyFactory.textHaloColor("#0A1620"),
                    PropertyFactory.textHaloWidth(1.4f),
                    PropertyFactory.textOptional(true),
                    PropertyFactory.textAllowOverlap(false),
                )
            )
        }
    }

    /** Activa el refresco periódico (poll). */
    fun start() {
        if (corriendo) return
        corriendo = true
        handler.post(loop)
    }

    fun stop() {
        corriendo = false
        // This only drops the pending postDelayed. A request already in flight still calls pintar
        // when it answers.
        handler.removeCallbacks(loop)
    }

    /** Refresco inmediato. */
    fun refrescarYa() {
        // Without a location or a token this returns with no request and no message.
        val loc = ubicacionActual() ?: return
        if (!SocialApi.hayToken(ctx)) return
        SocialApi.transitoCercanos(ctx, loc.latitude, loc.longitude, RADIO_M) { res, lista ->
            if (res.ok) pintar(lista)
        }
    }

    private val loop = object : Runnable {
        override fun run() {
            if (!corriendo) return
            val loc = ubicacionActual()
            if (loc != null && SocialApi.hayToken(ctx)) {
                SocialApi.transitoCercanos(ctx, loc.latitude, loc.longitude, RADIO_M) { res, lista ->
                    if (res.ok) pintar(lista)
                }
            }
            // The next run is scheduled right after the request is sent, not when it answers, so
            // the period stays POLL_MS whatever the response time.
            if (corriendo) handler.postDelayed(this, POLL_MS)
        }
    }

    private fun pintar(lista: List<TransitoReporte>) {
        ultimos = lista
        val feats = lista.map { r ->
            Feature.fromGeometry(Point.fromLngLat(r.lon, r.lat)).also { f ->
                f.addStringProperty("id", r.id)
                f.addStringProperty("tipo", r.tipo)
                f.addStringProperty("icono", imgName(r.tipo))
                f.addStringProperty("label", etiqueta(r.tipo))
            }
        }
        ultimaFC = FeatureCollection.fromFeatures(feats)
        // If the style or source is missing, the map is not updated. ultimaFC still changes, so a
        // later instalarEnEstilo seeds the new source with it.
        estiloActual()?.getSourceAs<GeoJsonSource>(SRC_TRANSITO)?.setGeoJson(ultimaFC)

        // Limpiar avisos de reportes ya no visibles y revisar proximidad en viaje.
        val vivos = HashSet(lista.map { it.id })
        // Ids missing from the new list are forgotten, so a report that drops out and comes back
        // can be announced again.
        yaAvisados.retainAll(vivos)
        val loc = ubicacionActual() ?: return
        revisarProximidad(loc)
    }

    /** Tap en el mapa: abre el detalle si tocaste un reporte. */
    fun onMapClick(latlng: LatLng): Boolean {
        val map = mapaActual() ?: return false
        if (estiloActual()?.getLayer(LYR_TRANSITO) == null) return false
        val px = map.projection.toScreenLocation(latlng)
        val density = ctx.resources.displayMetrics.density
        // The 24 dp pad gives a 48 dp square hit box. At density 2 that is 96 px wide around the
        // tap.
        val pad = 24f * density
        val area = RectF(px.x - pad, px.y - pad, px.x + pad, px.y + pad)
        // A failing query is treated the same as tapping empty map.
        val feats = try { map.queryRenderedFeatures(area, LYR_TRANSITO) } catch (_: Exception) { emptyList() }
        if (feats.isEmpty()) return false
        val id = feats.firstOrNull { it.hasProperty("id") }?.getStringProperty("id") ?: return false
        // The full report comes from ultimos. If a newer list no longer holds the tapped id, the
        // tap is not handled.
        val rep = ultimos.firstOrNull { it.id == id } ?: return false
        mostrarDetalle(rep)
        return true
    }

    private fun mostrarDetalle(rep: TransitoReporte) {
        val titulo = "${emoji(rep.tipo)}  ${etiqueta(rep.tipo)}"
        val cuerpo = buildString {
            append(haceTexto(rep.haceSeg))
            // The distance is shown only when it is positive.
            if (rep.distanciaM > 0) append("  ·  ").append(distanciaTexto(rep.distanciaM))
            rep.comentario?.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
            rep.autorAlias?.takeIf { it.isNotBlank() }?.let { append("\n\nReportado por ").append(it) }
            if (rep.confirmaciones > 0 || rep.descartes > 0) {
                append("\n\n👍 ").append(rep.confirmaciones).append("   👎 ").append(rep.descartes)
            }
        }
        AlertDialog.Builder(ctx)
            .setTitle(titulo)
            .setMessage(cuerpo)
            .setPositiveButton("Sigue ahí") { _, _ -> confirmar(rep) }
            .setNegativeButton("Ya no está") { _, _ -> descartar(rep) }
            .setNeutralButton("Cerrar", null)
            .show()
    }

    /**
     * On success this refreshes, so the counts shown next time include this vote. Without a
     * session it only reports the missing login through onEstado.
     */
    private fun confirmar(rep: TransitoReporte) {
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        SocialApi.transitoConfirmar(ctx, rep.id) { res ->
            if (res.ok) { onEstado("Gracias. Confirmaste que ${etiqueta(rep.tipo).lowercase()} sigue ahí."); refrescarYa() }
            else onEstado(SocialApi.mensajeAmable(res))
        }
    }

    private fun descartar(rep: TransitoReporte) {
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        SocialApi.transitoDescartar(ctx, rep.id) { res ->
            if (res.ok) { onEstado("Gracias. Avisaste que ya no está."); refrescarYa() }
            else onEstado(SocialApi.mensajeAmable(res))
        }
    }

    // ── Crear un reporte ──────────────────────────────────────────────────

    fun mostrarSelector() {
        // The fix is captured when the dialog opens. The report uses that position, not where the
        // user is when a type is picked.
        val loc = ubicacionActual()
        if (loc == null) { onEstado("Esperá a que el GPS te ubique para poder informar."); return }
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        val items = TIPOS.map { "${emoji(it)}  ${etiqueta(it)}" }.toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle("¿Qué hay en la ruta?")
            .setItems(items) { _, i -> reportar(TIPOS[i], loc) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun reportar(tipo: String, loc: Location) {
        onEstado("Informando ${etiqueta(tipo).lowercase()}…")
        // The report is sent with no comment.
        SocialApi.transitoReportar(ctx, tipo, loc.latitude, loc.longitude, null) { res ->
            if (res.ok) {
                onEstado("Listo. Avisaste ${etiqueta(tipo).lowercase()}. ¡Gracias!")
                Toast.makeText(ctx, "${emoji(tipo)} ${etiqueta(tipo)} informado", Toast.LENGTH_SHORT).show()
                refrescarYa()
            } else onEstado(SocialApi.mensajeAmable(res))
        }
    }

    // ── Alerta por proximidad (en viaje) ──────────────────────────────────

    fun revisarProximidad(loc: Location) {
        // Fixes without a bearing never alert, because the check below needs a heading.
        if (ultimos.isEmpty() || !loc.hasBearing()) return
        // Speed is in m/s, and times 3.6 gives km/h. For example, 2 m/s is 7.2 km/h, which is
        // below the 8 km/h threshold, so no alert.
        if (loc.speed * 3.6f < ALERTA_VEL_MIN_KMH) return
        val rumbo = loc.bearing
        for (r in ultimos) {
            if (r.id in yaAvisados) continue
            val out = FloatArray(2)
            Location.distanceBetween(loc.latitude, loc.longitude, r.lat, r.lon, out)
            val dist = out[0]
            // Only reports between 25 and 500 m are alerted. A report closer than 25 m is skipped
            // without being marked, so it stays eligible later.
            if (dist > ALERTA_DIST_M || dist < 25f) continue
            val hacia = out[1]
            // out[1] is the initial bearing from here to the report, and only reports within ±55°
            // of the heading count. For example, heading 350 and target 20 give a difference of
            // -30, so the alert fires.
            if (abs(difAngulo(rumbo, hacia)) > ALERTA_ANG_MAX) continue
            yaAvisados.add(r.id)
            // The distance is rounded to the nearest 50 m. For example, 180 m becomes 3.6, rounds
            // to 4 and is announced as 200; 60 m becomes 1.2, rounds to 1 and is announced as 50.
            val distR = (Math.round(dist / 50.0) * 50).toInt().coerceAtLeast(50)
            val msg = "${emoji(r.tipo)} ${etiqueta(r.tipo)} a $distR m"
            onEstado(msg)
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            hablar("${etiqueta(r.tipo)} a $distR metros")
            // Any other report in range waits for the next fix or repaint.
            break // a lo sumo una alerta por recálculo
        }
    }

    // ── helpers ──
    private fun sinSesion() = "Entrá a la comunidad para informar y ver reportes de tránsito."

    /**
     * Integer division truncates, so 7199 s reads as "Hace 1 h".
     */
    private fun haceTexto(seg: Int): String = when {
        seg < 60 -> "Recién"
        seg < 3600 -> "Hace ${seg / 60} min"
        seg < 86400 -> "Hace ${seg / 3600} h"
        else -> "Hace ${seg / 86400} días"
    }

    /**
     * Kilometres get one decimal in the default locale, so 1500 reads as 1.5 km. The decimal
     * separator can differ by locale.
     */
    private fun distanciaTexto(m: Int): String =
        if (m < 1000) "a $m m" else "a %.1f km".format(m / 1000.0)

    /** Ícono circular: sombra, borde blanco, relleno del color dado y punto blanco central. */
    private fun circuloBitmap(colorRelleno: Int, density: Float): Bitmap {
        // The side is 26 dp, with a floor of 26 px on low-density screens.
        val t = (26f * density).toInt().coerceAtLeast(26)
        val bmp = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        val cx = t / 2f
        val cy = t / 2f
        val r = t * 0.40f
        val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55000000; style = Paint.Style.FILL }
        // The shadow circle is shifted down by 3% of the size, so it shows under the white disc.
        c.drawCircle(cx, cy + t * 0.03f, r, sombra)
        val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        c.drawCircle(cx, cy, r, borde)
        val relleno = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorRelleno; style = Paint.Style.FILL }
        // At 78% of the radius, the fill leaves a white ring from the disc below.
        c.drawCircle(cx, cy, r * 0.78f, relleno)
        val punto = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        c.drawCircle(cx, cy, r * 0.22f, punto)
        return bmp
    }

    private fun difAngulo(a: Float, b: Float): Float {
        // Kotlin % keeps the sign of a - b, so d lies in (-360, 360) before it is folded into
        // ±180. For example, a = 10 and b = 350 give -340, which becomes +20.
        var d = (a - b) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    companion object {
        private const val TAG = "TransitoManager"
        const val SRC_TRANSITO = "transito"
        const val LYR_TRANSITO = "transito-lyr"
        /** Fuente de las etiquetas de la capa. */
        private const val FUENTE_TEXTO = "NotoSans-Regular"

        /**
         * This order is the order of the selector items, and mostrarSelector maps the chosen index
         * back through it.
         */
        val TIPOS = listOf("corte", "obra", "control", "accidente", "pozo", "peligro")
        private const val RADIO_M = 8000
        private const val POLL_MS = 25_000L
        private const val ALERTA_DIST_M = 500.0
        private const val ALERTA_ANG_MAX = 55.0
        private const val ALERTA_VEL_MIN_KMH = 8f

        /**
         * Any type not listed falls back to the peligro emoji. etiqueta and color do the same, so
         * an unknown type still gets a label and a colour.
         */
        fun emoji(tipo: String) = when (tipo) {
            "corte" -> "🚧"
            "obra" -> "🏗"
            "control" -> "👮"
            "accidente" -> "💥"
            "pozo" -> "🕳"
            else -> "⚠"
        }

        fun etiqueta(tipo: String) = when (tipo) {
            "corte" -> "Corte"
            "obra" -> "Obra"
            "control" -> "Control"
            "accidente" -> "Accidente"
            "pozo" -> "Pozo"
            else -> "Peligro"
        }

        private fun color(tipo: String) = when (tipo) {
            "corte" -> 0xFFE53935.toInt()
            "obra" -> 0xFFFB8C00.toInt()
            "control" -> 0xFF1E88E5.toInt()
            "accidente" -> 0xFFC62828.toInt()
            "pozo" -> 0xFFFBC02D.toInt()
            else -> 0xFFF4511E.toInt()
        }

        /**
         * The name has to match between the images added in instalarEnEstilo and the "icono"
         * property set in pintar.
         */
        private fun imgName(tipo: String) = "s3nda-rep-$tipo"
    }
}
