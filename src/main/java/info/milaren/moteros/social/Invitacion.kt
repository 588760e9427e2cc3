/*
 * Builds a received outing invitation from JSON, reading the sender from "de" and the outing from
 * "salida", with fallbacks for any missing keys.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Una invitación a una salida que te mandaron. */
data class Invitacion(
    val id: Int,
    val estado: String,
    val creadaEn: String,
    val deUsername: String,
    val salida: InvitacionSalida
) {
    companion object {
        fun from(o: JSONObject): Invitacion {
            // A missing "de" object or a blank username yields "alguien".
            val de = o.optJSONObject("de")
            // Without "salida", the outing gets id -1, title "Salida", an empty date and "publica"
            // visibility.
            val s = o.optJSONObject("salida")
            // fotoUrl stays null when its key is JSON null or blank.
            return Invitacion(
                id = o.optInt("id", -1),
                estado = o.optString("estado", "pendiente"),
                creadaEn = o.optString("creada_en", ""),
                deUsername = de?.optString("username", "").takeUnless { it.isNullOrBlank() } ?: "alguien",
                salida = InvitacionSalida(
                    id = s?.optInt("id", -1) ?: -1,
                    titulo = s?.optString("titulo", "").takeUnless { it.isNullOrBlank() } ?: "Salida",
                    fechaHora = s?.optString("fecha_hora", "") ?: "",
                    fotoUrl = s?.takeIf { !it.isNull("foto_url") }?.optString("foto_url", "")
                        ?.takeIf { it.isNotBlank() },
                    visibilidad = s?.optString("visibilidad", "publica") ?: "publica"
                )
            )
        }
    }
}
