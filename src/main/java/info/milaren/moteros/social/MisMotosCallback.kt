/*
 * Forwards the response with the result of Moto.lista on its "motos" array, which is null when
 * that key is missing.
 */
package info.milaren.moteros.social

internal class MisMotosCallback(
    private val cb: (SocialApi.Resp, List<Moto>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        cb(r, Moto.lista(r.body?.optJSONArray("motos")))
    }
}
