package info.milaren.moteros.social

import java.util.Locale

import org.json.JSONObject

/**
 * Un pedido de auxilio visible dentro del radio. `distanciaM` llega precomputado del API.
 *
 * `relacion` indica por qué la ves (puede faltar). Se muestra el [autorNombre] del autor.
 */
data class SosActiva(
    val id: String,
    val lat: Double,
    val lon: Double,
    val mensaje: String?,
    val haceSeg: Int,
    val distanciaM: Int,
    val autorUsuarioId: Int,
    val autorNombre: String,
    val relacion: String?,
) {
    /** Distancia legible: "a 150 m" o "a 1,2 km". */
    fun distanciaTexto(): String = when {
        // Zero or negative distances show "cerca tuyo" instead of "a 0 m". This includes a missing
        // "distancia_m", because from() defaults it to 0.
        distanciaM <= 0 -> "cerca tuyo"
        // Below 1000 the distance is shown in whole metres. From 1000 up it is shown in km with
        // one decimal and an es-AR decimal comma, e.g. 1234 -> "a 1,2 km".
        distanciaM < 1000 -> "a $distanciaM m"
        else -> "a " + String.format(Locale("es", "AR"), "%.1f km", distanciaM / 1000.0)
    }

    companion object {
        fun from(o: JSONObject): SosActiva {
            // Texto opcional: null si falta, es null o está en blanco.
            fun textoOpcional(key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() } else null

            val autor = o.optJSONObject("autor")
            // -1 means there is no author or no id. Only an id above 0 produces the "Motero #id"
            // label.
            val uid = autor?.optInt("usuario_id", -1) ?: -1
            // Prioridad de etiqueta: nombre a mostrar > usuario > #id > genérico.
            val nombre = autor?.takeUnless { it.isNull("nombre_mostrar") }?.optString("nombre_mostrar", "")?.takeIf { it.isNotBlank() }
                ?: autor?.takeUnless { it.isNull("username") }?.optString("username", "")?.takeIf { it.isNotBlank() }
                ?: if (uid > 0) "Motero #$uid" else "Un motero"
            // Missing coordinates become NaN, not 0. A missing or null id becomes "", and a
            // numeric id becomes its text.
            return SosActiva(
                id = if (o.isNull("id")) "" else o.opt("id")?.toString() ?: "",
                lat = o.optDouble("lat", Double.NaN),
                lon = o.optDouble("lon", Double.NaN),
                mensaje = textoOpcional("mensaje"),
                haceSeg = o.optInt("hace_seg", 0),
                distanciaM = o.optInt("distancia_m", 0),
                autorUsuarioId = uid,
                autorNombre = nombre,
                relacion = textoOpcional("relacion"),
            )
        }
    }
}
