/*
 * Collects the objects in the response's "empresas" array as EmpresaResumen values and forwards
 * that list with the response. A missing array gives an empty list, and entries that are not
 * objects are skipped.
 */
package info.milaren.moteros.social

internal class EmpresasCercanasCallback(
    private val cb: (SocialApi.Resp, List<EmpresaResumen>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(resp: SocialApi.Resp) {
        val lista = mutableListOf<EmpresaResumen>()
        resp.body?.optJSONArray("empresas")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { lista.add(EmpresaResumen.from(it)) }
            }
        }
        cb(resp, lista)
    }
}
