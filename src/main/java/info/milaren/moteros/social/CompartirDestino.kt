package info.milaren.moteros.social

/**
 * Destination codes, also appended to preference keys in CompartirPrefs.
 */
object CompartirDestino {
    const val LINK = "link"
    const val GRUPO = "grupo"
}
