package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

class CargarMiIdLogoutDone : (SocialApi.Resp) -> Unit {
    /**
     * The logout result, success or failure, is dropped and never shown.
     */
    override fun invoke(it: SocialApi.Resp) {
        // Se ignora la respuesta del cierre de sesión.
    }
}
