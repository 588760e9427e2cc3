// Stand-in server (not part of the app): /nominatim/search replaces Nominatim's (OpenStreetMap) search, which
// nav/NominatimGeocoder calls; it searches the place list (Lugares) and answers Nominatim's jsonv2 array.
package stubserver

object Nominatim {
    fun registrar(r: Rutas) {
        r.get("/search") { p ->
            val limite = (p.q("limit")?.toIntOrNull() ?: 10).coerceIn(1, 40)
            val paises = p.q("countrycodes")?.lowercase()?.split(',')
            val hallados = if (paises != null && "ar" !in paises) emptyList() else Lugares.buscar(p.q("q") ?: "", null, null, limite)
            val a = arr(hallados.map { l ->
                obj("place_id" to Lugares.todos.indexOf(l) + 1, "lat" to l.lat.toString(), "lon" to l.lon.toString(),
                    "type" to l.tipo, "name" to l.nombre,
                    "display_name" to listOf(l.nombre, l.direccion, l.localidad, l.provincia, "Argentina").distinct().joinToString(", "),
                    "address" to if (p.q("addressdetails") == "1")
                        obj("road" to l.direccion, "city" to l.localidad, "state" to l.provincia, "country" to "Argentina", "country_code" to "ar") else null)
            })
            Respuesta(200, a.toString().toByteArray(), "application/json; charset=utf-8")
        }
    }
}
