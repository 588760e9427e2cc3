package info.milaren.moteros.social

import org.json.JSONObject

/** Usuario leído de un JSON (`id`, `email`). */
data class Usuario(
    val id: Int,
    val email: String,
) {
    companion object {
        /**
         * A null object gives null. A missing id becomes -1 and a missing email an empty string.
         */
        fun from(o: JSONObject?): Usuario? =
            o?.let { Usuario(it.optInt("id", -1), it.optString("email")) }
    }
}
