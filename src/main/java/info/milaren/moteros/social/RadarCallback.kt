/*
 * Passes each response on with a Radar built from its body.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.radar]. */
internal class RadarCallback(private val cb: (Resp, Radar) -> Unit) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        cb(r, Radar.from(r.body))
    }
}
