/*
 * Share duration codes, each mapped to milliseconds and to a display label.
 */
package info.milaren.moteros.social

object CompartirDuracion {
    const val SALIDA = "salida"
    const val H1 = "1h"
    const val H4 = "4h"
    const val H8 = "8h"
    const val HASTA_APAGAR = "hasta_apagar"

    /** 0 para hasta apagar, salida y valores desconocidos. */
    fun millis(d: String): Long = when (d) {
        // 1 * 60 * 60 * 1000 = 3,600,000 ms. H4 gives 14,400,000 and H8 gives 28,800,000.
        H1 -> 1 * 60 * 60 * 1000L
        H4 -> 4 * 60 * 60 * 1000L
        H8 -> 8 * 60 * 60 * 1000L
        else -> 0L
    }

    /**
     * Unknown codes get the same label as SALIDA, which is also the config default.
     */
    fun etiqueta(d: String): String = when (d) {
        H1 -> "1 hora"
        H4 -> "4 horas"
        H8 -> "8 horas"
        SALIDA -> "Esta salida"
        HASTA_APAGAR -> "Hasta que lo apague"
        else -> "Esta salida"
    }
}
