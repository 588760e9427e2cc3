/*
 * Parses one media entry of a post. tipo defaults to "foto", so an entry without tipo counts as a
 * photo. Any other value than "foto" or "video" leaves both flags false.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Un archivo de media asociado a un post. */
data class PostMedia(
    val url: String,
    val tipo: String,
    val orden: Int,
    val id: Int = -1,
    val duracionSeg: Int? = null,
    val bytes: Long? = null,
) {
    val esFoto: Boolean get() = tipo == "foto"
    val esVideo: Boolean get() = tipo == "video"

    companion object {
        /**
         * duracionSeg and bytes stay null when absent or JSON null.
         */
        fun from(o: JSONObject): PostMedia = PostMedia(
            url = o.optString("url", ""),
            tipo = o.optString("tipo", "foto"),
            orden = o.optInt("orden", 0),
            id = o.optInt("id", -1),
            duracionSeg = if (o.has("duracion_seg") && !o.isNull("duracion_seg")) o.optInt("duracion_seg") else null,
            bytes = if (o.has("bytes") && !o.isNull("bytes")) o.optLong("bytes") else null,
        )
    }
}
