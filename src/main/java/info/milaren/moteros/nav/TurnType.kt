package info.milaren.moteros.nav

/** Códigos de tipo de giro. */
object TurnType {
    /**
     * Has no branch in nombre or flecha, so it gets the fallback text.
     */
    const val UNKNOWN = 0
    const val C = 1     // Continue (seguir derecho)
    const val TL = 2    // Turn left
    const val TSLL = 3  // Slight left
    const val TSHL = 4  // Sharp left
    const val TR = 5    // Turn right
    const val TSLR = 6  // Slight right
    const val TSHR = 7  // Sharp right
    const val KL = 8    // Keep left
    const val KR = 9    // Keep right
    const val TU = 10   // U-turn
    const val TRU = 11  // U-turn (der)
    const val OFFR = 12 // Off-route (fuera de ruta)
    const val RNDB = 13 // Rotonda
    const val RNLB = 14 // Rotonda (izquierda)

    /** Nombre legible del giro. */
    fun nombre(tt: Int): String = when (tt) {
        C -> "seguir derecho"
        TL -> "girar a la izquierda"
        TSLL -> "leve a la izquierda"
        TSHL -> "fuerte a la izquierda"
        TR -> "girar a la derecha"
        TSLR -> "leve a la derecha"
        TSHR -> "fuerte a la derecha"
        KL -> "mantené izquierda"
        KR -> "mantené derecha"
        TU -> "giro en U"
        TRU -> "giro en U (der)"
        OFFR -> "fuera de ruta"
        RNDB -> "rotonda"
        RNLB -> "rotonda (izq)"
        else -> "desconocido ($tt)"
    }

    /** Flecha Unicode del giro para la UI. */
    fun flecha(tt: Int): String = when (tt) {
        C -> "↑"
        TL -> "←"
        TSLL -> "↖"
        TSHL -> "↙"
        TR -> "→"
        TSLR -> "↗"
        TSHR -> "↘"
        // KL and KR reuse the slight-turn arrows. Only nombre tells them apart from TSLL and TSLR.
        KL -> "↖"
        KR -> "↗"
        TU -> "↶"
        TRU -> "↷"
        OFFR -> "✕"
        // Both roundabout codes share one arrow.
        RNDB, RNLB -> "↻"
        else -> "•"
    }
}
