/*
 * Parses each object in the "empresas" array into an Empresa, skipping non-object entries, and
 * forwards the list. An absent array gives an empty list.
 */
package info.milaren.moteros.social

internal class MisEmpresasCallback(
    private val cb: (SocialApi.Resp, List<Empresa>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        val lista = mutableListOf<Empresa>()
        r.body?.optJSONArray("empresas")?.let { arr ->
            for (i in 0 until arr.length())
                arr.optJSONObject(i)?.let { lista.add(Empresa.from(it)) }
        }
        cb(r, lista)
    }
}
