/*
 * Turns each object in the "historias" array into a Historia and forwards the list. A missing
 * array gives an empty list, and non-object entries are dropped.
 */
package info.milaren.moteros.social

internal class MisHistoriasCallback(
    private val cb: (SocialApi.Resp, List<Historia>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        val lista = mutableListOf<Historia>()
        r.body?.optJSONArray("historias")?.let { arr ->
            for (i in 0 until arr.length())
                arr.optJSONObject(i)?.let { lista.add(Historia.from(it)) }
        }
        cb(r, lista)
    }
}
