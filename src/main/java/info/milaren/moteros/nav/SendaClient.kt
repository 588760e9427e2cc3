package info.milaren.moteros.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import info.milaren.moteros.mapa.MotorRutaOffline
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del backend de rutas:
 *  - GET  /buscar → destinos escritos.
 *  - POST /moto   → rutas en perfil moto (superficie/preferir).
 *  - POST /vuelta → ruta por varias paradas.
 */
object SendaClient {

    val BASE = System.getProperty("moteros.rutas", "https://api.rutas.example")
    private const val UA = "MoterosNav/0.7 (com.example.moteros)"
    /**
     * Handler on the main looper. Every callback is posted through it.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * org.json's optString returns the text "null" for a JSON null. Mapping it to "" lets ifBlank
     * fall back to texto instead of showing the word "null".
     */
    private fun sinNull(s: String): String = if (s == "null" || s == "NULL") "" else s
    private const val TAG = "SendaClient"

    data class Route(
        val points: List<Pair<Double, Double>>, // (lat, lon)
        val maneuvers: List<Maneuver>,
        val km: Double,
        val minutos: Int,
        // Curvas por km del corredor elegido, si viene.
        val curvasPorKm: Double? = null
    )

    data class Maneuver(
        val turnType: Int,
        val distanceM: Int,
        val street: String,
        val lat: Double,
        val lon: Double,
        val voz: String
    )

    data class VueltaRoute(
        val points: List<Pair<Double, Double>>,
        val maneuvers: List<Maneuver>,
        val km: Double,
        val minutos: Int,
        val orden: List<Int>,                 // orden devuelto por el backend (o el de entrada)
        val paradas: List<Pair<Double, Double>> // paradas devueltas por el backend (o las de entrada)
    )

    /** Busca un destino escrito → lista de lugares. onResult en hilo principal (vacío si falla). */
    fun buscar(query: String, lat: Double? = null, lon: Double? = null, onResult: (List<Place>) -> Unit) {
        /**
         * The network work runs off the main thread. Any exception becomes an empty list, so
         * onResult is called exactly once and always on the main looper.
         */
        Thread {
            val res = try { fetchBuscar(query, lat, lon) } catch (e: Exception) {
                Log.e(TAG, "buscar falló", e); emptyList()
            }
            ui.post { onResult(res) }
        }.start()
    }

    private fun fetchBuscar(query: String, lat: Double?, lon: Double?): List<Place> {
        // The query is form-encoded, so spaces become "+".
        val enc = URLEncoder.encode(query, "UTF-8")
        var url = "$BASE/buscar?q=$enc"
        // Location bias is added only when both lat and lon are given.
        if (lat != null && lon != null) url += "&lat=$lat&lon=$lon"
        val conn = open(url)
        try {
            // Any status other than 200 returns an empty list without reading the body.
            if (conn.responseCode != 200) return emptyList()
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONObject(body).optJSONArray("resultados") ?: return emptyList()
            val out = ArrayList<Place>(arr.length())
            val vistos = HashSet<String>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val la = o.optDouble("lat", Double.NaN)
                val lo = o.optDouble("lon", Double.NaN)
                if (la.isNaN() || lo.isNaN()) continue
                val nombre = nombreLimpio(o, la, lo)
                // Removes duplicates by display name, ignoring case. The first result with a given
                // name is kept and the response order is preserved.
                if (vistos.add(nombre.lowercase())) out.add(Place(nombre, la, lo, "Senda"))
            }
            return out
        } finally { conn.disconnect() }
    }

    /**
     * Nombre para mostrar: la parte del nombre antes de la primera coma, más la localidad
     * si no la contiene ya. Sin nombre → las coordenadas.
     */

    private fun nombreLimpio(o: JSONObject, la: Double, lo: Double): String {
        val nombre = o.optString("nombre").trim()
        val loc = o.optString("localidad").trim()
        // Uses the default locale, so the decimal separator follows the device settings.
        if (nombre.isBlank()) return String.format("%.5f, %.5f", la, lo)
        // Example: nombre "Plaza Mayor, Centro" with localidad "Sevilla" gives "Plaza Mayor,
        // Sevilla". If nombre starts with a comma, the part before it is blank and the whole
        // nombre is used instead.
        val base = nombre.substringBefore(",").trim().ifBlank { nombre }
        return if (loc.isNotBlank() && !base.contains(loc, ignoreCase = true)) "$base, $loc" else base
    }

    /**
     * Ruta en perfil moto. modo y superficie se envían tal cual al backend; preferir solo si
     * no es null. onResult en hilo principal (null si falla).
     */

    fun rutaMoto(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        modo: String = "rapido", superficie: String = "asfalto",
        preferir: String? = null,
        onResult: (Route?) -> Unit
    ) {
        // Same pattern as buscar, but a failure is reported as null.
        Thread {
            val r = try { fetchRutaMoto(fromLat, fromLon, toLat, toLon, modo, superficie, preferir) } catch (e: Exception) {
                Log.e(TAG, "rutaMoto falló", e); null
            }
            ui.post { onResult(r) }
        }.start()
    }

    private fun fetchRutaMoto(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        modo: String, superficie: String, preferir: String?,
        rumbo: Float? = null
    ): Route? {
        val conn = open("$BASE/moto", post = true)
        try {
            val bodyJson = JSONObject()
                .put("origen", JSONObject().put("lat", fromLat).put("lon", fromLon)
                    .apply { if (rumbo != null && rumbo >= 0f) put("rumbo", rumbo.toDouble()) })
                .put("destino", JSONObject().put("lat", toLat).put("lon", toLon))
                .put("modo", modo).put("superficie", superficie)
            // preferir is left out of the body entirely when it is null.
            if (preferir != null) bodyJson.put("preferir", preferir)
            val bytes = bodyJson.toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bytes) }
            if (conn.responseCode != 200) {
                Log.w(TAG, "moto HTTP ${conn.responseCode}")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return parseRoute(JSONObject(body))
        } finally { conn.disconnect() }
    }

    /**
     * Igual que rutaMoto pero devuelve la ruta recomendada + las alternativas
     * (recomendada primero). onResult en hilo principal (vacía si falla).
     */

    fun rutaMotoAlternativas(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        modo: String = "rapido", superficie: String = "asfalto", preferir: String? = null,
        rumbo: Float? = null,
        onResult: (List<Route>) -> Unit
    ) {
        Thread {
            val rutas = try { fetchRutasMoto(fromLat, fromLon, toLat, toLon, modo, superficie, preferir, rumbo) } catch (e: Exception) {
                Log.e(TAG, "rutaMotoAlternativas falló", e); emptyList()
            }
            ui.post { onResult(rutas) }
        }.start()
    }

    /** POST /moto → recomendada + alternativas. Lista vacía si la respuesta no es 200. */
    private fun fetchRutasMoto(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        modo: String, superficie: String, preferir: String?,
        rumbo: Float? = null
    ): List<Route> {
        val conn = open("$BASE/moto", post = true)
        try {
            val bodyJson = JSONObject()
                .put("origen", JSONObject().put("lat", fromLat).put("lon", fromLon)
                    .apply { if (rumbo != null && rumbo >= 0f) put("rumbo", rumbo.toDouble()) })
                .put("destino", JSONObject().put("lat", toLat).put("lon", toLon))
                .put("modo", modo).put("superficie", superficie)
            if (preferir != null) bodyJson.put("preferir", preferir)
            val bytes = bodyJson.toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bytes) }
            if (conn.responseCode != 200) {
                Log.w(TAG, "moto HTTP ${conn.responseCode}")
                return emptyList()
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(body)
            val out = ArrayList<Route>()
            // The recommended route is read from the root fields. If the root has no geometria it
            // is skipped, but the alternatives are still returned.
            parseRoute(j)?.let { out.add(it) }                       // recomendada (campos de raíz)
            // Accepts either key for the alternatives list.
            val alts = j.optJSONArray("alternativas") ?: j.optJSONArray("alternates")
            if (alts != null) {
                for (i in 0 until alts.length()) {
                    val ao = alts.optJSONObject(i) ?: continue
                    parseRoute(ao)?.let { out.add(it) }              // cada una con su curvas.elegido
                }
            }
            return out
        } finally { conn.disconnect() }
    }

    /**
     * Ruta calculada por el motor local (MotorRutaOffline). Lista vacía si no hay
     * respuesta o falla. onResult en hilo principal.
     */

    fun rutaMotoOffline(
        ctx: Context, fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        superficie: String = "asfalto", onResult: (List<Route>) -> Unit
    ) {
        Thread {
            val rutas: List<Route> = try {
                // La respuesta tiene el formato de /moto → parseRoute; solo se toma la recomendada.
                val txt = MotorRutaOffline.rutaGateway(ctx, fromLat, fromLon, toLat, toLon, superficie)
                // Only the recommended route is taken from the local engine's response. A null
                // response gives an empty list.
                if (txt != null) listOfNotNull(parseRoute(JSONObject(txt))) else emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "rutaMotoOffline fallo", e); emptyList()
            }
            ui.post { onResult(rutas) }
        }.start()
    }

    private fun parseRoute(root: JSONObject): Route? {
        val pts = parseGeometria(root) ?: return null
        val maneuvers = parsePasos(root, pts)
        // Curvas por km del corredor elegido (si viene en la respuesta).
        val elegido = root.optJSONObject("curvas")?.optJSONObject("elegido")
        // NaN marks a missing or non-numeric value, so curvasPorKm stays null unless the backend
        // sends a number.
        val curvas = elegido?.optDouble("curvas_por_km", Double.NaN)?.takeUnless { it.isNaN() }
        return Route(pts, maneuvers, root.optDouble("km", 0.0), root.optInt("minutos", 0), curvas)
    }

    /** Geometría [lon,lat] de la ruta → pares (lat,lon). Compartido por ruta normal y vuelta. */
    private fun parseGeometria(root: JSONObject): List<Pair<Double, Double>>? {
        val geo = root.optJSONArray("geometria") ?: return null
        val pts = ArrayList<Pair<Double, Double>>(geo.length())
        for (i in 0 until geo.length()) {
            val p = geo.getJSONArray(i) // [lon, lat]
            // The backend sends [lon, lat]. The pair is stored as (lat, lon) to match
            // Route.points. A malformed entry throws, and the caller's catch turns that into a
            // null or empty result.
            pts.add(Pair(p.getDouble(1), p.getDouble(0)))
        }
        return pts
    }

    /** Pasos de la respuesta → maniobras con la coordenada de su punto de inicio. */
    private fun parsePasos(root: JSONObject, pts: List<Pair<Double, Double>>): List<Maneuver> {
        val maneuvers = ArrayList<Maneuver>()
        val pasos = root.optJSONArray("pasos")
        if (pasos != null) {
            for (i in 0 until pasos.length()) {
                val s = pasos.getJSONObject(i)
                // Clamps the step's start index to the geometry range. The upper bound is held at
                // 0 or more because an empty geometry would give -1, and coerceIn throws when the
                // maximum is below the minimum. Example: with 5 points, desde 9 becomes 4 and
                // desde -2 becomes 0.
                val desde = s.optInt("desde", 0).coerceIn(0, (pts.size - 1).coerceAtLeast(0))
                // The fallback only matters when the geometry is empty, and then the maneuver gets
                // (0.0, 0.0).
                val pos = pts.getOrElse(desde) { pts.firstOrNull() ?: Pair(0.0, 0.0) }
                maneuvers.add(
                    Maneuver(
                        turnType = valhallaTipoToTurnType(s.optInt("tipo", 0)),
                        distanceM = (s.optDouble("km", 0.0) * 1000).toInt(),
                        street = sinNull(s.optString("calle")).ifBlank { sinNull(s.optString("texto")) },
                        lat = pos.first, lon = pos.second,
                        voz = sinNull(s.optString("voz")).ifBlank { sinNull(s.optString("texto")) }
                    )
                )
            }
        }
        return maneuvers
    }

    /**
     * Ruta de VUELTA por N paradas (POST /vuelta). onResult en hilo principal
     * (null si falla o hay menos de 2 paradas).
     *
     * @param paradas puntos (lat, lon) en orden de lista.
     */

    fun vueltaMoto(
        paradas: List<Pair<Double, Double>>, modo: String = "rapido",
        superficie: String = "asfalto", preferir: String? = null,
        onResult: (VueltaRoute?) -> Unit
    ) {
        Thread {
            val r = try { fetchVuelta(paradas, modo, superficie, preferir) } catch (e: Exception) {
                Log.e(TAG, "vueltaMoto falló", e); null
            }
            ui.post { onResult(r) }
        }.start()
    }

    private fun fetchVuelta(
        paradas: List<Pair<Double, Double>>, modo: String, superficie: String, preferir: String?
    ): VueltaRoute? {
        // Fewer than 2 stops returns null before any connection is opened.
        if (paradas.size < 2) return null
        val conn = open("$BASE/vuelta", post = true)
        try {
            val ps = JSONArray()
            for ((lat, lon) in paradas) ps.put(JSONObject().put("lat", lat).put("lon", lon))
            val bodyJson = JSONObject().put("paradas", ps).put("modo", modo).put("superficie", superficie)
            if (preferir != null) bodyJson.put("preferir", preferir)
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) {
                Log.w(TAG, "vuelta HTTP ${conn.responseCode}")
                return null
            }
            val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val pts = parseGeometria(root) ?: return null
            val maneuvers = parsePasos(root, pts)
            val orden = root.optJSONArray("orden")?.let { a -> List(a.length()) { a.getInt(it) } }
                ?: List(paradas.size) { it }  // sin campo → orden de entrada
            val paradasReal = root.optJSONArray("paradas")?.let { a ->
                List(a.length()) { val p = a.getJSONObject(it); Pair(p.getDouble("lat"), p.getDouble("lon")) }
            } ?: paradas
            return VueltaRoute(pts, maneuvers, root.optDouble("km", 0.0),
                root.optInt("minutos", 0), orden, paradasReal)
        } finally { conn.disconnect() }
    }

    private fun open(url: String, post: Boolean = false): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Connect and read timeouts are 12 s and 20 s. When either expires an exception is
            // thrown, which the public wrappers catch.
            connectTimeout = 12000
            readTimeout = 20000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
            if (post) {
                requestMethod = "POST"
                // doOutput is required before outputStream can be written for the POST body.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }

    // Tipos de paso de Valhalla → tipos de giro de la app (0 si no se reconoce).
    private fun valhallaTipoToTurnType(t: Int): Int = when (t) {
        1, 2, 3, 4, 5, 6, 7, 8 -> TurnType.C
        15 -> TurnType.TL
        12 -> TurnType.TRU
        11 -> TurnType.TSHR
        14 -> TurnType.TSHL
        16, 19, 21, 24 -> TurnType.TSLL
        13 -> TurnType.TU
        9, 18, 20, 23 -> TurnType.TSLR
        10 -> TurnType.TR
        17, 22, 25 -> TurnType.C
        26 -> TurnType.RNDB
        27 -> TurnType.C
        else -> TurnType.UNKNOWN
    }
}
