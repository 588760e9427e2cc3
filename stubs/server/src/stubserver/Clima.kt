// Stand-in server (not part of the app): /clima replaces the open-meteo forecast API that clima/ClimaManager calls.
// Values come from stubs/server/clima.json (24 hourly values per station; the nearest station to the point is
// used), laid hour by hour from the current hour in the JVM's time zone, which is the one the app reads them in.
package stubserver

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Clima {
    private val estaciones by lazy {
        JSONObject(datos("clima.json")).getJSONArray("estaciones").let { a -> List(a.length()) { a.getJSONObject(it) } }
    }

    fun registrar(r: Rutas) {
        r.get("/") { p ->
            val lat = p.q("latitude")?.toDoubleOrNull(); val lon = p.q("longitude")?.toDoubleOrNull()
            if (lat == null || lon == null) throw Falla(400, "faltan_coordenadas")
            val horas = estaciones.minBy { distanciaKm(lat, lon, it.getDouble("lat"), it.getDouble("lon")) }.getJSONObject("horas")
            fun serie(v: String) = horas.optJSONArray(v) ?: throw Falla(400, "variable_desconocida")
            val cal = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            val n = minOf(horas.getJSONArray("temperature_2m").length(), 24 * (p.q("forecast_days")?.toIntOrNull() ?: 1))
            val res = JSONObject()
            p.q("current")?.let { vs ->
                res.put("current", JSONObject().put("time", fmt.format(cal.time)).put("interval", 900)
                    .also { c -> vs.split(',').forEach { c.put(it, serie(it).get(0)) } })
            }
            p.q("hourly")?.let { vs ->
                res.put("hourly", JSONObject().put("time", arr(List(n) { fmt.format(cal.timeInMillis + it * 3_600_000L) }))
                    .also { h -> vs.split(',').forEach { v -> h.put(v, arr(List(n) { serie(v).get(it) })) } })
            }
            ok(res)
        }
    }
}
