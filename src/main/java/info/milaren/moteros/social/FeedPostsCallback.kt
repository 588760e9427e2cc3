/*
 * Parses the "posts" array into Post values, skipping non-object entries, and forwards them with a
 * paging cursor taken from "siguiente_antes_de".
 */
package info.milaren.moteros.social

internal class FeedPostsCallback(
    private val cb: (SocialApi.Resp, List<Post>, Int?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        val lista = mutableListOf<Post>()
        r.body?.optJSONArray("posts")?.let { arr ->
            for (i in 0 until arr.length())
                arr.optJSONObject(i)?.let { lista.add(Post.from(it)) }
        }
        var siguiente: Int? = null
        // The cursor stays null unless the key is present and not null and optInt reads it as
        // positive: 57 passes through, while 0 or a non-numeric value gives null.
        r.body?.let { if (!it.isNull("siguiente_antes_de"))
            it.optInt("siguiente_antes_de").takeIf { v -> v > 0 }?.let { v -> siguiente = v } }
        cb(r, lista, siguiente)
    }
}
