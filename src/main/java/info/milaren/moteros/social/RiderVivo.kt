package info.milaren.moteros.social

import org.json.JSONObject
import java.util.Locale

/**
 * Un motero cercano con ubicación compartida.
 *
 * La distancia y el rumbo vienen ya calculados en los datos recibidos.
 */
data class RiderVivo(
    val usuarioId: Int,
    val username: String,
    val moto: String,
    val lat: Double,
    val lon: Double,
    val rumbo: Int,
    val velocidad: Int,
    val haceSeg: Int,
    val distanciaM: Int,
    val bearingDeg: Int,
    /** Si el rider está en SOS. */
    val enSos: Boolean = false,
) {
    /** Distancia ya formateada: "420 m" o "1,2 km". */
    fun distanciaTexto(): String =
        if (distanciaM < 1000) "$distanciaM m"
        else String.format(Locale("es", "AR"), "%.1f km", distanciaM / 1000.0)

    /** Flecha con el rumbo: 0°=norte. 8 sectores de 45°. */
    fun flecha(): String {
        val flechas = arrayOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")
        // Kotlin % keeps the sign of the dividend, so negatives are shifted up: -90 gives 270.
        val b = ((bearingDeg % 360) + 360) % 360
        // Adding 22 centres each sector on its arrow: 0..22 and 338..359 map to north, 23 to ↗.
        // The % 8 folds 360/45 = 8 back to 0.
        return flechas[((b + 22) / 45) % 8]
    }

    /** Una línea para la lista: "usuario · moto · 420 m ↑". */
    fun lineaLista(): String {
        val motoTxt = moto.trim().let { if (it.isEmpty()) username else "$username · $it" }
        return "$motoTxt · ${distanciaTexto()} ${flecha()}"
    }

    companion object {
        /**
         * A JSON null "moto" becomes empty rather than "null", so lineaLista leaves it out.
         * Missing lat or lon become NaN for validas to filter.
         */
        fun from(o: JSONObject) = RiderVivo(
            usuarioId = o.optInt("usuario_id", -1),
            username = o.optString("username", "").ifBlank { "alguien" },
            moto = if (o.isNull("moto")) "" else o.optString("moto", ""),
            lat = o.optDouble("lat", Double.NaN),
            lon = o.optDouble("lon", Double.NaN),
            rumbo = o.optInt("rumbo", 0),
            velocidad = o.optInt("velocidad", 0),
            haceSeg = o.optInt("hace_seg", 0),
            distanciaM = o.optInt("distancia_m", 0),
            bearingDeg = o.optInt("bearing_deg", 0),
            enSos = o.optBoolean("en_sos", false),
        )

        /** Coordenadas inválidas no se mapean ni se listan. */
        fun validas(r: RiderVivo) = !r.lat.isNaN() && !r.lon.isNaN()
    }
}
