/*
 * Hands the response on together with Club.from applied to its "club" object, which is null when
 * that key is missing.
 */
package info.milaren.moteros.social

internal class EditarClubCallback(
    private val cb: (SocialApi.Resp, Club?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, Club.from(r.body?.optJSONObject("club")))
    }
}
