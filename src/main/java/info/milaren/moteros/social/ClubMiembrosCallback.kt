package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Turns each object in the response's "miembros" array into a ClubMiembro and hands the response
 * and list to the caller.
 */
internal class ClubMiembrosCallback(
    private val cb: (Resp, List<ClubMiembro>) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val out = mutableListOf<ClubMiembro>()
        r.body?.optJSONArray("miembros")?.let { a ->
            for (i in 0 until a.length()) {
                // Non-object entries are skipped; with no body or array the list stays empty.
                val o = a.optJSONObject(i) ?: continue
                out += ClubMiembro.from(o)
            }
        }
        cb(r, out)
    }
}
