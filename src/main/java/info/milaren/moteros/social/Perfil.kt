/*
 * Turns a JSON object into a social profile whose fields are null whenever the key is absent, JSON
 * null or blank, and gives an all-null profile for a null object.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Perfil social del usuario. */
data class Perfil(
    val username: String?,
    val motoMarca: String?,
    val motoModelo: String?,
    val estilo: String?,
    val fotoUrl: String?,
    val bio: String?,
) {
    companion object {
        /**
         * Checks has and isNull before reading so a JSON null yields null instead of text; blank
         * strings also become null.
         */
        private fun campo(obj: JSONObject, name: String): String? =
            if (obj.has(name) && !obj.isNull(name)) obj.optString(name, "").takeIf { it.isNotBlank() } else null

        fun from(o: JSONObject?): Perfil {
            if (o == null) return Perfil(null, null, null, null, null, null)
            return Perfil(
                username = campo(o, "username"),
                motoMarca = campo(o, "moto_marca"),
                motoModelo = campo(o, "moto_modelo"),
                estilo = campo(o, "estilo"),
                fotoUrl = campo(o, "foto_url"),
                bio = campo(o, "bio"),
            )
        }
    }
}
