/*
 * Builds a GrupoHistorias for each object in the response's "grupos" array and forwards that list.
 * A missing array gives an empty list, and non-object entries are skipped.
 */
package info.milaren.moteros.social

internal class HistoriasCallback(
    private val cb: (SocialApi.Resp, List<GrupoHistorias>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        val lista = mutableListOf<GrupoHistorias>()
        r.body?.optJSONArray("grupos")?.let { arr ->
            for (i in 0 until arr.length())
                arr.optJSONObject(i)?.let { lista.add(GrupoHistorias.from(it)) }
        }
        cb(r, lista)
    }
}
