/*
 * Holds one club member and their bike, built from a JSON object. Missing or blank fields get
 * fallbacks, so username and role are never blank.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Miembro de un club con su moto. */
data class ClubMiembro(
    val usuarioId: Int,
    val username: String,
    val moto: String?,
    val fotoUrl: String?,
    val rol: String,
) {
    /** Línea de la moto, vacía si no hay moto. */
    fun linea(): String = moto?.trim()?.takeIf { it.isNotEmpty() } ?: ""

    companion object {
        /**
         * Returns null when the key is absent, JSON null, or only whitespace, so blank bike and
         * photo values read as absent.
         */
        private fun optionalString(o: JSONObject, key: String): String? =
            if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() } else null

        fun from(o: JSONObject) = ClubMiembro(
            o.optInt("usuario_id", -1),
            o.optString("username", "").ifBlank { "alguien" },
            optionalString(o, "moto"),
            optionalString(o, "foto_url"),
            o.optString("rol", "miembro").ifBlank { "miembro" },
        )
    }
}
