package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Forwards the response with the Empresa parsed from its "empresa" object, or null when that
 * object is absent.
 */
internal class CrearEmpresaCallback(
    private val cb: (Resp, Empresa?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, r.body?.optJSONObject("empresa")?.let { Empresa.from(it) })
    }
}
