/*
 * Builds a social ride outing (Salida) from a server JSON object and formats its author line. The
 * companion `from` reads each field with a default, so missing keys do not throw. Optional fields
 * (meeting point, photo, route data) become null when they are absent, JSON null, blank or
 * incomplete. Participant entries are converted one by one through `Participante.from`, and the
 * creator through `Creador.from`.
 */
package info.milaren.moteros.social

import org.json.JSONArray
import org.json.JSONObject

data class Salida(
    val id: Int,
    val titulo: String,
    val descripcion: String,
    val fechaHora: String,
    val puntoLat: Double?,
    val puntoLon: Double?,
    val visibilidad: String,
    val creadaEn: String,
    val creador: Creador,
    val participantes: Int,
    val meSumo: Boolean,
    val fotoUrl: String?,
    /** JSON de las paradas de la ruta (al menos dos), o null. */
    val rutaParadasJson: String?,
    /** Superficie de ruta elegida, si la hay. */
    val rutaSuperficie: String?,
    /** Tipo de ruta que se quiso privilegiar, si lo hay. */
    val rutaPreferir: String?,
    val listaParticipantes: List<Participante>,
) {
    /** Línea de autor: usuario, y moto si la conocemos. */
    fun autorLinea(): String {
        // Trimming means a moto made only of spaces counts as unknown, so the line falls back to
        // the bare username.
        val moto = creador.moto.trim()
        return if (moto.isNotEmpty()) "${creador.username} · $moto" else creador.username
    }

    companion object {
        fun from(o: JSONObject): Salida {
            val pe = o.optJSONObject("punto_encuentro")
            // Lat and lon are kept only as a pair: a missing key reads as NaN, so {"lat": 1.5}
            // alone yields null for both coordinates.
            val plat = pe?.let {
                val la = it.optDouble("lat", Double.NaN)
                val lo = it.optDouble("lon", Double.NaN)
                if (la.isNaN() || lo.isNaN()) null else la
            }
            val plon = pe?.let {
                val la = it.optDouble("lat", Double.NaN)
                val lo = it.optDouble("lon", Double.NaN)
                if (la.isNaN() || lo.isNaN()) null else lo
            }
            val lista = ArrayList<Participante>()
            val arr = o.optJSONArray("lista_participantes")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are skipped, so the list can be
                    // shorter than the array.
                    arr.optJSONObject(i)?.let { lista.add(Participante.from(it)) }
                }
            }
            // An explicit JSON null or a blank string both give a null photo URL.
            val foto = if (o.isNull("foto_url")) null else o.optString("foto_url", "").takeIf { it.isNotBlank() }
            val rpArr = o.optJSONArray("ruta_paradas")
            // Fewer than two stops means no usable route, so null; otherwise the array is stored
            // back as JSON text.
            val rutaJson = if (rpArr != null && rpArr.length() >= 2) rpArr.toString() else null
            val rutaSuperficie = if (o.isNull("ruta_superficie")) null else o.optString("ruta_superficie", "").takeIf { it.isNotBlank() }
            val rutaPreferir = if (o.isNull("ruta_preferir")) null else o.optString("ruta_preferir", "").takeIf { it.isNotBlank() }
            return Salida(
                id = o.optInt("id", -1),
                titulo = o.optString("titulo", "").takeIf { it.isNotBlank() } ?: "Salida",
                descripcion = o.optString("descripcion", "").let { if (o.isNull("descripcion")) "" else it },
                fechaHora = o.optString("fecha_hora", ""),
                puntoLat = plat,
                puntoLon = plon,
                visibilidad = o.optString("visibilidad", "publica"),
                creadaEn = o.optString("creada_en", ""),
                creador = Creador.from(o.optJSONObject("creador")),
                participantes = o.optInt("participantes", 0),
                meSumo = o.optBoolean("me_sumo", false),
                fotoUrl = foto,
                rutaParadasJson = rutaJson,
                rutaSuperficie = rutaSuperficie,
                rutaPreferir = rutaPreferir,
                listaParticipantes = lista,
            )
        }
    }
}
