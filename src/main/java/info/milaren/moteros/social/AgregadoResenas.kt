/*
 * Builds a review summary from an optional JSON object; a null object gives no average and a count
 * of 0.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Calificación promedio y cantidad de reseñas. */
data class AgregadoResenas(
    val promedio: Double?,
    val cantidad: Int,
) {
    companion object {
        fun from(o: JSONObject?) = if (o == null) {
            AgregadoResenas(null, 0)
        } else {
            // isNull is true for a missing key as well as a JSON null, so either gives a null
            // promedio.
            AgregadoResenas(
                promedio = if (o.isNull("promedio")) null else o.optDouble("promedio"),
                cantidad = o.optInt("cantidad", 0),
            )
        }
    }
}
