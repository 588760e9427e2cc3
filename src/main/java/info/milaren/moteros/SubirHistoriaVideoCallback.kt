/*
 * Publishes an uploaded video as a story with its duration and size, or ends the upload with an
 * error.
 */
package info.milaren.moteros

import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.VideoPicker

class SubirHistoriaVideoCallback(private val activity: ComunidadActivity, private val video: VideoPicker.Video) : (SocialApi.Resp, String?, Int, Long) -> Unit {
    override fun invoke(r: SocialApi.Resp, url: String?, duracion: Int, bytes: Long) {
        // A server duration of 0 or less falls back to the picked video's duration.
        if (r.ok && url != null) activity.publicarHistoria(url, "video", duracion.takeIf { it > 0 } ?: video.duracionSeg, bytes)
        else { activity.subiendoHistoria = false; activity.estado(SocialApi.mensajeAmable(r)) }
    }
}
