/*
 * Reads the "empresa" object of a detail response into an Empresa, giving null when it is missing,
 * and forwards both to the callback.
 */
package info.milaren.moteros.social

internal class EmpresaDetalleCallback(
    private val cb: (SocialApi.Resp, Empresa?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, r.body?.optJSONObject("empresa")?.let { Empresa.from(it) })
    }
}
