package info.milaren.moteros.social

/**
 * Display codes. PUNTO_DESTINO_ETA is the GRUPO default in CompartirPrefs.
 */
object CompartirMuestra {
    const val PUNTO = "punto"
    const val PUNTO_DESTINO_ETA = "punto_destino_eta"
}
