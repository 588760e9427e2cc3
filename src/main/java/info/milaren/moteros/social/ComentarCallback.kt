package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Forwards the response with the Comentario parsed from its "comentario" object, or null if
 * absent.
 */
internal class ComentarCallback(
    private val cb: (Resp, Comentario?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, r.body?.optJSONObject("comentario")?.let { Comentario.from(it) })
    }
}
