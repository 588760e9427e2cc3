package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Parses the "clubes" page into Club values and passes them with the paging cursor to the caller.
 */
internal class ClubesCallback(
    private val cb: (Resp, List<Club>, Int?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val lista = mutableListOf<Club>()
        r.body?.optJSONArray("clubes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Objects for which Club.from gives null are left out.
                Club.from(o)?.let { lista.add(it) }
            }
        }
        // A missing, null, zero or negative cursor gives null; for example 57 passes through and 0
        // ends paging.
        val siguiente = r.body?.let { b ->
            if (b.isNull("siguiente_antes_de")) null
            else b.optInt("siguiente_antes_de").takeIf { it > 0 }
        }
        cb(r, lista, siguiente)
    }
}
