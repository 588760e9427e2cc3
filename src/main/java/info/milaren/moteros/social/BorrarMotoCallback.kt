/*
 * Forwards the raw response together with the motos list parsed from its "motos" array.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

internal class BorrarMotoCallback(
    private val cb: (Resp, List<Moto>) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, Moto.lista(r.body?.optJSONArray("motos")))
    }
}
