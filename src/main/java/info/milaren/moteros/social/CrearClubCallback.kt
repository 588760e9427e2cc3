package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Forwards the raw response with a Club built from its "club" object, which may be null.
 */
internal class CrearClubCallback(
    private val cb: (Resp, Club?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, Club.from(r.body?.optJSONObject("club")))
    }
}
