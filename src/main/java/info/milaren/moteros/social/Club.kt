/*
 * Parses a club JSON object, including its nested creator, into a Club. The member count,
 * membership flag and role are vars and can be changed on an existing instance. from returns null
 * only when given no object; missing fields get fallbacks instead.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Un club y la relación del usuario actual con él. */
data class Club(
    val id: Int,
    val nombre: String,
    val descripcion: String?,
    val fotoUrl: String?,
    val zona: String?,
    val creadoEn: String,
    val creador: Creador,
    var miembrosCount: Int,
    var soyMiembro: Boolean,
    var miRol: String?,
) {
    /**
     * Computed on each read, so it follows later changes to miRol; null or any role other than
     * exactly "admin" gives false.
     */
    val soyAdmin get() = miRol == "admin"

    companion object {
        fun from(o: JSONObject?): Club? {
            if (o == null) return null

            // Texto del campo, o null si falta, es null o está en blanco.
            fun textoOpcional(key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() } else null

            // A missing id gives -1 and a blank name becomes "Club"; the nested creador object,
            // possibly null, is handed to Creador.from.
            return Club(
                id = o.optInt("id", -1),
                nombre = o.optString("nombre", "").ifBlank { "Club" },
                descripcion = textoOpcional("descripcion"),
                fotoUrl = textoOpcional("foto_url"),
                zona = textoOpcional("zona"),
                creadoEn = o.optString("creado_en", ""),
                creador = Creador.from(o.optJSONObject("creador")),
                miembrosCount = o.optInt("miembros_count", 0),
                soyMiembro = o.optBoolean("soy_miembro", false),
                miRol = textoOpcional("mi_rol"),
            )
        }
    }
}
