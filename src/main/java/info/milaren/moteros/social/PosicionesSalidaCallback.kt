/*
 * Wraps a callback so each response arrives together with PosicionesSalida parsed from its body.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.posicionesSalida]. */
internal class PosicionesSalidaCallback(
    private val cb: (Resp, PosicionesSalida) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) = cb(r, PosicionesSalida.from(r.body))
}
