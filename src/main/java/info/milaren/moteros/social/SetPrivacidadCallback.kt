package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.setPrivacidad]: el estado de privacidad que devuelve el servidor. */
internal class SetPrivacidadCallback(private val cb: (Resp, Privacidad) -> Unit) : (Resp) -> Unit {
    /**
     * The state is parsed from whatever the server returned, even on error.
     */
    override fun invoke(r: Resp) = cb(r, Privacidad.from(r.body))
}
