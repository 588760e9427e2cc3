/*
 * Passes the response on with an Empresa parsed from its "empresa" object, or null if the edit
 * response has no such object.
 */
package info.milaren.moteros.social

internal class EditarEmpresaCallback(
    private val cb: (SocialApi.Resp, Empresa?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, r.body?.optJSONObject("empresa")?.let { Empresa.from(it) })
    }
}
