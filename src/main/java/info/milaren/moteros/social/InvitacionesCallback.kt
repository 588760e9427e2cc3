/*
 * Converts each object in the "invitaciones" array into an Invitacion and forwards the list with
 * the response. A missing array yields an empty list, and non-object entries are skipped.
 */
package info.milaren.moteros.social

internal class InvitacionesCallback(
    private val cb: (SocialApi.Resp, List<Invitacion>) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        val lista = mutableListOf<Invitacion>()
        r.body?.optJSONArray("invitaciones")?.let { arr ->
            for (i in 0 until arr.length())
                arr.optJSONObject(i)?.let { lista.add(Invitacion.from(it)) }
        }
        cb(r, lista)
    }
}
