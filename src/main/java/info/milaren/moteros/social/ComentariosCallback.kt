package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

/**
 * Parses the "comentarios" page into Comentario values and passes them with the paging cursor to
 * the caller.
 */
internal class ComentariosCallback(
    private val cb: (Resp, List<Comentario>, Int?) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val lista = mutableListOf<Comentario>()
        r.body?.optJSONArray("comentarios")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so the list can be shorter than the array.
                val o = arr.optJSONObject(i) ?: continue
                lista.add(Comentario.from(o))
            }
        }
        // A missing, null or non-positive "siguiente_antes_de" gives null; for example 120 stays
        // 120, 0 becomes null.
        val siguiente = r.body?.let { b ->
            if (b.isNull("siguiente_antes_de")) null
            else b.optInt("siguiente_antes_de").takeIf { it > 0 }
        }
        cb(r, lista, siguiente)
    }
}
