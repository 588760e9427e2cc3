/*
 * Turns one JSON object for a blocked user into a Bloqueo, filling missing or blank fields with
 * fallbacks, and picks the name shown for it.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Usuario bloqueado. */
data class Bloqueo(
    val usuarioId: Int,
    val username: String,
    val nombreMostrar: String?,
    val creadoEn: String,
) {
    /**
     * A null or blank nombreMostrar falls back to username, which from never leaves blank because
     * it substitutes "alguien".
     */
    fun titulo(): String = nombreMostrar?.takeIf { it.isNotBlank() } ?: username

    companion object {
        fun from(o: JSONObject): Bloqueo {
            // Texto del campo, o null si falta, es null o está en blanco.
            fun textoOpcional(key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() } else null

            // A missing usuario_id gives -1 and a missing creado_en an empty string, so those
            // values mark unknown data.
            return Bloqueo(
                usuarioId = o.optInt("usuario_id", -1),
                username = o.optString("username", "").ifBlank { "alguien" },
                nombreMostrar = textoOpcional("nombre_mostrar"),
                creadoEn = o.optString("creado_en", ""),
            )
        }
    }
}
