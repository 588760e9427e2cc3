/*
 * Two-argument callback that ignores both the response and the privacy value it receives.
 */
package info.milaren.moteros

import info.milaren.moteros.social.Privacidad
import info.milaren.moteros.social.SocialApi

object ActivarEnVivoConNoOp : Function2<SocialApi.Resp, Privacidad, Unit> {
    override fun invoke(rr: SocialApi.Resp, priv: Privacidad) { }
}
