/*
 * Maps a business JSON object into an Empresa with its promotions. from first collects Promo
 * entries from whichever array is present, then fills each field, using a default for required
 * fields and null for optional ones.
 */
package info.milaren.moteros.social

import org.json.JSONObject

data class Empresa(
    val id: Int,
    val nombre: String,
    val categoria: String,
    val lat: Double,
    val lon: Double,
    val direccion: String?,
    val descripcion: String?,
    val telefono: String?,
    val whatsapp: String?,
    val horario: String?,
    val fotoUrl: String?,
    val verificada: Boolean,
    val plan: String,
    val promos: List<Promo>,
    val resenasPromedio: Double?,
    val resenasCantidad: Int,
) {
    companion object {
        /**
         * Blank or absent values become null, so "  " and a missing key both give null rather than
         * an empty string.
         */
        private fun optionalString(o: JSONObject, key: String): String? {
            val v = o.optString(key, ""); return if (v.isBlank()) null else v
        }

        fun from(o: JSONObject): Empresa {
            val promos = mutableListOf<Promo>()
            // promos_activas takes precedence; promos is read only when promos_activas is absent
            // or not an array.
            val arr = o.optJSONArray("promos_activas") ?: o.optJSONArray("promos")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped rather than failing the whole
                    // parse.
                    val p = arr.optJSONObject(i) ?: continue
                    promos.add(Promo.from(p))
                }
            }
            return Empresa(
                id = o.optInt("id", -1),
                nombre = o.optString("nombre", "").ifBlank { "Negocio" },
                categoria = o.optString("categoria", "otro"),
                lat = o.optDouble("lat", 0.0),
                lon = o.optDouble("lon", 0.0),
                direccion = optionalString(o, "direccion"),
                descripcion = optionalString(o, "descripcion"),
                telefono = optionalString(o, "telefono"),
                whatsapp = optionalString(o, "whatsapp"),
                horario = optionalString(o, "horario"),
                fotoUrl = optionalString(o, "foto_url"),
                verificada = o.optBoolean("verificada", false),
                plan = o.optString("plan", "").ifBlank { "basico" },
                promos = promos,
                resenasPromedio = if (o.isNull("resenas_promedio")) null else o.optDouble("resenas_promedio"),
                resenasCantidad = o.optInt("resenas_cantidad", 0),
            )
        }
    }
}
