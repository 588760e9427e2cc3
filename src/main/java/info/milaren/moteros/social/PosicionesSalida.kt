package info.milaren.moteros.social

import org.json.JSONObject

/**
 * Posiciones de los riders de una salida. Si no llega el objeto, queda una salida vacía
 * con id -1.
 */
data class PosicionesSalida(
    val salidaId: Int,
    val tengoPosicion: Boolean,
    val ttlSeg: Int,
    val riders: List<RiderVivo>,
) {
    companion object {
        fun from(o: JSONObject?): PosicionesSalida {
            // A null object and a missing salida_id both give id -1, so -1 alone does not show
            // whether the object arrived.
            if (o == null) return PosicionesSalida(-1, false, 0, emptyList())
            return PosicionesSalida(
                salidaId = o.optInt("salida_id", -1),
                tengoPosicion = o.optBoolean("tengo_posicion", false),
                ttlSeg = o.optInt("ttl_seg", 0),
                riders = parsearRiders(o.optJSONArray("posiciones")),
            )
        }
    }
}
