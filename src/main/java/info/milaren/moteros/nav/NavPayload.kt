package info.milaren.moteros.nav

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Payload de navegación serializado en 24 bytes.
 *
 * Layout (little-endian, 24 bytes):
 *   byte  0  version (1)
 *   byte  1  flags
 *   byte  2  maneuver (uint8)
 *   byte  3  reservado
 *   bytes 4-5  distToM (uint16, metros a la próxima maniobra)
 *   byte  6  speedKmh (uint8)
 *   byte  7  limitKmh (uint8)
 *   byte  8  bearingByte (uint8; grados normalizados*255/360)
 *   byte  9  progress (uint8, 0-100)
 *   bytes 10-11 etaMin (uint16, minutos hasta destino)
 *   bytes 12-15 distTotalM (uint32, metros totales restantes)
 *   bytes 16-23 street (primeros 8 bytes UTF-8, padding con 0x00)
 */
data class NavPayload(
    var flags: Int = 0,
    var maneuver: Int = 0,
    var distToM: Int = 0, // uint16 on wire
    var speedKmh: Int = 0,
    var limitKmh: Int = 0,
    var bearing: Int = 0, // degrees, converted to 1-byte
    var progress: Int = 0,
    var etaMin: Int = 0, // uint16 on wire
    var distTotalM: Long = 0, // uint32 on wire
    var street: String = ""
) {
    /**
     * Writes exactly SIZE bytes in layout order, so array() returns the full buffer. Adding or
     * resizing a field means updating SIZE and the layout together.
     */
    fun toBytes(): ByteArray {
        val buf = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(VERSION.toByte())
        buf.put(flags.toByte())
        buf.put(maneuver.coerceIn(0, 255).toByte())
        buf.put(0) // byte 3 reservado
        buf.putShort(distToM.coerceIn(0, 65535).toShort())
        buf.put(speedKmh.coerceIn(0, 255).toByte())
        buf.put(limitKmh.coerceIn(0, 255).toByte())
        buf.put(bearingByte())
        buf.put(progress.coerceIn(0, 100).toByte())
        buf.putShort(etaMin.coerceIn(0, 65535).toShort())
        // Values above Int.MAX_VALUE become negative Ints, but the four bytes are still the
        // unsigned value. For example, 3_000_000_000 becomes -1_294_967_296 with the same bits.
        buf.putInt(distTotalM.coerceIn(0L, 4_294_967_295L).toInt())
        // byte 16-23: first 8 bytes of the UTF-8 street name, padded with 0x00
        val streetBytes = street.toByteArray(Charsets.UTF_8)
        // The street is truncated to 8 bytes, so a multi-byte UTF-8 character can be cut at the
        // end.
        for (i in 0 until 8) {
            buf.put(if (i < streetBytes.size) streetBytes[i] else 0)
        }
        return buf.array()
    }

    private fun bearingByte(): Byte {
        // Kotlin's % keeps the sign of the dividend, so -90 % 360 is -90. Adding 360 and taking %
        // again gives 270, which maps to 270*255/360 = 191. The top value is 359 → 254.
        val normalized = ((bearing % 360) + 360) % 360
        return ((normalized * 255) / 360).toByte()
    }

    companion object {
        const val VERSION = 1
        const val SIZE = 24
        const val FLAG_NAVIGATING = 0x01
        const val FLAG_RECALC = 0x02
        const val FLAG_OFFROUTE = 0x04
        const val FLAG_NIGHT = 0x08
    }
}
