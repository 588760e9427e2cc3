/*
 * Groups stories under one author, decoding each entry of the historias array through
 * Historia.from.
 */
package info.milaren.moteros.social

import org.json.JSONObject

/** Historias agrupadas por autor. */
data class GrupoHistorias(val autor: AutorHistoria, val historias: List<Historia>) {
    companion object {
        fun from(o: JSONObject): GrupoHistorias {
            val lista = mutableListOf<Historia>()
            val arr = o.optJSONArray("historias")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // group.
                    arr.optJSONObject(i)?.let { lista.add(Historia.from(it)) }
                }
            }
            return GrupoHistorias(AutorHistoria.from(o.optJSONObject("autor")), lista)
        }
    }
}
