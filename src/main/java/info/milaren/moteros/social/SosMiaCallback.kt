package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.sosMia]: la alerta propia, o null si el cuerpo no trae ninguna. */
internal class SosMiaCallback(
    private val cb: (Resp, SosAlerta?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        // A missing or JSON-null "alerta", or a null body, gives null without calling
        // SosAlerta.from.
        val alerta = r.body?.let { if (it.isNull("alerta")) null else SosAlerta.from(it.optJSONObject("alerta")) }
        cb(r, alerta)
    }
}
