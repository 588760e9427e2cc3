/*
 * Reports in the status text whether saving the route named nombre succeeded, falling back to
 * "error" when no message is given.
 */
package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

class GuardarRutaRespuesta(
    private val activity: MainActivity,
    private val nombre: String,
) : Function1<SocialApi.Resp, Unit> {
    override fun invoke(r: SocialApi.Resp) {
        activity.txtStatus.text = if (r.ok) "Ruta \"$nombre\" guardada."
        else "No pude guardar la ruta (${r.error ?: "error"})."
    }
}
