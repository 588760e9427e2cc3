package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Datos para compartir una sesión: [ownerToken] identifica a quien generó el link y
 * [viewToken] es el que se entrega para ver la sesión compartida.
 */
data class CompartirSesion(
    val shareId: String,
    val ownerToken: String,
    val viewToken: String,
    val urlWeb: String,
) {
    /**
     * A share is usable only with both shareId and ownerToken; viewToken and urlWeb may be empty.
     */
    val valido: Boolean get() = shareId.isNotBlank() && ownerToken.isNotBlank()

    companion object {
        fun from(o: JSONObject?): CompartirSesion? {
            if (o == null) return null
            // A numeric share_id becomes text, and the isNull check keeps a JSON null from
            // becoming the string "null".
            val shareId = if (!o.isNull("share_id")) (o.opt("share_id")?.toString() ?: "") else ""
            val ownerToken = o.optString("owner_token", "")
            val viewToken = o.optString("view_token", "")
            val urlWeb = o.optString("url_web", "")
            val parsed = CompartirSesion(shareId, ownerToken, viewToken, urlWeb)
            // Callers get null instead of a share that fails valido.
            return if (parsed.valido) parsed else null
        }
    }
}
