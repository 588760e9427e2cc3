/*
 * Turns each object in the response's "bloqueos" array into a Bloqueo and hands the response and
 * that list to the caller.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

internal class BloqueosCallback(
    private val cb: (Resp, List<Bloqueo>) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val out = mutableListOf<Bloqueo>()
        r.body?.optJSONArray("bloqueos")?.let { a ->
            for (i in 0 until a.length()) {
                // Non-object entries are skipped, and a missing body or array leaves the list
                // empty.
                val o = a.optJSONObject(i) ?: continue
                out += Bloqueo.from(o)
            }
        }
        cb(r, out)
    }
}
