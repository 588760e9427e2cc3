/*
 * Callback over a response and a privacy value whose body is empty, so both are discarded.
 */
package info.milaren.moteros

import info.milaren.moteros.social.Privacidad
import info.milaren.moteros.social.SocialApi

object ActivarEnVivoNoOp : Function2<SocialApi.Resp, Privacidad, Unit> {
    override fun invoke(r: SocialApi.Resp, priv: Privacidad) {}
}
