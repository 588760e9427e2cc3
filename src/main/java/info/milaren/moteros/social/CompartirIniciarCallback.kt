package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Hands the caller the response and, on success, a CompartirSesion read from the whole body.
 */
internal class CompartirIniciarCallback(
    private val cb: (Resp, CompartirSesion?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        // A failed response never gets a session, even if it has a body.
        val sesion = if (r.ok) CompartirSesion.from(r.body) else null
        cb(r, sesion)
    }
}
