/*
 * Builds a participant from a JSON object, falling back to id -1, username "alguien" and an empty
 * join time when keys are missing or blank.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Participante. Espejo de `{usuario_id, username, sumado_en}`. */
data class Participante(
    val usuarioId: Int,
    val username: String,
    val sumadoEn: String,
) {
    companion object {
        fun from(o: JSONObject): Participante = Participante(
            usuarioId = o.optInt("usuario_id", -1),
            username = o.optString("username", "").ifBlank { "alguien" },
            sumadoEn = o.optString("sumado_en", ""),
        )
    }
}
