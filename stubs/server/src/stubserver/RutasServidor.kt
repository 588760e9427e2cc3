// Stand-in server (not part of the app): /rutas replaces the routing backend that nav/SendaClient calls:
// /buscar searches the place list (Lugares); /moto and /vuelta answer straight-line routes computed from the
// request's points (no routing engine): geometry, maneuvers, km and minutes at an assumed speed.
package stubserver

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

object RutasServidor {
    private class Pt(val lat: Double, val lon: Double)

    fun registrar(r: Rutas) {
        r.get("/buscar") { p ->
            val lugares = Lugares.buscar(p.q("q") ?: "", p.q("lat")?.toDoubleOrNull(), p.q("lon")?.toDoubleOrNull(), 10)
            ok(obj("resultados" to arr(lugares.map { obj("nombre" to it.nombre, "localidad" to it.localidad, "lat" to it.lat, "lon" to it.lon) })))
        }
        r.post("/moto") { p ->
            val a = pt(p.cuerpo.optJSONObject("origen")); val b = pt(p.cuerpo.optJSONObject("destino"))
            // La recomendada es la recta; las alternativas pasan por un desvío a cada lado del punto medio.
            val trazados = listOf(listOf(a, b)) +
                if (distanciaKm(a.lat, a.lon, b.lat, b.lon) < 0.05) emptyList() else listOf(1, -1).map { listOf(a, desvio(a, b, it), b) }
            val rutas = trazados.map { armar(it, emptyMap(), p.cuerpo) }
            val orden = if (p.cuerpo.optString("preferir") == "curvas") rutas.sortedByDescending { curvas(it) } else rutas
            ok(orden[0].put("alternativas", arr(orden.drop(1))))
        }
        r.post("/vuelta") { p ->
            val ps = p.cuerpo.optJSONArray("paradas") ?: throw Falla(400, "faltan_paradas")
            val paradas = List(ps.length()) { pt(ps.optJSONObject(it)) }
            if (paradas.size < 2) throw Falla(400, "faltan_paradas")
            // Orden sugerido: vecino más cercano desde la primera parada; la vuelta cierra en la primera.
            val orden = mutableListOf(0)
            while (orden.size < paradas.size) {
                val u = paradas[orden.last()]
                orden += paradas.indices.filter { it !in orden }.minByOrNull { distanciaKm(u.lat, u.lon, paradas[it].lat, paradas[it].lon) }!!
            }
            val ruta = armar(orden.map { paradas[it] } + paradas[0], (1 until orden.size).associateWith { orden[it] + 1 }, p.cuerpo)
            ok(ruta.put("orden", arr(orden)).put("paradas", arr(orden.map { obj("lat" to paradas[it].lat, "lon" to paradas[it].lon) })))
        }
    }

    private fun pt(o: JSONObject?): Pt {
        val lat = o?.optDouble("lat", Double.NaN) ?: Double.NaN; val lon = o?.optDouble("lon", Double.NaN) ?: Double.NaN
        if (lat.isNaN() || lon.isNaN()) throw Falla(400, "faltan_puntos")
        return Pt(lat, lon)
    }

    /** Punto medio corrido de costado un 15% del largo (lado 1 = derecha, -1 = izquierda). */
    private fun desvio(a: Pt, b: Pt, lado: Int): Pt {
        val c = cos(Math.toRadians((a.lat + b.lat) / 2))
        val dx = (b.lon - a.lon) * c; val dy = b.lat - a.lat
        return Pt((a.lat + b.lat) / 2 - lado * 0.15 * dx, (a.lon + b.lon) / 2 + lado * 0.15 * dy / c)
    }

    private fun rumbo(a: Pt, b: Pt) = rumboGrados(a.lat, a.lon, b.lat, b.lon)
    private fun km(a: Pt, b: Pt) = distanciaKm(a.lat, a.lon, b.lat, b.lon)
    private fun curvas(r: JSONObject) = r.getJSONObject("curvas").getJSONObject("elegido").getDouble("curvas_por_km")

    /** Tipo de maniobra (códigos de Valhalla) y texto para un cambio de rumbo en grados (+ = derecha). */
    private fun giro(d: Double): Pair<Int, String> {
        val lado = if (d > 0) "derecha" else "izquierda"; val a = abs(d)
        return when {
            a < 10 -> 8 to "Seguí derecho"
            a < 45 -> (if (d > 0) 9 else 16) to "Doblá levemente a la $lado"
            a < 135 -> (if (d > 0) 10 else 15) to "Doblá a la $lado"
            a < 170 -> (if (d > 0) 11 else 14) to "Doblá fuerte a la $lado"
            else -> (if (d > 0) 12 else 13) to "Hacé un giro en U"
        }
    }

    private val RUMBOS = listOf("norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste")

    /** Ruta por tramos rectos: geometría [lon,lat], pasos (salida, un giro por vértice, llegada), km, minutos y
     *  curvas por km; `paradas` = vértice -> número de parada para nombrarla en el paso. */
    private fun armar(pts: List<Pt>, paradas: Map<Int, Int>, pedido: JSONObject): JSONObject {
        val tramos = List(pts.size - 1) { km(pts[it], pts[it + 1]) }
        var giros = 0
        val pasos = arr(pts.indices.map { i ->
            val (tipo, texto) = when (i) {
                0 -> 1 to "Salí hacia el ${RUMBOS[((rumbo(pts[0], pts[1]) + 22.5) / 45).toInt() % 8]}"
                pts.size - 1 -> 4 to "Llegaste a destino"
                else -> giro((rumbo(pts[i], pts[i + 1]) - rumbo(pts[i - 1], pts[i]) + 540) % 360 - 180)
                    .also { if (it.first != 8) giros++ }.let { (t, s) -> t to (paradas[i]?.let { n -> "Parada $n: ${s.replaceFirstChar { it.lowercase() }}" } ?: s) }
            }
            obj("tipo" to tipo, "texto" to texto, "km" to (tramos.getOrNull(i) ?: 0.0), "desde" to i)
        })
        val total = tramos.sum()
        val kmh = when (pedido.optString("superficie")) { "tierra" -> 45.0; "mixto" -> 65.0; else -> 90.0 } *
            (if (pedido.optString("modo", "rapido") == "rapido") 1.0 else 0.85)
        return obj("geometria" to arr(pts.map { arr(listOf(it.lon, it.lat)) }), "pasos" to pasos,
            "km" to (total * 100).roundToInt() / 100.0, "minutos" to (total / kmh * 60).roundToInt(),
            "curvas" to obj("elegido" to obj("curvas_por_km" to if (total > 0) giros / total else 0.0)))
    }
}
