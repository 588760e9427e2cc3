/*
 * Publishes an uploaded photo as a story, or ends the upload with an error.
 */
package info.milaren.moteros

import info.milaren.moteros.social.SocialApi

class SubirHistoriaFotoCallback(private val activity: ComunidadActivity) : (SocialApi.Resp, String?) -> Unit {
    override fun invoke(r: SocialApi.Resp, foto: String?) {
        // A successful reply without a URL also counts as a failure.
        if (r.ok && foto != null) activity.publicarHistoria(foto, "foto", null, null)
        else { activity.subiendoHistoria = false; activity.estado(SocialApi.mensajeAmable(r)) }
    }
}
