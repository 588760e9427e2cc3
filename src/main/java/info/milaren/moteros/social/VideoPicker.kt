package info.milaren.moteros.social

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.ceil

/**
 * Selección y validación de videos.
 *
 * SIN transcodificación: se valida tipo, duración y tamaño y se devuelve el MP4
 * tal cual. La duración se lee con [MediaMetadataRetriever]; el tamaño con el
 * file descriptor del ContentResolver.
 */
object VideoPicker {
    /** Tamaño máximo: 50 MB. */
    const val TOPE_BYTES = 50L * 1024 * 1024
    /** Duración máxima, en segundos. */
    const val TOPE_SEG = 60

    sealed class Resultado {
        data class Ok(val video: Video) : Resultado()
        data class Error(val motivo: String) : Resultado()
    }

    data class Video(
        val datos: ByteArray,
        val mime: String, // "video/mp4"
        val nombre: String,
        val duracionSeg: Int,
    )

    /** Lee y valida un video elegido del picker. */
    fun leer(ctx: Context, uri: Uri): Resultado {
        // Tamaño desde el descriptor (antes de leer todo a RAM).
        val tam = tamanio(ctx, uri)
        /**
         * An unknown size (null) passes here, and the byte count is checked again after reading.
         */
        if (tam != null && tam > TOPE_BYTES) {
            return Resultado.Error("El video es muy pesado (máximo 50 MB).")
        }
        // MIME: tiene que ser MP4.
        val mime = ctx.contentResolver.getType(uri) ?: "video/mp4"
        /**
         * When the resolver reports no type, the file is treated as MP4.
         */
        if (!mime.equals("video/mp4", ignoreCase = true)) {
            return Resultado.Error("Tiene que ser un video .mp4.")
        }
        // Duración con MediaMetadataRetriever.
        val mmr = MediaMetadataRetriever()
        /**
         * A missing duration key or any failure yields 0, which passes the length limit.
         */
        val duracionSeg = try {
            mmr.setDataSource(ctx, uri)
            val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // dur en ms → segundos (redondeo hacia arriba: 15.1 s = 16).
            ceil(dur / 1000.0).toInt()
        } catch (t: Throwable) {
            0
        } finally {
            // A failure in release is ignored so it cannot replace the result.
            try {
                mmr.release()
            } catch (_: Throwable) {
            }
        }
        /**
         * Rounding is up, so 60400 ms becomes 61 s and is rejected.
         */
        if (duracionSeg > TOPE_SEG) {
            return Resultado.Error("El video dura ${duracionSeg}s. El máximo son $TOPE_SEG segundos.")
        }
        // Leer los bytes.
        val datos = try {
            // A null stream and any exception end in the same read error.
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (t: Throwable) {
            null
        } ?: return Resultado.Error("No pude leer ese video. Probá con otro.")
        /**
         * This covers sources whose descriptor size was unknown or differs from the bytes read.
         */
        if (datos.size > TOPE_BYTES) {
            return Resultado.Error("El video es muy pesado (máximo 50 MB).")
        }
        return Resultado.Ok(
            Video(
                datos = datos,
                mime = "video/mp4",
                nombre = "video.mp4",
                duracionSeg = duracionSeg,
            ),
        )
    }

    /** Tamaño del DESCRIPTOR del archivo, o null si no se puede saber. */
    private fun tamanio(ctx: Context, uri: Uri): Long? = try {
        // A negative length means unknown and maps to null.
        ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
            afd.length.takeIf { it >= 0 }
        }
    } catch (t: Throwable) {
        null
    }
}
