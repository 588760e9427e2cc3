package info.milaren.moteros.social

import org.json.JSONArray
import org.json.JSONObject

/**
 * Una moto del usuario. Los campos vienen planos en cada item del JSON.
 */
data class Moto(
    val id: Int,
    val marca: String?,
    val modelo: String?,
    val anio: Int?,
    val alias: String?,
    val activa: Boolean,
    val etiqueta: String?,
    val fotoUrl: String? = null,
) {
    /** Nombre principal para mostrar: etiqueta si hay, si no alias, si no "Moto". */
    fun titulo(): String = etiqueta?.takeIf { it.isNotBlank() } ?: alias?.takeIf { it.isNotBlank() } ?: "Moto"

    /** Linea secundaria: el alias (si el titulo no era el alias) + el anio. */
    fun subtitulo(): String {
        // Alias is listed only when the title came from etiqueta; otherwise titulo already shows
        // it.
        val partes = mutableListOf<String>()
        if (!alias.isNullOrBlank() && !etiqueta.isNullOrBlank() && etiqueta != alias) partes += alias
        anio?.let { partes += it.toString() }
        // Example: alias "Negra" and anio 2019 give "Negra · 2019"; with neither, an empty string.
        return partes.joinToString(" · ")
    }

    companion object {
        /**
         * Missing, JSON null and blank values all become null, so callers check only for null.
         */
        private fun campo(obj: JSONObject, name: String): String? =
            if (obj.has(name) && !obj.isNull(name)) obj.optString(name, "").takeIf { it.isNotBlank() } else null

        fun from(o: JSONObject?): Moto? {
            if (o == null) return null
            // A missing id becomes -1; an anio of zero or less becomes null.
            return Moto(
                id = o.optInt("id", -1),
                marca = campo(o, "marca"),
                modelo = campo(o, "modelo"),
                anio = if (o.has("anio") && !o.isNull("anio")) o.optInt("anio").takeIf { it > 0 } else null,
                alias = campo(o, "alias"),
                activa = o.optBoolean("activa", false),
                etiqueta = campo(o, "etiqueta"),
                fotoUrl = campo(o, "foto_url"),
            )
        }

        fun lista(arr: JSONArray?): List<Moto> {
            val out = mutableListOf<Moto>()
            if (arr == null) return out
            for (i in 0 until arr.length()) {
                // Items that are not objects are skipped.
                from(arr.optJSONObject(i))?.let { out += it }
            }
            return out
        }
    }
}
