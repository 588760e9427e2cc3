/*
 * Handles the reply to joining or leaving the outing at index pos, replacing that entry or showing
 * an error.
 */
package info.milaren.moteros

import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi

class AlternarSumarmeCallback(private val pos: Int, private val activity: ComunidadActivity) : (SocialApi.Resp) -> Unit {
    override fun invoke(r: SocialApi.Resp) {
        if (r.ok) {
            // Servidor confirmó: aplicamos su estado autoritativo a esa salida.
            val s = r.body?.optJSONObject("salida")?.let { Salida.from(it) }
            // Without a parsable outing, or with pos past the list end, the feed is reloaded
            // instead.
            if (s != null && pos < activity.salidas.size) {
                activity.salidas[pos] = s
                activity.salidasAdapter.notifyDataSetChanged()
            } else activity.cargarFeedSalidas()
        } else {
            activity.estado(SocialApi.mensajeAmable(r))
        }
    }
}
