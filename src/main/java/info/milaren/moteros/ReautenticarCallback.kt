package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

class ReautenticarCallback : (SocialApi.Resp) -> Unit {
    /**
     * The response is discarded, so a failure shows no message here.
     */
    override fun invoke(it: SocialApi.Resp) {
        // Se ignora la respuesta.
    }
}
