/*
 * Parses a creator JSON object into Creador, using -1 for a missing usuario_id and "alguien" for a
 * blank username or a null object.
 */
package info.milaren.moteros.social

import org.json.JSONObject

data class Creador(val usuarioId: Int, val username: String, val moto: String) {
    companion object {
        fun from(o: JSONObject?): Creador {
            if (o == null) return Creador(-1, "alguien", "")
            val user = o.optString("username", "").ifBlank { "alguien" }
            return Creador(o.optInt("usuario_id", -1), user, o.optString("moto", ""))
        }
    }
}
