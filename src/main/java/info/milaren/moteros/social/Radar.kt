package info.milaren.moteros.social

import org.json.JSONObject

/** Riders vivos cercanos, junto con el centro, el radio y el TTL de la búsqueda. */
data class Radar(
    val centroLat: Double?,
    val centroLon: Double?,
    val radioM: Int,
    val ttlSeg: Int,
    val cercanos: List<RiderVivo>,
) {
    companion object {
        /**
         * A null object gives an empty radar with no centre, radius and TTL of 0, and no riders.
         */
        fun from(o: JSONObject?): Radar {
            if (o == null) return Radar(null, null, 0, 0, emptyList())
            val centro = o.optJSONObject("centro")
            // NaN marks a missing coordinate, and a missing centro object leaves both values null.
            val latLeida = centro?.optDouble("lat", Double.NaN)
            val lonLeida = centro?.optDouble("lon", Double.NaN)
            // El centro solo vale si vienen ambas coordenadas.
            val centroValido = latLeida != null && lonLeida != null &&
                !latLeida.isNaN() && !lonLeida.isNaN()
            val lat = if (centroValido) latLeida else null
            val lon = if (centroValido) lonLeida else null
            return Radar(
                centroLat = lat,
                centroLon = lon,
                radioM = o.optInt("radio_m", 0),
                ttlSeg = o.optInt("ttl_seg", 0),
                cercanos = parsearRiders(o.optJSONArray("cercanos")),
            )
        }
    }
}
