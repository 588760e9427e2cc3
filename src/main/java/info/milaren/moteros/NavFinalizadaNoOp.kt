/*
 * Callback that receives a response and ignores it.
 */
package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

object NavFinalizadaNoOp : Function1<SocialApi.Resp, Unit> {
    override fun invoke(it: SocialApi.Resp) {}
}
