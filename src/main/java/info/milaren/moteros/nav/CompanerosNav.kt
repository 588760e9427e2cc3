package info.milaren.moteros.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import info.milaren.moteros.social.RiderVivo
import info.milaren.moteros.social.SocialApi
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Capa "compañeros en ruta" para el mapa de navegación.
 *
 * Cada [POLL_MS] pregunta al radar (SocialApi.radar) por los compañeros dentro de [RADIO_M] y pinta
 * cada uno con la imagen [IMG_RIDER] y la inicial del alias, con un círculo rojo detrás si está en
 * SOS. Además alimenta [TiraCompaneros] y calcula el [Resumen].
 *
 *  - Si la respuesta trae el error "radar_apagado" se vacía todo y se avisa por [onBloqueado].
 *  - Sin posición nueva (pasó el TTL del backend) el compañero queda como TiraCompaneros.Estado.LEJOS
 *    y sin posición en la tira.
 *  - Bearing dudoso (de costado) → posición 0 en la tira y rumboConocido = false.
 *
 * El loop se enciende con start() y se apaga con stop().
 */
class CompanerosNav(
    private val ctx: Context,
    private val estiloActual: () -> Style?,
    private val tira: TiraCompaneros,
    private val miRumbo: () -> Int?,
    private val onConteo: (Int) -> Unit,
    private val onBloqueado: () -> Unit,
    private val onResumen: (Resumen) -> Unit = {},
) {
    /** Resumen del último batch del radar, con las distancias ya formateadas. */
    data class Resumen(
        val hayRumbo: Boolean,
        val nAdelante: Int,
        val nTotal: Int,
        val distTextoAdelante: String?,
        val distTextoCercano: String?,
    )

    // Runs the poll on the main looper, so the map source, the strip and the callbacks are only
    // touched from the main thread by this loop.
    private val handler = Handler(Looper.getMainLooper())
    private var corriendo = false
    private var ultimaFC: FeatureCollection? = null

    private val loop = object : Runnable {
        override fun run() {
            if (!corriendo) return
            SocialApi.radar(ctx, null, null, RADIO_M) { resp, rad ->
                if (!corriendo) return@radar
                if (resp.ok) {
                    pintar(rad.cercanos, rad.ttlSeg)
                } else if (resp.error == "radar_apagado") {
                    // Any other error leaves the last batch on the map and the strip as they were.
                    limpiar()
                    onBloqueado()
                }
            }
            // The next poll is scheduled without waiting for the response, so the cadence stays
            // fixed at POLL_MS.
            if (corriendo) handler.postDelayed(this, POLL_MS)
        }
    }

    /**
     * Monta la imagen + fuente + capas sobre [style]. Idempotente por id.
     */
    fun instalarEnEstilo(style: Style) {
        // Checked by id because adding a source or layer whose id already exists fails in
        // MapLibre; this makes repeated calls on the same style harmless.
        if (style.getImage(IMG_RIDER) == null) {
            style.addImage(IMG_RIDER, RiderMarker.bitmapPuck(ctx.resources.displayMetrics.density))
        }

        if (style.getSource(SRC_COMPANEROS) == null) {
            // Seeded with the last batch so a newly loaded style shows the riders at once instead
            // of staying empty until the next poll.
            style.addSource(GeoJsonSource(SRC_COMPANEROS, ultimaFC ?: FeatureCollection.fromFeatures(emptyList())))
        }
        // Realce SOS primero (círculo detrás), después los símbolos encima.
        if (style.getLayer(LYR_COMPANEROS_SOS) == null) {
            // Added before the symbol layer so the red circle is drawn underneath the icon;
            // swapping the order would cover the initial.
            style.addLayer(
                CircleLayer(LYR_COMPANEROS_SOS, SRC_COMPANEROS).withProperties(
                    PropertyFactory.circleRadius(22f),
                    PropertyFactory.circleColor("#D7342E"),
                    PropertyFactory.circleOpacity(0.35f),
                    PropertyFactory.circleStrokeColor("#D7342E"),
                    PropertyFactory.circleStrokeWidth(2.5f),
                    PropertyFactory.circleStrokeOpacity(0.9f),
                ).withFilter(Expression.eq(Expression.get("sos"), Expression.literal(true))),
            )
        }
        if (style.getLayer(LYR_COMPANEROS) == null) {
            style.addLayer(
                SymbolLayer(LYR_COMPANEROS, SRC_COMPANEROS).withProperties(
                    PropertyFactory.iconImage(IMG_RIDER),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(1.0f),
                    PropertyFactory.textField(Expression.get("ini")),
                    PropertyFactory.textFont(arrayOf(FUENTE_TEXTO)),
                    PropertyFactory.textSize(13f),
                    PropertyFactory.textOffset(arrayOf(0f, 0f)),
                    PropertyFactory.textColor("#0A1620"),      // letra oscura
                    PropertyFactory.textHaloColor("#FFFFFF"),  // halo blanco
                    PropertyFactory.textHaloWidth(0.6f),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textIgnorePlacement(true),
                ),
            )
        }
    }

    /** Arranca el polling (idempotente). */
    fun start() {
        if (corriendo) return
        corriendo = true
        // post() rather than postDelayed() so the first poll runs right away.
        handler.post(loop)
    }

    /** Apaga el polling y limpia mapa + tira. Deja todo listo para un start() limpio. */
    fun stop() {
        // Clearing the flag first also makes any in-flight radar response drop itself.
        corriendo = false
        handler.removeCallbacks(loop)
        limpiar()
    }

    /** Vuelca un batch del radar al mapa, a la tira y al resumen. */
    private fun pintar(cercanos: List<RiderVivo>, ttlSeg: Int) {
        val features = ArrayList<Feature>(cercanos.size)
        val puntos = ArrayList<TiraCompaneros.Punto>(cercanos.size)
        val miRumboActual = miRumbo()
        // A TTL of 0 or less falls back to 60 s; otherwise every rider with haceSeg above 0 would
        // be marked stale.
        val ttlEfectivo = if (ttlSeg > 0) ttlSeg else 60

        var nAdelante = 0
        var nTotal = 0
        var distAdelanteMin = Int.MAX_VALUE
        var distMin = Int.MAX_VALUE

        for (compa in cercanos) {
            // Invalid riders are skipped entirely, so they count neither in nTotal nor in the
            // strip.
            if (!RiderVivo.validas(compa)) continue

            // GeoJSON takes longitude first.
            features.add(Feature.fromGeometry(Point.fromLngLat(compa.lon, compa.lat)).apply {
                addNumberProperty("rumbo", compa.rumbo)
                addStringProperty("alias", compa.username)
                addStringProperty("ini", inicialDe(compa.username))
                addBooleanProperty("sos", compa.enSos)
            })

            val punto = aPunto(compa, miRumboActual, ttlEfectivo)
            puntos.add(punto)
            nTotal++
            if (compa.distanciaM < distMin) distMin = compa.distanciaM
            // Adelante: rumbo conocido y del lado delantero de la tira.
            if (punto.rumboConocido && punto.normPos > 0f) {
                // A rider at 0 m has normPos 0 and is never counted as ahead.
                nAdelante++
                if (compa.distanciaM < distAdelanteMin) distAdelanteMin = compa.distanciaM
            }
        }

        // Reemplazo total de las features.
        val fc = FeatureCollection.fromFeatures(features)
        ultimaFC = fc
        // With no style or source yet, only ultimaFC is kept; instalarEnEstilo() applies it later.
        estiloActual()?.getSourceAs<GeoJsonSource>(SRC_COMPANEROS)?.setGeoJson(fc)

        // TIRA + CONTEO + RESUMEN.
        tira.setPuntos(puntos)
        // Equals nTotal: both count only valid riders.
        onConteo(puntos.size)
        onResumen(
            Resumen(
                hayRumbo = miRumboActual != null,
                nAdelante = nAdelante,
                nTotal = nTotal,
                distTextoAdelante = if (distAdelanteMin != Int.MAX_VALUE) textoDistancia(distAdelanteMin) else null,
                distTextoCercano = if (distMin != Int.MAX_VALUE) textoDistancia(distMin) else null,
            ),
        )
    }

    /**
     * Convierte un [RiderVivo] en el [TiraCompaneros.Punto] de la tira: estado por distancia y
     * vigencia, y posición raíz cuadrada de la distancia (hasta [DIST_MAX_TIRA]) con signo según el
     * bearing relativo: positiva adelante, negativa atrás, 0 si va de costado o sin rumbo.
     */
    private fun aPunto(r: RiderVivo, miRumboDeg: Int?, ttlSeg: Int): TiraCompaneros.Punto {
        // Stale only when strictly older than the TTL; exactly ttlSeg is still current.
        val vencido = r.haceSeg > ttlSeg
        val estado = when {
            vencido                                  -> TiraCompaneros.Estado.LEJOS
            // Bands: under 500 m CERCA, 500 to 2000 m inclusive SEPARANDO, above 2000 m LEJOS.
            r.distanciaM < VERDE_MAX_M               -> TiraCompaneros.Estado.CERCA
            r.distanciaM <= AMBAR_MAX_M              -> TiraCompaneros.Estado.SEPARANDO
            else                                     -> TiraCompaneros.Estado.LEJOS
        }

        // Square root spreads out nearby riders: 750 m → sqrt(0.25) = 0.5, 3000 m or more → 1.0.
        val normPos = sqrt(r.distanciaM.toDouble().coerceAtMost(DIST_MAX_TIRA) / DIST_MAX_TIRA).toFloat()

        // Sin rumbo propio o con la posición vencida no hay lado en la tira.
        if (miRumboDeg == null || vencido) {
            return TiraCompaneros.Punto(r.usuarioId, r.username, estado, r.distanciaTexto(), 0f, false)
        }

        // Signo por cos() del bearing relativo: frente positivo, atrás negativo.
        val delta = ((r.bearingDeg - miRumboDeg) % 360.0 + 360.0) % 360.0   // 0..360, 0 = a proa
        // Example: 200 → -160.
        val deltaCentrado = if (delta > 180) delta - 360 else delta           // ±180
        val coseno = cos(Math.toRadians(deltaCentrado))

        val posFirmada: Float
        val rumboConocido: Boolean
        // 0.26 is roughly cos 75°; a relative bearing of 60° gives cos 0.5 and counts as ahead.
        if (abs(coseno) >= COS_DEADZONE) {
            posFirmada = if (coseno >= 0) normPos else -normPos
            rumboConocido = true
        } else {
            posFirmada = 0f; rumboConocido = false
        }
        return TiraCompaneros.Punto(r.usuarioId, r.username, estado, r.distanciaTexto(), posFirmada, rumboConocido)
    }

    /** Inicial del alias para el símbolo: la primera letra en mayúsculas. */
    private fun inicialDe(username: String): String =
        username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /** Distancia corta: metros bajo 1 km, km con un decimal desde ahí. */
    private fun textoDistancia(m: Int): String =
        if (m < 1000) "$m m" else String.format(java.util.Locale("es", "AR"), "%.1f km", m / 1000.0)

    /** Vacía mapa, tira, conteo y resumen. */
    private fun limpiar() {
        val fc = FeatureCollection.fromFeatures(emptyList())
        ultimaFC = fc
        estiloActual()?.getSourceAs<GeoJsonSource>(SRC_COMPANEROS)?.setGeoJson(fc)
        tira.setPuntos(emptyList())
        onConteo(0)
        // The heading flag still reflects miRumbo() so the UI can tell "no heading" from "no
        // riders".
        onResumen(Resumen(miRumbo() != null, 0, 0, null, null))
    }

    companion object {
        // ── Ids de fuente, capas e imagen.
        const val SRC_COMPANEROS = "companeros"
        const val LYR_COMPANEROS = "companeros-lyr"
        const val LYR_COMPANEROS_SOS = "companeros-sos-lyr"
        const val IMG_RIDER = "s3nda-rider"

        // ── Tuning de la tira / geometría.
        private const val COS_DEADZONE = 0.26           // |cos| < → de costado ⇒ bearing dudoso (~75–105°)

        private const val FUENTE_TEXTO = "NotoSans-Regular"
        private const val DIST_MAX_TIRA = 3_000.0       // distancia que ocupa 100 % de la tira
        private const val VERDE_MAX_M = 500             // estado CERCA < 500 m · SEPARANDO ≤ 2 km
        private const val AMBAR_MAX_M = 2000

        // ── Loop ────────────────────────────────────────────────────────────────────────────────
        private const val POLL_MS = 5_000L              // cadencia del radar
        private const val RADIO_M = 15_000              // radio de búsqueda del radar
    }
}
