/*
 * Builds the user's ride statistics from a backend JSON object, using zero defaults for missing
 * fields and an empty list when "ultimos" is absent.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Estadísticas de recorridos del usuario.
 */
data class Stats(
    val kmTotal: Double,
    val recorridosCount: Int,
    val duracionTotalSeg: Int,
    val recorridoMasLargoKm: Double,
    val ultimos: List<Recorrido>,
) {
    companion object {
        fun from(o: JSONObject?): Stats {
            // A null object yields all-zero stats rather than null, so callers never need a null
            // check.
            if (o == null) return Stats(0.0, 0, 0, 0.0, emptyList())
            val ultimos = ArrayList<Recorrido>()
            val arr = o.optJSONArray("ultimos")
            if (arr != null) {
                for (k in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    arr.optJSONObject(k)?.let { ultimos.add(Recorrido.from(it)) }
                }
            }
            return Stats(
                kmTotal = o.optDouble("km_total", 0.0),
                recorridosCount = o.optInt("recorridos_count", 0),
                duracionTotalSeg = o.optInt("duracion_total_seg", 0),
                recorridoMasLargoKm = o.optDouble("recorrido_mas_largo_km", 0.0),
                ultimos = ultimos,
            )
        }
    }
}
