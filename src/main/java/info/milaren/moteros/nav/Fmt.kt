package info.milaren.moteros.nav

import java.util.Locale

/**
 * Formato de distancia y tiempo: metros redondeados a la decena bajo 1 km, un decimal con coma
 * ("2,3 km", no "2.3") a partir de 1 km.
 */
object Fmt {

    /** Metros → "180 m", "1,2 km". */
    fun distancia(metros: Double): String {
        // NaN and negative values both render as "0 m".
        if (metros.isNaN() || metros < 0) return "0 m"
        return if (metros < 1000.0) {
            // metros redondeados a la decena más cercana
            val redondeado = (Math.round(metros / 10.0).toInt() * 10).coerceAtLeast(0)
            "$redondeado m"
        } else {
            "${unDecimalComa(metros / 1000.0)} km"
        }
    }

    fun distancia(metros: Int): String = distancia(metros.toDouble())

    /** Kilómetros ya en km → "2,3 km". */
    fun km(km: Double): String = "${unDecimalComa(km)} km"

    /** Minutos → "12 min", "1 h", "1 h 5 min". */
    fun tiempo(minutos: Int): String {
        // Negative minutes show as "0 min"; 65 → "1 h 5 min", 120 → "2 h".
        val m = minutos.coerceAtLeast(0)
        if (m < 60) return "$m min"
        val h = m / 60
        val resto = m % 60
        return if (resto == 0) "$h h" else "$h h $resto min"
    }

    /**
     * Locale.US guarantees a dot to swap for the comma, whatever the device locale.
     */
    private fun unDecimalComa(x: Double): String =
        String.format(Locale.US, "%.1f", x).replace('.', ',')
}
