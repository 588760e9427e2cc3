package info.milaren.moteros.social

import org.json.JSONObject

/** Autor de una historia. */
data class AutorHistoria(
    val usuarioId: Int,
    val username: String,
    val nombreMostrar: String?,
    val numeroSendero: Int,
    val fotoUrl: String?,
) {
    /** Nombre a mostrar en encabezados: el nombre de mostrar o, si no hay, el usuario. */
    fun titulo(): String = nombreMostrar?.takeIf { it.isNotBlank() } ?: username

    companion object {
        fun from(o: JSONObject?): AutorHistoria {
            // A null author still yields a displayable placeholder, id -1 and username "alguien",
            // so callers never handle null.
            if (o == null) return AutorHistoria(-1, "alguien", null, 0, null)

            // Texto del campo, o null si falta, es null o está en blanco.
            fun textoOpcional(key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() } else null

            // Missing numbers fall back to -1 for the id and 0 for the trail number. A blank
            // username becomes "alguien", so titulo() never returns blank text.
            return AutorHistoria(
                usuarioId = o.optInt("usuario_id", -1),
                username = o.optString("username", "").ifBlank { "alguien" },
                nombreMostrar = textoOpcional("nombre_mostrar"),
                numeroSendero = o.optInt("numero_sendero", 0),
                fotoUrl = textoOpcional("foto_url"),
            )
        }
    }
}
