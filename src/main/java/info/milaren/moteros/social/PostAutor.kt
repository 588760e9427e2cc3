/*
 * Parses the author object of a post, falling back to id -1 and the name "alguien" when the object
 * or the username is missing. linea() joins the username with the trimmed moto when there is one.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Autor de un post. */
data class PostAutor(
    val usuarioId: Int,
    val username: String,
    val moto: String?,
    val fotoUrl: String?,
) {
    /** Línea para mostrar: "username · moto", o solo el username si no hay moto. */
    fun linea(): String = moto?.trim()?.takeIf { it.isNotEmpty() }?.let { "$username · $it" }
        ?: username

    companion object {
        fun from(o: JSONObject?): PostAutor {
            if (o == null) return PostAutor(-1, "alguien", null, null)
            // Absent keys, JSON null and blank values all become null here.
            fun opt(clave: String): String? =
                if (o.has(clave) && !o.isNull(clave)) o.optString(clave, "").ifBlank { null } else null
            return PostAutor(
                usuarioId = o.optInt("usuario_id", -1),
                username = o.optString("username", "").ifBlank { "alguien" },
                moto = opt("moto"),
                fotoUrl = opt("foto_url"),
            )
        }
    }
}
