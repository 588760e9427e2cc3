package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.sosActivar]: la alerta más el flag "ya_activa". */
internal class SosActivarCallback(
    private val cb: (Resp, SosAlerta?, yaActiva: Boolean) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val alerta = SosAlerta.from(r.body?.optJSONObject("alerta"))
        // yaActiva falls back to false when the body is null or lacks "ya_activa".
        cb(r, alerta, r.body?.optBoolean("ya_activa", false) ?: false)
    }
}
