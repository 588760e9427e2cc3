/*
 * Turns one review's JSON object into a Resena and flattens the nested "autor" object into the
 * author fields. A missing id or empresa_id becomes -1, missing stars become 0, and missing flags
 * become false.
 */
package info.milaren.moteros.social

import org.json.JSONObject

// Una reseña de una empresa; los datos del autor vienen anidados bajo "autor".
data class Resena(
    val id: Int,
    val empresaId: Int,
    val estrellas: Int,
    val texto: String?,
    val creadaEn: String?,
    val actualizadaEn: String?,
    val editada: Boolean,
    val esMia: Boolean,
    val autorId: Int,
    val autorNombre: String?,
    val autorFotoUrl: String?,
    val autorMoto: String?,
) {
    companion object {
        fun from(o: JSONObject): Resena {
            // optJSONObject gives null when "autor" is absent or is not an object. In that case
            // autorId becomes -1 and all three author strings become null.
            val autor = o.optJSONObject("autor")
            // Each optional string maps JSON null, an absent key or blank text to Kotlin null. For
            // example, "texto": "  " yields texto = null, not spaces.
            return Resena(
                id = o.optInt("id", -1),
                empresaId = o.optInt("empresa_id", -1),
                estrellas = o.optInt("estrellas", 0),
                texto = if (o.isNull("texto")) null else o.optString("texto", "").ifBlank { null },
                creadaEn = if (o.isNull("creada_en")) null else o.optString("creada_en", "").ifBlank { null },
                actualizadaEn = if (o.isNull("actualizada_en")) null else o.optString("actualizada_en", "").ifBlank { null },
                editada = o.optBoolean("editada", false),
                esMia = o.optBoolean("es_mia", false),
                autorId = autor?.optInt("usuario_id", -1) ?: -1,
                autorNombre = autor?.takeUnless { it.isNull("nombre_mostrar") }?.optString("nombre_mostrar", "")?.ifBlank { null },
                autorFotoUrl = autor?.takeUnless { it.isNull("foto_url") }?.optString("foto_url", "")?.ifBlank { null },
                autorMoto = autor?.takeUnless { it.isNull("moto") }?.optString("moto", "")?.ifBlank { null },
            )
        }
    }
}
