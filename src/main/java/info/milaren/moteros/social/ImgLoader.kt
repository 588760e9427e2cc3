package info.milaren.moteros.social

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Carga de imagenes asincrona con cache en memoria.
 *
 * Hay (a) cache LRU acotada al 1/8 del heap de la app, (b) tamaño
 * maximo decodificado para no explotar memoria con fotos de camara, y (c) la
 * carga queda anclada al tag del ImageView para que el reciclado del
 * RecyclerView no pinte una foto vieja en una card nueva.
 */
object ImgLoader {

    private const val UA = "MoterosSocial/1.0 (info.milaren.moteros)"
    private const val MAX_LADO = 1600  // lado mayor tras el downsample

    private val ui = Handler(Looper.getMainLooper())

    /**
     * Units are KiB. A 256 MiB heap gives 262144 / 8 = 32768 KiB. There is a floor of 4096 KiB.
     */
    private val cache = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024).toInt() / 8).coerceAtLeast(4 * 1024)
    ) {
        // Sizes are in KiB to match the max size above.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /**
     * Carga [url] en [img] (null/vacio → queda solo el placeholder). Muestra [placeholder]
     * mientras descarga; respeta el reciclado (si la url cambio para ese
     * ImageView mientras bajaba, descarta el resultado).
     */
    fun cargar(url: String?, img: ImageView, placeholder: Int) {
        if (placeholder != 0) img.setImageResource(placeholder)
        // Clearing the tag makes any in-flight download for this view discard its result.
        if (url.isNullOrBlank()) { img.tag = null; return }
        img.tag = url
        val hit = cache.get(url)
        if (hit != null) {
            // Hay imagen real: sacamos el tinte/padding que el placeholder le
            // pueda haber aplicado.
            img.imageTintList = null
            img.setPadding(0, 0, 0, 0)
            img.setImageBitmap(hit); return
        }
        Thread {
            val bmp = descargar(url)
            if (bmp != null) {
                cache.put(url, bmp)
                ui.post {
                    // The tag may have changed while downloading if the view was recycled. Only
                    // paint if it still wants this url.
                    if (img.tag == url) {
                        img.imageTintList = null
                        img.setPadding(0, 0, 0, 0)
                        img.setImageBitmap(bmp)
                    }
                }
            }
        }.start()
    }

    /**
     * Any network or decoding failure yields null. Nothing gets cached, and the placeholder stays.
     */
    private fun descargar(url: String): Bitmap? = try {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 10_000
        con.readTimeout = 20_000
        con.setRequestProperty("User-Agent", UA)
        val bytes = try {
            con.inputStream.use { it.readBytes() }
        } finally {
            con.disconnect()
        }
        // Downsample al decodificar: el bitmap final rara vez supera ~1600px.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This call only fills outWidth/outHeight. If they are unknown (-1), calcSample returns 1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = calcSample(bounds.outWidth, bounds.outHeight)
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    } catch (e: Throwable) { null }

    private fun calcSample(w: Int, h: Int): Int {
        var sample = 1
        var lado = maxOf(w, h)
        // The factor is a power of two. For a 4000px side: 4000 → 2000 → 1000, so sample = 4.
        while (lado > MAX_LADO) { sample *= 2; lado /= 2 }
        return sample
    }
}
