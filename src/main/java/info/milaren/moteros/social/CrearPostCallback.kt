/*
 * Wraps a callback so it receives the response together with a Post parsed from its "post" object,
 * or null when that object is missing.
 */
package info.milaren.moteros.social

internal class CrearPostCallback(
    private val cb: (SocialApi.Resp, Post?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, r.body?.optJSONObject("post")?.let { Post.from(it) })
    }
}
