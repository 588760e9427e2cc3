/*
 * Handles an SOS poll result. Once polling has stopped it does nothing, and on success it alerts
 * for incoming SOS entries.
 */
package info.milaren.moteros

import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.SosActiva

class SosPollRespuesta(
    private val activity: MainActivity,
) : Function2<SocialApi.Resp, List<SosActiva>, Unit> {
    override fun invoke(r: SocialApi.Resp, alertas: List<SosActiva>) {
        // Responses that arrive after polling has stopped are dropped.
        if (!activity.sosPollCorriendo) return
        if (r.ok) for (a in alertas) {
            // Blank ids and the user's own SOS are skipped.
            if (a.id.isBlank() || a.id == activity.miSosId) continue
            // The alert fires only when add returns true for the id.
            if (activity.sosEntrantesAvisados.add(a.id)) activity.alertarSosEntrante(a)
        }
    }
}
