package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Forwards the response with the invite URL from its body, if any.
 */
internal class CrearInviteCallback(
    private val cb: (Resp, String?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        // A missing invite object or an empty or blank url gives null.
        val url = r.body?.optJSONObject("invite")?.optString("url")?.ifBlank { null }
        cb(r, url)
    }
}
