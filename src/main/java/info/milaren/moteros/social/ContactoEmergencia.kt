/*
 * Builds a ContactoEmergencia from a JSON object, falling back to empty strings, or "Contacto" for
 * a blank name, when fields are missing or the object is null.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Contacto de emergencia; [relacion] es opcional y queda en null si viene vacía o ausente.
 */
data class ContactoEmergencia(
    val id: String,
    val nombre: String,
    val telefono: String,
    val relacion: String?,
) {
    companion object {
        fun from(o: JSONObject?): ContactoEmergencia {
            if (o == null) return ContactoEmergencia("", "", "", null)
            // Reading with opt and toString accepts a numeric id, so 7 becomes "7"; an absent or
            // null id gives "".
            val id = if (!o.isNull("id")) (o.opt("id")?.toString() ?: "") else ""
            val nombre = o.optString("nombre", "").ifBlank { "Contacto" }
            val telefono = o.optString("telefono", "")
            val relacion = if (o.has("relacion") && !o.isNull("relacion")) o.optString("relacion", "")
                .takeIf { it.isNotBlank() } else null
            return ContactoEmergencia(id, nombre, telefono, relacion)
        }
    }
}
