package info.milaren.moteros.social

import org.json.JSONObject

/** Promo con su texto y vigencias opcionales. Las vigencias se mantienen como
 *  strings crudos. */
data class Promo(
    val id: Int,
    val texto: String,
    val vigenciaDesde: String?,
    val vigenciaHasta: String?,
) {
    companion object {
        /**
         * A missing id reads as -1 and a missing texto as empty; absent or blank vigencias become
         * null.
         */
        fun from(o: JSONObject): Promo = Promo(
            id = o.optInt("id", -1),
            texto = o.optString("texto", ""),
            vigenciaDesde = if (o.isNull("vigencia_desde")) null else o.optString("vigencia_desde", "").ifBlank { null },
            vigenciaHasta = if (o.isNull("vigencia_hasta")) null else o.optString("vigencia_hasta", "").ifBlank { null },
        )
    }
}
