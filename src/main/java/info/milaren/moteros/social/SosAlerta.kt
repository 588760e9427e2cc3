package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Una alerta SOS tal como la devuelve el backend.
 */
data class SosAlerta(
    val id: String,
    val lat: Double,
    val lon: Double,
    val mensaje: String?,
    val estado: String?,
    val creadaEn: String?,
) {
    companion object {
        /**
         * A null object returns null rather than throwing, so callers must handle a missing alert.
         */
        fun from(o: JSONObject?): SosAlerta? {
            if (o == null) return null

            // Texto opcional: null si falta, es null o está en blanco.
            fun textoOpcional(key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() } else null

            // Missing coordinates become NaN, not 0. A missing or null id becomes "".
            return SosAlerta(
                id = if (o.isNull("id")) "" else o.opt("id")?.toString() ?: "",
                lat = o.optDouble("lat", Double.NaN),
                lon = o.optDouble("lon", Double.NaN),
                mensaje = textoOpcional("mensaje"),
                estado = textoOpcional("estado"),
                creadaEn = textoOpcional("creada_en"),
            )
        }
    }
}
