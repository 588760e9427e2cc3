/*
 * Hands the response on together with Moto.from applied to its "moto" object, which is null when
 * that key is missing.
 */
package info.milaren.moteros.social

internal class EditarMotoCallback(
    private val cb: (SocialApi.Resp, Moto?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, Moto.from(r.body?.optJSONObject("moto")))
    }
}
