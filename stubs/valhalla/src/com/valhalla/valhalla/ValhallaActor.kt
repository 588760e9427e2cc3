// Stand-in for the offline routing engine (Valhalla's native library behind com.valhalla.valhalla.ValhallaActor):
// no road graph is searched. route() answers a Valhalla-shaped trip with one straight leg between each pair of
// consecutive request locations (polyline6 shape, start and arrival maneuvers, length in kilometres, time at
// VELOCIDAD_KMH, instructions in English), within the service limits the config file sets for the request's costing.
package com.valhalla.valhalla

import java.io.File
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.geojson.Point
import org.maplibre.geojson.utils.PolylineUtils

class ValhallaActor(private val configPath: String) {

    private companion object {
        const val VELOCIDAD_KMH = 60.0
        val RUMBOS = listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")
    }

    fun route(requestJson: String): String {
        val config = JSONObject(File(configPath).readText())
        val pedido = JSONObject(requestJson)
        val locs = pedido.getJSONArray("locations")
        val puntos = (0 until locs.length()).map { locs.getJSONObject(it).let { l -> Point.fromLngLat(l.getDouble("lon"), l.getDouble("lat")) } }
        require(puntos.size >= 2) { "Insufficient number of locations provided" }
        val limites = config.optJSONObject("service_limits")?.optJSONObject(pedido.optString("costing"))
        val maxLocs = limites?.optInt("max_locations", Int.MAX_VALUE) ?: Int.MAX_VALUE
        require(puntos.size <= maxLocs) { "Exceeded max locations of $maxLocs" }
        val tramos = puntos.zipWithNext()
        val metros = tramos.map { (a, b) -> metros(a, b) }
        require(metros.sum() <= (limites?.optDouble("max_distance", Double.MAX_VALUE) ?: Double.MAX_VALUE)) {
            "Path distance exceeds the max distance limit"
        }
        val legs = JSONArray()
        tramos.forEachIndexed { i, (a, b) ->
            val km = metros[i] / 1000
            // Travel time assumes a fixed 60 km/h on every leg, whereas Valhalla takes it from the
            // costing model's speeds along the roads it uses.
            val seg = metros[i] / (VELOCIDAD_KMH / 3.6)
            val salida = "Drive ${RUMBOS[rumbo8(a, b)]}"
            val llegada = "You have arrived at your destination."
            legs.put(JSONObject()
                .put("shape", PolylineUtils.encode(listOf(a, b), 6))
                .put("summary", resumen(km, seg))
                .put("maneuvers", JSONArray()
                    .put(maniobra(1, "$salida.", "$salida for ${"%.1f".format(Locale.ROOT, km)} kilometers.", km, seg, 0, 1))
                    .put(maniobra(4, llegada, llegada, 0.0, 0.0, 1, 1))))
        }
        val trip = JSONObject()
            .put("legs", legs)
            .put("summary", resumen(metros.sum() / 1000, metros.sum() / (VELOCIDAD_KMH / 3.6)))
            .put("units", "kilometers")
        return JSONObject().put("trip", trip).toString()
    }

    private fun maniobra(tipo: Int, texto: String, voz: String, km: Double, seg: Double, desde: Int, hasta: Int) =
        JSONObject().put("type", tipo).put("instruction", texto).put("verbal_pre_transition_instruction", voz)
            .put("length", redondear(km)).put("time", redondear(seg))
            .put("begin_shape_index", desde).put("end_shape_index", hasta)

    private fun resumen(km: Double, seg: Double) = JSONObject().put("length", redondear(km)).put("time", redondear(seg))

    private fun redondear(v: Double) = (v * 1000).roundToLong() / 1000.0

    /** Great-circle distance in metres. */
    private fun metros(a: Point, b: Point): Double {
        val f1 = Math.toRadians(a.latitude()); val f2 = Math.toRadians(b.latitude())
        val df = f2 - f1; val dl = Math.toRadians(b.longitude() - a.longitude())
        val h = sin(df / 2) * sin(df / 2) + cos(f1) * cos(f2) * sin(dl / 2) * sin(dl / 2)
        return 2 * 6_371_008.8 * asin(sqrt(h))
    }

    /** Initial bearing from a to b as one of 8 compass sectors, 0 = north. */
    private fun rumbo8(a: Point, b: Point): Int {
        val f1 = Math.toRadians(a.latitude()); val f2 = Math.toRadians(b.latitude())
        val dl = Math.toRadians(b.longitude() - a.longitude())
        val grados = Math.toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)))
        return (((grados + 360 + 22.5) % 360) / 45).toInt()
    }
}
