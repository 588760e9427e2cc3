/*
 * Converts one server JSON object into an immutable `TransitoReporte`, filling every absent field
 * with a default instead of throwing.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Un reporte de tránsito. Se arma desde el JSON
 * `{id, tipo, lat, lon, comentario, hace_seg, distancia_m, confirmaciones,
 * descartes, autor{alias}}`.
 */
data class TransitoReporte(
    val id: String,
    val tipo: String,
    val lat: Double,
    val lon: Double,
    val comentario: String?,
    val haceSeg: Int,
    val distanciaM: Int,
    val confirmaciones: Int,
    val descartes: Int,
    val autorAlias: String?,
) {
    companion object {
        /**
         * Missing numbers become 0 and a missing `tipo` becomes "peligro". A null or absent `id`
         * becomes "", and a numeric `id` is turned into text, so 42 becomes "42". A null or blank
         * `comentario` becomes null.
         */
        fun from(o: JSONObject): TransitoReporte {
            // `autor` is null if the key is missing or is not an object, and then `autorAlias`
            // stays null.
            val autor = o.optJSONObject("autor")
            return TransitoReporte(
                id = if (!o.isNull("id")) o.opt("id")?.toString() ?: "" else "",
                tipo = o.optString("tipo", "peligro"),
                lat = o.optDouble("lat", 0.0),
                lon = o.optDouble("lon", 0.0),
                comentario = if (o.isNull("comentario")) null else o.optString("comentario", "").ifBlank { null },
                haceSeg = o.optInt("hace_seg", 0),
                distanciaM = o.optInt("distancia_m", 0),
                confirmaciones = o.optInt("confirmaciones", 0),
                descartes = o.optInt("descartes", 0),
                autorAlias = autor?.optString("alias", "")?.ifBlank { null },
            )
        }
    }
}
