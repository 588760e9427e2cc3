/*
 * Passes the response on with a Salida built from its "salida" object, or null when that object is
 * missing or not an object.
 */
package info.milaren.moteros.social

internal class DetalleCallback(
    private val cb: (SocialApi.Resp, Salida?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, r.body?.optJSONObject("salida")?.let { Salida.from(it) })
    }
}
