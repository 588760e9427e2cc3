/*
 * Converts the body's "ranking" array into RankingItem objects and hands that list on with the
 * response.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.rankingKm]. */
internal class RankingKmCallback(private val cb: (Resp, List<RankingItem>) -> Unit) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val lista = ArrayList<RankingItem>()
        // A null body or a missing array leaves the list empty, and entries that are not objects
        // are skipped.
        r.body?.optJSONArray("ranking")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { lista.add(RankingItem.from(it)) }
        }
        cb(r, lista)
    }
}
