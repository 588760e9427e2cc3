/*
 * Holds the user's sharing options, with defaults for each, and turns them into a JSON request
 * body.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Config con valores seguros por defecto. */
data class CompartirConfig(
    val destino: String = CompartirDestino.LINK,
    val duracion: String = CompartirDuracion.SALIDA,
    val precision: String = CompartirPrecision.EXACTA,
    val muestra: String = CompartirMuestra.PUNTO,
    val ofuscarCasa: Boolean = true,
    val avisoLlegada: Boolean = true,
    val autoStopInactividad: Boolean = true,
    val salidaId: Int? = null,
) {
    /**
     * salida_id is written only when salidaId is set. autoStopInactividad is not put in the body
     * and is only persisted by CompartirPrefs.
     */
    fun body(): JSONObject = JSONObject().apply {
        put("destino", destino)
        salidaId?.let { put("salida_id", it) }
        put("duracion", duracion)
        put("precision", precision)
        put("muestra", muestra)
        put("ofuscar_casa", ofuscarCasa)
        put("aviso_llegada", avisoLlegada)
    }
}
