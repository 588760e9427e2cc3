/*
 * Parses a story (photo or video) from a JSON object, using default values for missing keys, and
 * derives whether it is a video or already expired.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Una historia (foto o video). */
data class Historia(
    val id: Int, val url: String, val tipo: String, val texto: String?,
    val duracionSeg: Int?, val creadoEn: String, val expiraMs: Long
) {
    val esVideo: Boolean get() = tipo == "video"
    /**
     * True only when expiraMs lies between 1 and now, so the default 0 for a missing "expira_ms"
     * never counts as expired.
     */
    val vencida: Boolean get() = expiraMs in 1..System.currentTimeMillis()

    companion object {
        // Gives null for a missing key, a JSON null or a blank string.
        private fun optNoVacio(o: JSONObject, k: String): String? =
            if (o.has(k) && !o.isNull(k)) o.optString(k, "").ifBlank { null } else null

        fun from(o: JSONObject) = Historia(
            id = o.optInt("id", -1),
            url = o.optString("url", ""),
            tipo = o.optString("tipo", "foto"),
            texto = optNoVacio(o, "texto"),
            duracionSeg = if (o.has("duracion_seg") && !o.isNull("duracion_seg")) o.optInt("duracion_seg") else null,
            creadoEn = o.optString("creado_en", ""),
            expiraMs = o.optLong("expira_ms", 0L)
        )
    }
}
