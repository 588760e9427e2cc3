/*
 * Holds a business summary built from one JSON object, where every field is read with a fallback,
 * so a missing key gets a default instead of throwing.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Resumen de una empresa. Se decodifica desde JSON con [org.json].
 */
data class EmpresaResumen(
    val id: Int,
    val nombre: String,
    val categoria: String,
    val lat: Double,
    val lon: Double,
    val distanciaM: Int,
    val verificada: Boolean,
    val plan: String, // por defecto 'basico'; 'destacado' marca la empresa como destacada
    val fotoUrl: String?,
    val promoActivaTexto: String?,
    val resenasPromedio: Double?,
    val resenasCantidad: Int,
) {
    /**
     * Case-insensitive, so "Destacado" also counts; any other plan, including the fallback
     * "basico", gives false.
     */
    val destacado: Boolean get() = plan.equals("destacado", ignoreCase = true)

    companion object {
        // A blank name becomes "Negocio", a blank plan becomes "basico", a blank foto_url becomes
        // null and a missing id gives -1.
        fun from(o: JSONObject): EmpresaResumen {
            // When promo_activa is absent, promoActivaTexto is null, as it also is when the
            // promo's texto is blank.
            val promo = o.optJSONObject("promo_activa")
            // A missing or JSON-null resenas_promedio yields null rather than a number.
            return EmpresaResumen(
                id = o.optInt("id", -1),
                nombre = o.optString("nombre", "").ifBlank { "Negocio" },
                categoria = o.optString("categoria", "otro"),
                lat = o.optDouble("lat", 0.0),
                lon = o.optDouble("lon", 0.0),
                distanciaM = o.optInt("distancia_m", 0),
                verificada = o.optBoolean("verificada", false),
                plan = o.optString("plan", "").ifBlank { "basico" },
                fotoUrl = o.optString("foto_url", "").ifBlank { null },
                promoActivaTexto = promo?.optString("texto", "")?.ifBlank { null },
                resenasPromedio = if (!o.isNull("resenas_promedio")) o.optDouble("resenas_promedio") else null,
                resenasCantidad = o.optInt("resenas_cantidad", 0),
            )
        }
    }
}
