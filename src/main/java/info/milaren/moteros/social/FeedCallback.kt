/*
 * Forwards the response with whatever SocialApi.parsearSalidas returns for its "salidas" array,
 * which is null when that key is missing.
 */
package info.milaren.moteros.social

internal class FeedCallback(
    private val cb: (SocialApi.Resp, List<Salida>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, SocialApi.parsearSalidas(r.body?.optJSONArray("salidas")))
    }
}
