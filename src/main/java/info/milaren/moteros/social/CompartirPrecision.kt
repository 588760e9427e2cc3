package info.milaren.moteros.social

/**
 * Precision codes. EXACTA is the default in both CompartirConfig and CompartirPrefs.
 */
object CompartirPrecision {
    const val EXACTA = "exacta"
    const val APROXIMADA = "aproximada"
}
