package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Privacidad del usuario. Sin datos, ambas opciones quedan en false.
 */
data class Privacidad(
    val compartirGrupo: Boolean,
    val radarVisible: Boolean,
) {
    companion object {
        /**
         * Missing keys default to false like a null object, so each option is off unless sent as
         * true.
         */
        fun from(o: JSONObject?): Privacidad = if (o == null) Privacidad(false, false)
        else Privacidad(
            compartirGrupo = o.optBoolean("compartir_grupo", false),
            radarVisible = o.optBoolean("radar_visible", false),
        )
    }
}
