/*
 * Turns each object in the response's "usuarios" array into a PostAutor and hands the response and
 * that list to the caller.
 */
package info.milaren.moteros.social

import info.milaren.moteros.social.SocialApi.Resp

internal class BuscarUsuariosCallback(
    private val cb: (Resp, List<PostAutor>) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        val out = mutableListOf<PostAutor>()
        r.body?.optJSONArray("usuarios")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // A missing id becomes -1, a blank username becomes "alguien", a blank moto
                // becomes null, and the fourth field is always null.
                out += PostAutor(
                    o.optInt("usuario_id", -1),
                    o.optString("username", "").ifBlank { "alguien" },
                    o.optString("moto", "").ifBlank { null },
                    null,
                )
            }
        }
        cb(r, out)
    }
}
