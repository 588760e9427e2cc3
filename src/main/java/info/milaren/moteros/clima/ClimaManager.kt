package info.milaren.moteros.clima

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Consulta el clima vía open-meteo (sin API key).
 *
 * Da dos cosas:
 *  - **Clima actual** (temperatura + código + viento) para el chip del mapa.
 *  - **Lluvia prevista en la ruta** ("Lluvia en 20 min" / "Vas a agarrar lluvia"),
 *    leyendo el pronóstico horario del destino y del punto medio.
 *
 * Todas las llamadas son asíncronas (hilo de red) y el callback vuelve en el hilo principal.
 */
object ClimaManager {

    private const val TAG = "ClimaManager"
    private val BASE = System.getProperty("moteros.clima", "https://api.open-meteo.com/v1/forecast")
    private const val UA = "MoterosClima/1.0 (info.milaren.moteros)"

    data class Clima(
        val temperaturaC: Int,
        val codigo: Int,
        val vientoKmh: Int,
        val precipitacionMm: Double,
    ) {
        val icono: String get() = iconoDe(codigo)
        /**
         * The Int is compared with a Double threshold, so 35 km/h already counts as strong wind.
         */
        val hayViento: Boolean get() = vientoKmh >= VIENTO_FUERTE_KMH
        /** Texto corto para el chip, ej. "21° ☀  ·  💨 45". */
        val chip: String get() = buildString {
            append("$temperaturaC° $icono")
            if (hayViento) append("  ·  💨 $vientoKmh")
        }
    }

    data class AvisoLluvia(val enMin: Int) {
        /**
         * Up to 5 minutes, including the 0 for a slot already started, reads as rain now. For
         * example, 40 gives "Lluvia en ~40 min".
         */
        val texto: String get() = if (enMin <= 5) "🌧 Vas a agarrar lluvia" else "🌧 Lluvia en ~$enMin min"
    }

    /** Pronóstico de una hora, para el desplegable del chip del clima. */
    data class HoraPron(
        val horaLabel: String,   // "14h"
        val temperaturaC: Int,
        val codigo: Int,
        val probLluviaPct: Int,
    ) {
        val icono: String get() = iconoDe(codigo)
    }

    /** Detalle de hoy: actual + viento/sensación + lluvia probable + próximas horas. */
    data class Detalle(
        val temperaturaC: Int,
        val sensacionC: Int,
        val codigo: Int,
        val vientoKmh: Int,
        val rafagaKmh: Int,
        val probLluviaPct: Int,   // probabilidad de lluvia en la hora actual (0..100)
        val horas: List<HoraPron>,
    ) {
        val icono: String get() = iconoDe(codigo)
        val descripcion: String get() = descripcionDe(codigo)
        val hayViento: Boolean get() = vientoKmh >= VIENTO_FUERTE_KMH
    }

    /**
     * Every public call posts its result through this handler. Each callback runs once on the main
     * thread, with null on any failure.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Clima actual + pronóstico horario de hoy (para la tarjeta tocable del chip). */
    fun detalle(lat: Double, lon: Double, cb: (Detalle?) -> Unit) {
        Thread {
            val d = try {
                val url = "$BASE?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,apparent_temperature,precipitation,weather_code,wind_speed_10m,wind_gusts_10m" +
                    "&hourly=temperature_2m,precipitation_probability,weather_code,wind_speed_10m" +
                    "&forecast_days=1&timezone=auto"
                val root = pedirJson(url)
                val cur = root?.optJSONObject("current")
                // Without a current block the whole detail is null, even if hourly data came back.
                if (root == null || cur == null) null else {
                    val h = root.optJSONObject("hourly")
                    val tiempos = h?.optJSONArray("time")
                    val temps = h?.optJSONArray("temperature_2m")
                    val probs = h?.optJSONArray("precipitation_probability")
                    val codigos = h?.optJSONArray("weather_code")
                    val i0 = indiceHoraActual(tiempos)
                    // Próximas horas desde ahora (hasta 6)
                    val horas = mutableListOf<HoraPron>()
                    if (tiempos != null && i0 >= 0) {
                        val fmtHora = SimpleDateFormat("HH", Locale.US)
                        var i = i0
                        // Starts at the current hour and stops at 6 entries or at the end of the
                        // array. Only one forecast day is requested, so late in the day fewer than
                        // 6 come back.
                        while (i < tiempos.length() && horas.size < 6) {
                            var label = ""
                            try {
                                val t = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(tiempos.optString(i))
                                // If the timestamp doesn't parse, the hour is still added, with an
                                // empty label.
                                label = fmtHora.format(t!!) + "h"
                            } catch (_: Exception) {}
                            horas.add(HoraPron(label,
                                Math.round(temps?.optDouble(i, 0.0) ?: 0.0).toInt(),
                                codigos?.optInt(i, 0) ?: 0,
                                probs?.optInt(i, 0) ?: 0))
                            i++
                        }
                    }
                    // With no current slot found, the probability falls back to 0 and horas stays
                    // empty.
                    val probActual = if (i0 >= 0) (probs?.optInt(i0, 0) ?: 0) else 0
                    // Feels-like falls back to the plain temperature when missing. Math.round
                    // rounds half up, so 21.5 becomes 22.
                    Detalle(
                        temperaturaC = Math.round(cur.optDouble("temperature_2m", 0.0)).toInt(),
                        sensacionC = Math.round(cur.optDouble("apparent_temperature", cur.optDouble("temperature_2m", 0.0))).toInt(),
                        codigo = cur.optInt("weather_code", 0),
                        vientoKmh = Math.round(cur.optDouble("wind_speed_10m", 0.0)).toInt(),
                        rafagaKmh = Math.round(cur.optDouble("wind_gusts_10m", 0.0)).toInt(),
                        probLluviaPct = probActual,
                        horas = horas,
                    )
                }
            } catch (e: Exception) {
                Log.d(TAG, "detalle() falló: ${e.message}"); null
            }
            ui.post { cb(d) }
        }.start()
    }

    /** Índice en el array horario de la hora ACTUAL (la de "ahora", o la siguiente más cercana). */
    private fun indiceHoraActual(tiempos: JSONArray?): Int {
        if (tiempos == null || tiempos.length() == 0) return -1
        // Created per call rather than shared, because SimpleDateFormat isn't thread-safe and each
        // request runs on its own thread.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
        val now = System.currentTimeMillis()
        for (i in 0 until tiempos.length()) {
            val s = tiempos.optString(i) ?: continue
            try {
                val ts = fmt.parse(s)?.time ?: continue
                // An hourly slot stamped ts covers ts to ts+1h, so it still counts until that end
                // passes. At 14:20 the 14:00 slot gives 15:00 >= 14:20 and is returned. The result
                // is -1 if every slot has ended or none parse.
                if (ts + 3_600_000L >= now) return i   // la hora que aún no terminó
            } catch (_: Exception) {}
        }
        return -1
    }

    /** Clima actual del punto. Devuelve null si la API falla. */
    fun actual(lat: Double, lon: Double, cb: (Clima?) -> Unit) {
        Thread {
            val clima = try {
                val url = "$BASE?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,precipitation,weather_code,wind_speed_10m"
                val root = pedirJson(url)
                val cur = root?.optJSONObject("current")
                if (cur == null) null else Clima(
                    temperaturaC = Math.round(cur.optDouble("temperature_2m", 0.0)).toInt(),
                    codigo = cur.optInt("weather_code", 0),
                    vientoKmh = Math.round(cur.optDouble("wind_speed_10m", 0.0)).toInt(),
                    precipitacionMm = cur.optDouble("precipitation", 0.0),
                )
            } catch (e: Exception) {
                Log.d(TAG, "actual() falló: ${e.message}"); null
            }
            ui.post { cb(clima) }
        }.start()
    }

    /**
     * Lluvia prevista en la ruta. Mira el pronóstico horario en el destino y, si se da, en el
     * punto medio, y devuelve la lluvia más cercana dentro de [VENTANA_MIN]. null = no se espera lluvia.
     */
    fun lluviaEnRuta(
        destLat: Double, destLon: Double,
        midLat: Double? = null, midLon: Double? = null,
        cb: (AvisoLluvia?) -> Unit,
    ) {
        Thread {
            val aviso = try {
                val candidatos = mutableListOf<Int>()
                minutosHastaLluvia(destLat, destLon)?.let { candidatos += it }
                if (midLat != null && midLon != null) {
                    minutosHastaLluvia(midLat, midLon)?.let { candidatos += it }
                }
                // Each point is a separate request. A point whose request fails just adds no
                // candidate. With no candidates the callback gets null, the same as no rain
                // expected.
                candidatos.minOrNull()?.let { AvisoLluvia(it) }
            } catch (e: Exception) {
                Log.d(TAG, "lluviaEnRuta() falló: ${e.message}"); null
            }
            ui.post { cb(aviso) }
        }.start()
    }

    /**
     * En un punto, devuelve los minutos hasta el primer tramo con lluvia dentro de la ventana,
     * o null si no se espera lluvia.
     */
    private fun minutosHastaLluvia(lat: Double, lon: Double): Int? {
        val url = "$BASE?latitude=$lat&longitude=$lon" +
            "&hourly=precipitation,weather_code&forecast_days=1&timezone=auto"
        val root = pedirJson(url) ?: return null
        val hourly = root.optJSONObject("hourly") ?: return null
        val tiempos = hourly.optJSONArray("time") ?: return null
        val precs = hourly.optJSONArray("precipitation")
        val codigos = hourly.optJSONArray("weather_code")
        if (tiempos.length() == 0) return null

        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
        val ahora = System.currentTimeMillis()
        for (i in 0 until tiempos.length()) {
            val t = tiempos.optString(i) ?: continue
            val tMillis = try { fmt.parse(t)?.time ?: continue } catch (_: Exception) { continue }
            val enMin = ((tMillis - ahora) / 60_000L).toInt()
            // Keeps slots that began at most 10 minutes ago, up to those starting VENTANA_MIN
            // ahead. At 14:05 the 14:00 slot gives -5 (the division truncates toward zero) and is
            // kept. At 14:20 it gives -20 and is skipped.
            if (enMin < -10 || enMin > VENTANA_MIN) continue
            val prec = precs?.optDouble(i, 0.0) ?: 0.0
            val cod = codigos?.optInt(i, 0) ?: 0
            // Either a measurable amount or a rain-type code is enough. Snow codes never match.
            if (prec >= LLUVIA_MM || esCodigoLluvia(cod)) {
                // Slots come in time order, so the first match is the nearest. A slot already
                // under way reports 0, which AvisoLluvia shows as imminent rain.
                return enMin.coerceAtLeast(0)
            }
        }
        return null
    }

    // ── HTTP ──
    private fun pedirJson(url: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Worst case is about 18 s per request. lluviaEnRuta can make two requests in a
                // row on the same thread.
                connectTimeout = 8_000
                readTimeout = 10_000
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            // A non-2xx status is treated as a failed call: null, with no body read.
            if (code !in 200..299) { conn.disconnect(); return null }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A blank body yields null. Malformed JSON throws, is caught below, and also gives
            // null.
            if (body.isBlank()) null else JSONObject(body)
        } catch (e: Exception) {
            Log.d(TAG, "pedirJson falló: ${e.message}"); null
        } finally {
            // Runs on every path, including after the early disconnect for a non-2xx status.
            conn?.disconnect()
        }
    }

    // ── WMO weather code → ícono / descripción ──
    private fun iconoDe(c: Int): String = when (c) {
        0 -> "☀"                                        // despejado
        1, 2 -> "🌤"                                    // mayormente despejado / parcial
        3 -> "☁"                                        // nublado
        45, 48 -> "🌫"                                  // niebla
        51, 53, 55, 56, 57 -> "🌦"                     // llovizna
        61, 63, 65, 66, 67 -> "🌧"                     // lluvia
        71, 73, 75, 77 -> "🌨"                          // nieve
        80, 81, 82 -> "🌧"                             // chaparrones
        85, 86 -> "🌨"                                  // chaparrones de nieve
        95, 96, 99 -> "⛈"                              // tormenta (96/99 = con granizo)
        else -> "☁"
    }

    private fun descripcionDe(c: Int): String = when (c) {
        0 -> "Despejado"
        1 -> "Mayormente despejado"
        2 -> "Parcialmente nublado"
        3 -> "Nublado"
        45, 48 -> "Niebla"
        51, 53, 55 -> "Llovizna"
        56, 57 -> "Llovizna helada"
        61, 63 -> "Lluvia"
        65 -> "Lluvia"
        66, 67 -> "Lluvia helada"
        71, 73, 75, 77 -> "Nieve"
        80, 81, 82 -> "Chaparrones"
        85, 86 -> "Chaparrones de nieve"
        95 -> "Tormenta"
        96, 99 -> "Tormenta con granizo"
        else -> "—"
    }

    private fun esCodigoLluvia(c: Int): Boolean =
        c in listOf(51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82, 95, 96, 99)

    // ── Umbrales ──
    private const val VENTANA_MIN = 95   // mirar lluvia hasta ~1h35 en el futuro
    private const val LLUVIA_MM = 0.2            // menos de esto no cuenta como lluvia
    private const val VIENTO_FUERTE_KMH = 35.0
}
