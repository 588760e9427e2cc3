/*
 * Builds a Post from a JSON object, filling defaults for missing keys and handing nested parsing
 * to PostMedia.from for each media entry and PostAutor.from for the author. likes and meGusta are
 * var, so a parsed Post can be updated in place.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Un post. */
data class Post(
    val id: Int,
    val texto: String?,
    val media: List<PostMedia>,
    val creadoEn: String,
    val autor: PostAutor,
    var likes: Int,
    var meGusta: Boolean,
    val comentarios: Int,
) {
    companion object {
        fun from(o: JSONObject): Post {
            val media = mutableListOf<PostMedia>()
            o.optJSONArray("media")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries of the media array that are not objects are skipped.
                    arr.optJSONObject(i)?.let { media.add(PostMedia.from(it)) }
                }
            }
            // A JSON null and a blank string both become null; the isNull check comes first so a
            // JSON null is not read as text.
            val texto = if (o.isNull("texto")) null
            else o.optString("texto", "").ifBlank { null }
            return Post(
                id = o.optInt("id", -1),
                texto = texto,
                media = media,
                creadoEn = o.optString("creado_en", ""),
                autor = PostAutor.from(o.optJSONObject("autor")),
                likes = o.optInt("likes", 0),
                meGusta = o.optBoolean("me_gusta", false),
                comentarios = o.optInt("comentarios", 0),
            )
        }
    }
}
