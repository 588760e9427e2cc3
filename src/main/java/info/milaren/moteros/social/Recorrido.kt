package info.milaren.moteros.social

import org.json.JSONObject

/** Resumen de un recorrido, sin la geometría: fechas, distancia y duración. */
data class Recorrido(
    val id: Int,
    val distanciaKm: Double,
    val duracionSeg: Int,
    val fechaInicio: String?,
    val fechaFin: String?,
    val creadoEn: String,
) {
    companion object {
        fun from(o: JSONObject): Recorrido {
            // Yields text only for a present key that is neither JSON null nor blank.
            fun textoONull(clave: String): String? =
                if (o.has(clave) && !o.isNull(clave)) o.optString(clave, "").ifBlank { null } else null
            // A missing id reads as -1. Unlike the two dates, creadoEn is never null and becomes
            // "" when absent.
            return Recorrido(
                id = o.optInt("id", -1),
                distanciaKm = o.optDouble("distancia_km", 0.0),
                duracionSeg = o.optInt("duracion_seg", 0),
                // Un `JSONObject.NULL` se lee con `optString` como el literal "null"; por
                // eso null, "" y ausente vuelven a null vía textoONull.
                fechaInicio = textoONull("fecha_inicio"),
                fechaFin = textoONull("fecha_fin"),
                creadoEn = o.optString("creado_en", ""),
            )
        }
    }
}
