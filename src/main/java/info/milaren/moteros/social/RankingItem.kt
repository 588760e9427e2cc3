package info.milaren.moteros.social

import org.json.JSONObject

/** Un puesto del ranking: km sumados y cantidad de recorridos del usuario. */
data class RankingItem(
    val puesto: Int,
    val username: String,
    val moto: String?,
    val kmTotal: Double,
    val recorridosCount: Int,
) {
    companion object {
        fun from(o: JSONObject): RankingItem {
            // Returns the text only when the key is present, is not JSON null and is not blank;
            // otherwise null.
            fun textoONull(clave: String): String? =
                if (o.has(clave) && !o.isNull(clave)) o.optString(clave, "").ifBlank { null } else null
            // A blank or absent username shows as "alguien"; missing numbers default to 0.
            return RankingItem(
                puesto = o.optInt("puesto", 0),
                username = o.optString("username", "").ifBlank { "alguien" },
                // Un null JSON se lee con optString como el literal "null"; se lo trata
                // como ausente, igual que "" o en blanco.
                moto = textoONull("moto"),
                kmTotal = o.optDouble("km_total", 0.0),
                recorridosCount = o.optInt("recorridos_count", 0),
            )
        }
    }
}
