/*
 * Forwards the raw response with a Moto built from its "moto" object, which may be null.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

internal class AgregarMotoCallback(
    private val cb: (Resp, Moto?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, Moto.from(r.body?.optJSONObject("moto")))
    }
}
