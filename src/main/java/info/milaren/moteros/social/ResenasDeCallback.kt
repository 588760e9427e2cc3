/*
 * Splits a reviews response into three parts and forwards them with the response: the parsed
 * "resenas" list, the "agregado" summary and the caller's own review.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.resenasDe]. */
internal class ResenasDeCallback(
    private val cb: (Resp, lista: List<Resena>, agregado: AgregadoResenas?, miResena: Resena?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val lista = ArrayList<Resena>()
        // A missing body or array gives an empty list, and entries that are not objects are
        // dropped.
        r.body?.optJSONArray("resenas")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { lista.add(Resena.from(it)) }
        }
        val agregado = AgregadoResenas.from(r.body?.optJSONObject("agregado"))
        // This is null when the body has no "mi_resena" object.
        val mia = r.body?.optJSONObject("mi_resena")?.let { Resena.from(it) }
        cb(r, lista, agregado, mia)
    }
}
