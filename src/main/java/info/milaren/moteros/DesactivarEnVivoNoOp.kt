package info.milaren.moteros

import info.milaren.moteros.social.Privacidad
import info.milaren.moteros.social.SocialApi

/**
 * Discards the response; the returned privacy value is never read.
 */
object DesactivarEnVivoNoOp : Function2<SocialApi.Resp, Privacidad, Unit> {
    override fun invoke(resp: SocialApi.Resp, priv: Privacidad) {}
}
