/*
 * Looks up places by free-text query on a Nominatim search endpoint and hands the results to a
 * callback. search runs fetch on a new thread, turns any exception into an empty list and posts
 * the list to the main looper, so the callback runs on the main thread. fetch makes one GET
 * request and keeps only entries whose coordinates parse.
 */
package info.milaren.moteros.nav

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Búsqueda de direcciones/lugares en español vía Nominatim (OpenStreetMap).
 * Sin API key; se envía un User-Agent que identifica la app. La búsqueda corre
 * en un hilo propio y el resultado se entrega en el hilo principal.
 */
object NominatimGeocoder {
    private const val TAG = "Nominatim"
    /**
     * The moteros.nominatim system property can replace the default search URL.
     */
    private val BASE = System.getProperty("moteros.nominatim", "https://nominatim.openstreetmap.org/search")
    private const val USER_AGENT = "MoterosNav/0.2 (info.example.moteros; uso personal)"
    private val ui = Handler(Looper.getMainLooper())

    fun search(query: String, limit: Int = 8, onResult: (List<Place>) -> Unit) {
        Thread {
            // Network and JSON errors both yield an empty list, so a failed search looks the same
            // as one with no matches.
            val places = try { fetch(query, limit) } catch (e: Exception) {
                Log.e(TAG, "búsqueda Nominatim falló", e); emptyList()
            }
            ui.post { onResult(places) }
        }.start()
    }

    private fun fetch(query: String, limit: Int): List<Place> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        // countrycodes=ar acota los resultados a Argentina.
        val url = "$BASE?q=$encoded&format=jsonv2&limit=$limit&countrycodes=ar&addressdetails=1"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept-Language", "es")
        }
        try {
            // Any status other than 200 returns an empty list without reading the body.
            if (conn.responseCode != 200) { Log.w(TAG, "HTTP ${conn.responseCode}"); return emptyList() }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONArray(body)
            val out = mutableListOf<Place>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Entries with a missing or non-numeric lat or lon are skipped. A blank
                // display_name falls back to the coordinates, for example "(-34.6, -58.4)".
                val lat = o.optString("lat").toDoubleOrNull() ?: continue
                val lon = o.optString("lon").toDoubleOrNull() ?: continue
                val name = o.optString("display_name").ifBlank { "($lat, $lon)" }
                out += Place(name = name, lat = lat, lon = lon, source = "Nominatim")
            }
            return out
        } finally {
            // This runs on every exit, including the early non-200 return and parse exceptions.
            conn.disconnect()
        }
    }
}
