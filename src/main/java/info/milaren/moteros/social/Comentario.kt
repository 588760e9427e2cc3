/*
 * Builds a comment from JSON. An explicit null texto becomes an empty string rather than the text
 * "null", and the author is parsed from the nested autor object.
 */
package info.milaren.moteros.social

import org.json.JSONObject

data class Comentario(
    val id: Int,
    val texto: String,
    val creadoEn: String,
    val autor: PostAutor,
) {
    companion object {
        fun from(o: JSONObject) = Comentario(
            o.optInt("id", -1),
            if (o.isNull("texto")) "" else o.optString("texto", ""),
            o.optString("creado_en", ""),
            PostAutor.from(o.optJSONObject("autor")),
        )
    }
}
