/*
 * Forwards the response with a Resena from its "resena" object, or null if absent, plus
 * AgregadoResenas.from applied to the "agregado" object, which may be null.
 */
package info.milaren.moteros.social

internal class GuardarResenaCallback(
    private val cb: (SocialApi.Resp, Resena?, AgregadoResenas?) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        val body = r.body
        cb(r,
            body?.optJSONObject("resena")?.let { Resena.from(it) },
            AgregadoResenas.from(body?.optJSONObject("agregado")))
    }
}
