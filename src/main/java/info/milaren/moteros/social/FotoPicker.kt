package info.milaren.moteros.social

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Preprocesa una foto elegida del celular antes de subirla:
 *  - la redimensiona (a lo más 1600 px en el lado mayor),
 *  - opcionalmente la recorta cuadrada al centro (para avatares),
 *  - y la comprime a JPEG bajando la calidad hasta que entre en el tope (5 MB).
 *
 * El decodificado se hace con `inSampleSize` para no cargar la foto completa a memoria.
 */
object FotoPicker {

    private const val MAX_LADO = 1600
    private const val TOPE_BYTES = 5 * 1024 * 1024 // 5 MB

    /** Imagen lista para subir: bytes + mime type + nombre de archivo. */
    data class Imagen(val datos: ByteArray, val mime: String, val nombre: String)

    /**
     * Lee la foto de [uri], la achica y la devuelve como JPEG. Si [cuadrada] es true la
     * recorta al centro (ideal para avatares). Devuelve null si no se pudo leer o si no
     * entra en el tope.
     */
    fun leerComprimida(ctx: Context, uri: Uri, cuadrada: Boolean = false): Imagen? = runCatching {
        /**
         * This return leaves leerComprimida itself, since runCatching is inline. Any thrown
         * exception also ends as null.
         */
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null

        // 1) Decodificar solo los bounds para calcular el sample size.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val reducido = BitmapFactory.Options().apply {
            // The bounds-only decode fills outWidth and outHeight. A 4000x3000 photo gets sample 4
            // and decodes near 1000x750.
            inSampleSize = calcSample(opts.outWidth, opts.outHeight)
        }
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, reducido) ?: return null
        if (cuadrada) bmp = recortarCuadrado(bmp)

        // 2) Comprimir a JPEG bajando calidad hasta entrar en el tope.
        var calidad = 85
        var datos = comprimir(bmp, calidad)
        /**
         * Quality steps through 85, 70, 55 and 40, then stops. A result still over five MB returns
         * null.
         */
        while (datos.size > TOPE_BYTES && calidad > 40) {
            calidad -= 15
            datos = comprimir(bmp, calidad)
        }
        if (datos.size > TOPE_BYTES) return null // ni a calidad 40 entra
        Imagen(datos, "image/jpeg", "foto.jpg")
    }.getOrNull()

    private fun recortarCuadrado(b: Bitmap): Bitmap {
        val lado = minOf(b.width, b.height)
        // Square or empty bitmaps come back unchanged. Otherwise the centered square of the
        // shorter side is kept.
        if (lado <= 0 || b.width == b.height) return b
        val x = (b.width - lado) / 2
        val y = (b.height - lado) / 2
        return Bitmap.createBitmap(b, x, y, lado, lado)
    }

    private fun comprimir(bmp: Bitmap, calidad: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, calidad, out)
        return out.toByteArray()
    }

    /** Menor potencia de 2 tal que el lado mayor / sample <= MAX_LADO. */
    private fun calcSample(w: Int, h: Int): Int {
        var sample = 1
        var lado = maxOf(w, h)
        // Halving the side mirrors how inSampleSize divides each dimension.
        while (lado > MAX_LADO) { sample *= 2; lado /= 2 }
        return sample
    }
}
