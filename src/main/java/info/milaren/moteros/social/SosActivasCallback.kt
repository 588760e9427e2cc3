/*
 * Builds SosActiva objects from the body's "alertas" array and passes the list on with the
 * response.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.sosActivas]. */
internal class SosActivasCallback(private val cb: (Resp, List<SosActiva>) -> Unit) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val lista = ArrayList<SosActiva>()
        // The list is empty when the body or the array is absent, and entries that are not objects
        // are skipped.
        r.body?.optJSONArray("alertas")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { lista.add(SosActiva.from(it)) }
        }
        cb(r, lista)
    }
}
