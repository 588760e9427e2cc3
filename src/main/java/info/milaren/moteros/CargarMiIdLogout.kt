package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

class CargarMiIdLogout(private val activity: ComunidadActivity) : () -> Unit {
    override fun invoke() {
        // Cerrar sesión también termina la actividad.
        SocialApi.logout(activity, CargarMiIdLogoutDone())
        // finish() runs right after logout starts, without waiting for the reply.
        activity.finish()
    }
}
