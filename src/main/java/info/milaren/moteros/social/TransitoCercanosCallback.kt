/*
 * Parses the body's "reportes" array into TransitoReporte objects and passes that list along with
 * the response.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.transitoCercanos]. */
internal class TransitoCercanosCallback(
    private val cb: (Resp, List<TransitoReporte>) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val lista = ArrayList<TransitoReporte>()
        // An absent body or array yields an empty list rather than null, and entries that are not
        // objects are skipped.
        r.body?.optJSONArray("reportes")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { lista.add(TransitoReporte.from(it)) }
        }
        cb(r, lista)
    }
}
