package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Turns each object in the response's "contactos" array into a ContactoEmergencia and hands the
 * response and list to the caller.
 */
internal class ContactosEmergenciaCallback(
    private val cb: (Resp, List<ContactoEmergencia>) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val out = mutableListOf<ContactoEmergencia>()
        r.body?.optJSONArray("contactos")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped; no body or array leaves the list empty.
                val o = arr.optJSONObject(i) ?: continue
                out.add(ContactoEmergencia.from(o))
            }
        }
        cb(r, out)
    }
}
