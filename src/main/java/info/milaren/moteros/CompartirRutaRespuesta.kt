/*
 * Writes the result of sharing a route to a ride into the activity's status text, naming the ride
 * on success and showing the literal "error" when a failed response carries no message.
 */
package info.milaren.moteros

import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi

class CompartirRutaRespuesta(
    private val activity: MainActivity,
    private val s: Salida,
) : Function1<SocialApi.Resp, Unit> {
    override fun invoke(rr: SocialApi.Resp) {
        activity.txtStatus.text = if (rr.ok)
            "Ruta compartida a \"${s.titulo}\". Los que se sumen la pueden abrir."
        else "No pude compartir (${rr.error ?: "error"})."
    }
}
