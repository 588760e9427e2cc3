package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.privacidad]: estado actual de la privacidad. */
internal class PrivacidadCallback(private val cb: (Resp, Privacidad) -> Unit) : (Resp) -> Unit {
    /**
     * cb runs on every response, and Privacidad.from must tolerate a null body.
     */
    override fun invoke(r: Resp) = cb(r, Privacidad.from(r.body))
}
