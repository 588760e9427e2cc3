/*
 * Wraps a callback so each response arrives with Stats built from its body.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.misStats]. */
internal class MisStatsCallback(private val cb: (Resp, Stats) -> Unit) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, Stats.from(r.body))
    }
}
