/*
 * Manages offline PMTiles map packs for Argentina: a catalog of regional bounding boxes plus one
 * whole-country pack, stored under filesDir/mapas/packs. Downloads run on worker threads into a
 * .part file and resume with HTTP Range requests. A pack counts as installed only when it is
 * renamed to its final name, which needs its exact byte count. When there is no validated network,
 * a style JSON is built from a bundled template, with one vector source per downloaded file.
 * prepararRecursos must copy the template, glyphs and sprites out of assets first. The shared
 * volatile cancelar flag links every Pausar button to the download loop and to the sequence loops.
 */
package info.milaren.moteros.mapa

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import info.milaren.moteros.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mapas offline de TODA la Argentina por regiones (paquetes PMTiles).
 */
object MapaOffline {

    private const val TAG = "MapaOffline"
    /**
     * Taken from the system property "moteros.tiles" when it is set, otherwise the built-in
     * default; Pack.url appends each pack's file name to it.
     */
    private val BASE = System.getProperty("moteros.tiles", "https://tiles.example/mapas")

    // "Argentina completa" (el .pmtiles de todo el país, ~2.4 GB).
    val COMPLETA = Pack("argentina", "Argentina completa (todo el país)", "argentina.pmtiles",
        -74.00, -56.00, -53.00, -21.00, 2_391_111_950L, esCompleta = true)

    /** Las 8 regiones del país. */
    val REGIONES = listOf(
        Pack("amba", "AMBA / CABA", "region-amba.pmtiles", -59.65, -35.55, -57.65, -33.85, 69_951_858L),
        Pack("buenos-aires", "Buenos Aires (resto)", "region-buenos-aires.pmtiles", -63.75, -41.45, -56.25, -32.85, 303_486_392L),
        Pack("centro", "Centro (Córdoba, Santa Fe, E. Ríos)", "region-centro.pmtiles", -65.85, -35.35, -57.65, -27.65, 415_456_279L),
        Pack("cuyo", "Cuyo (Mendoza, San Juan, San Luis)", "region-cuyo.pmtiles", -70.95, -37.85, -64.95, -28.15, 246_251_085L),
        Pack("noa", "NOA (Salta, Jujuy, Tucumán…)", "region-noa.pmtiles", -69.95, -30.85, -61.65, -21.35, 240_284_694L),
        Pack("nea-litoral", "NEA / Litoral (Corrientes, Misiones…)", "region-nea-litoral.pmtiles", -63.35, -31.15, -53.25, -21.45, 609_929_569L),
        Pack("patagonia-norte", "Patagonia Norte (Neuquén, Río Negro, La Pampa)", "region-patagonia-norte.pmtiles", -72.25, -42.35, -61.65, -34.65, 352_306_275L),
        Pack("patagonia-sur", "Patagonia Sur (Chubut, Santa Cruz, T. del Fuego)", "region-patagonia-sur.pmtiles", -73.95, -56.0, -61.65, -41.65, 372_237_594L)
    )

    /** Todos los packs: regiones + la Argentina completa. */
    val CATALOGO: List<Pack> get() = REGIONES + COMPLETA

    /** Busca un pack por id. */
    fun packPorId(id: String): Pack? = CATALOGO.firstOrNull { it.id == id }

    /**
     * Each call runs mkdirs, so callers get an existing directory. dirGlifos and dirEstilo do not
     * create theirs; copiarAssetDir and prepararRecursos do that.
     */
    private fun dirMapa(ctx: Context): File = File(ctx.filesDir, "mapas").apply { mkdirs() }
    fun dirPacks(ctx: Context): File = File(dirMapa(ctx), "packs").apply { mkdirs() }
    private fun dirGlifos(ctx: Context) = File(dirMapa(ctx), "glifos")
    private fun dirEstilo(ctx: Context) = File(dirMapa(ctx), "estilo")

    /**
     * Needs an exact length match, not just the file's presence. A file of any other size counts
     * as not downloaded, and descargar only produces the final name once the .part has exactly
     * pack.bytes.
     */
    fun estaDescargado(ctx: Context, pack: Pack): Boolean =
        pack.archivoLocal(ctx).let { it.exists() && it.length() == pack.bytes }

    /**
     * Checks every catalog entry, regions first and COMPLETA last, and keeps that order.
     */
    fun packsDescargados(ctx: Context): List<Pack> = CATALOGO.filter { estaDescargado(ctx, it) }

    /**
     * Only finished files count: a partial download ends in ".part", so its extension is "part"
     * and it is skipped. Returns 0 when the directory cannot be listed.
     */
    fun espacioUsado(ctx: Context): Long =
        dirPacks(ctx).listFiles()?.filter { it.extension == "pmtiles" }?.sumOf { it.length() } ?: 0L

    /** ¿Hay red con internet validada? */
    fun hayRed(ctx: Context): Boolean {
        // Any missing piece (no service, no active network, no capabilities) means "no network".
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Both capabilities are required, so a connected network that the system has not validated
        // counts as offline, and estiloOfflineSiCorresponde will then build the offline style.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** ¿Hay algún pack descargado que cubra el punto? */
    fun cubierta(ctx: Context, lat: Double, lon: Double): Boolean =
        packsDescargados(ctx).any { it.contiene(lat, lon) }

    /** ¿El punto está ADENTRO de algún pack descargado (con margen de borde)? */
    fun bienAdentro(ctx: Context, lat: Double, lon: Double, margen: Double = 0.06): Boolean =
        packsDescargados(ctx).any {
            // The margin, in degrees, shrinks each bbox on all four sides. With AMBA (minLon
            // -59.65) and the default 0.06, the usable edge is -59.59, so lon -59.62 is covered by
            // cubierta but not bienAdentro. If the margin exceeds half a box's width, no point
            // qualifies for that box.
            lon >= it.minLon + margen && lon <= it.maxLon - margen &&
            lat >= it.minLat + margen && lat <= it.maxLat - margen
        }

    // ─── Estilo offline ───────────────────────────────────────────────
    /** Copia los glifos + el estilo offline de assets/ a filesDir (una vez por versión). */
    fun prepararRecursos(ctx: Context) {
        try {
            // Marker file whose presence skips the whole copy; a different marker name forces a
            // fresh copy.
            val marca = File(dirMapa(ctx), ".recursos-v1")
            if (marca.exists()) return
            // Copies the glyph tree recursively, creating the glifos directory on the way.
            copiarAssetDir(ctx, "mapas/glifos", dirGlifos(ctx))
            dirEstilo(ctx).mkdirs()
            for (n in listOf("sprite.json", "sprite.png", "sprite@2x.json", "sprite@2x.png", "estilo-dia-offline.json", "estilo-noche-offline.json"))
                copiarAsset(ctx, "mapas/estilo/$n", File(dirEstilo(ctx), n))
            // Written last, so a failure part-way leaves no marker and the next call copies
            // everything again. The catch below only logs, so callers never see the error.
            marca.writeText(System.currentTimeMillis().toString())
        } catch (e: Exception) { Log.e(TAG, "prepararRecursos falló", e) }
    }

    /**
     * Walks the asset tree. AssetManager.list gives a non-empty array for a directory with
     * entries, so those recurse and everything else is opened as a file.
     */
    private fun copiarAssetDir(ctx: Context, assetDir: String, destino: File) {
        destino.mkdirs()
        // Nothing to copy when the asset path cannot be listed.
        val hijos = ctx.assets.list(assetDir) ?: return
        for (h in hijos) {
            val sub = ctx.assets.list("$assetDir/$h")
            if (sub != null && sub.isNotEmpty()) copiarAssetDir(ctx, "$assetDir/$h", File(destino, h))
            else copiarAsset(ctx, "$assetDir/$h", File(destino, h))
        }
    }
    private fun copiarAsset(ctx: Context, asset: String, destino: File) {
        destino.parentFile?.mkdirs()
        // Overwrites any existing destination; use closes both streams even if the copy throws.
        ctx.assets.open(asset).use { i -> FileOutputStream(destino).use { i.copyTo(it) } }
    }

    /**
     * Estilo OFFLINE (JSON construido en vivo) que apunta a los .pmtiles DESCARGADOS.
     * Devuelve null si hay red o si no hay nada descargado.
     *  - varios packs → un source+capas por archivo.
     *  - si hay regiones descargadas (no Argentina completa) → SOLO esas.
     */
    fun estiloOfflineSiCorresponde(ctx: Context, noche: Boolean, @Suppress("UNUSED_PARAMETER") lat: Double?, @Suppress("UNUSED_PARAMETER") lon: Double?): String? {
        // Runs first so the template read by construirEstiloJson exists on first use.
        prepararRecursos(ctx)
        val descargados = packsDescargados(ctx)
        // Returns null both when nothing is downloaded and when a validated network exists, so the
        // offline style is built only without a network.
        if (descargados.isEmpty() || hayRed(ctx)) return null
        val conPuntuales = descargados.filter { !it.esCompleta }
        // Regional packs take priority. With AMBA and the whole country both downloaded, the pool
        // is just [AMBA]; the country file is used only when it is the only pack present. The lat
        // and lon arguments are not read.
        val pool = if (conPuntuales.isNotEmpty()) conPuntuales else descargados
        return construirEstiloJson(ctx, noche, pool.map { it.archivoLocal(ctx) })
    }

    /** Construye el estilo con cualquier lista de .pmtiles: un source por archivo y una copia
     *  de cada capa con source por archivo. Devuelve null si falta la plantilla o los archivos. */
    fun construirEstiloJson(ctx: Context, noche: Boolean, packFiles: List<File>): String? {
        try {
            // The day or night template is chosen by the flag; both are copied by
            // prepararRecursos.
            val tpl = File(dirEstilo(ctx), if (noche) "estilo-noche-offline.json" else "estilo-dia-offline.json")
            val existentes = packFiles.filter { it.exists() }
            // Files listed but missing on disk are dropped first; only an empty result or a
            // missing template gives null.
            if (!tpl.exists() || existentes.isEmpty()) return null
            val s = tpl.readText()
                .replace("__GLYPHS__", "file://" + dirGlifos(ctx).absolutePath)
                .replace("__SPRITE__", "file://" + File(dirEstilo(ctx), "sprite").absolutePath)
            val root = JSONObject(s)
            // A new sources object replaces whatever the template declares, so only the pm sources
            // built here exist.
            val sources = JSONObject()
            val layers = JSONArray()
            val baseLayers = root.getJSONArray("layers")
            for ((i, f) in existentes.withIndex())
                sources.put("pm$i", JSONObject().put("type", "vector").put("url", "pmtiles://" + f.absolutePath))
            // Layers with no source (such as a background) are copied once and go first, so they
            // draw beneath all tile content.
            for (i in 0 until baseLayers.length()) {
                val l = baseLayers.getJSONObject(i)
                if (!l.has("source")) layers.put(JSONObject(l.toString()))
            }
            // Each file gets a full copy of every sourced layer. Two files and template layers
            // [bg, water, roads] give [bg, water__0, roads__0, water__1, roads__1], so pm1 draws
            // over pm0 where the boxes overlap.
            for ((i, _) in existentes.withIndex())
                for (j in 0 until baseLayers.length()) {
                    val l = baseLayers.getJSONObject(j)
                    if (l.has("source")) {
                        // Copied through a string round-trip, so changing id and source leaves the
                        // template layer untouched for the next file.
                        val cl = JSONObject(l.toString())
                        // The __i suffix keeps layer ids unique across files, as the style format
                        // requires.
                        cl.put("id", l.getString("id") + "__" + i)
                        cl.put("source", "pm$i")
                        layers.put(cl)
                    }
                }
            root.put("sources", sources)
            root.put("layers", layers)
            // Any parse or IO error is logged and turned into null below, like a missing template.
            return root.toString()
        } catch (e: Exception) { Log.e(TAG, "construirEstiloJson falló", e); return null }
    }

    // ─── plan de viaje: regiones que cruza la ruta ─────────────────
    /** Regiones que cruza la polilínea (algún punto cae dentro de su bbox). */
    fun regionesEnRuta(puntos: List<Pair<Double, Double>>): List<Pack> =
        REGIONES.filter { p -> puntos.any { (lat, lon) -> p.contiene(lat, lon) } }

    /** Las que el viaje necesita y todavía faltan bajar. */
    fun regionesFaltantesEnRuta(ctx: Context, puntos: List<Pair<Double, Double>>): List<Pack> =
        regionesEnRuta(puntos).filterNot { estaDescargado(ctx, it) }

    /**
     * Si la ruta cruza regiones (mapa o ruteo) sin bajar, ofrece prepararlas de una
     * antes de salir.
     */
    fun ofrecerPrepararViaje(act: Activity, puntos: List<Pair<Double, Double>>) {
        // Map regions still missing along the route, checked by bbox against each point.
        val faltan = regionesFaltantesEnRuta(act, puntos)
        // Missing routing packs come from MotorRutaOffline; both lists together decide whether to
        // offer anything.
        val graphFaltan = MotorRutaOffline.graphFaltantesEnRuta(act, puntos)
        // No dialog when neither tiles nor routing data are missing.
        if (faltan.isEmpty() && graphFaltan.isEmpty()) return
        // Sizes are whole decimal MB truncated per pack; AMBA's 69,951,858 bytes count as 69, so
        // the total shown may be slightly under the real size.
        val mbMapa = faltan.sumOf { it.mb }
        val mbRuteo = graphFaltan.sumOf { it.bytes / 1_000_000L }
        val totalMb = mbMapa + mbRuteo
        // Only map region names are listed; routing packs appear just as a size.
        val nombres = if (faltan.isNotEmpty()) " (" + faltan.joinToString(", ") { it.nombre } + ")" else ""
        AlertDialog.Builder(act)
            .setTitle("Preparar este viaje offline")
            .setMessage("Mapa: ~$mbMapa MB$nombres\nRuteo: ~$mbRuteo MB (esqueleto nacional + zona)\n" +
                "Total ~$totalMb MB. Mejor por WiFi, antes de salir.")
            .setPositiveButton("Preparar (~$totalMb MB)") { _, _ -> prepararViajeCompleto(act, faltan, graphFaltan) }
            .setNegativeButton("Ahora no", null)
            .show()
    }

    /** Baja los TILES y el GRAFO de ruteo de la ruta, con un progreso unificado. */
    private fun prepararViajeCompleto(act: Activity, mapaPacks: List<Pack>, grafoPacks: List<MotorRutaOffline.GraphPack>) {
        // Determinate 0–100 bar, driven by the MB values descargar reports.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = false; max = 100 }
        val dialog = AlertDialog.Builder(act)
            .setTitle("Preparando viaje offline")
            .setMessage("Bajando mapa y ruteo…")
            .setView(bar)
            .setNegativeButton("Pausar") { _, _ -> cancelarDescarga() }
            .setCancelable(false).create()
        // The dialog cannot be dismissed by back or outside taps; only Pausar or the worker's
        // final step closes it.
        dialog.show()
        // A Pausar left over from an earlier run would stop this one before any download.
        cancelar = false
        // The worker runs downloads one after another. descargar blocks for its whole download,
        // but its callbacks are posted to the main thread.
        Thread {
            var okFinal = true
            // 1) tiles
            for ((i, p) in mapaPacks.withIndex()) {
                if (cancelar) { okFinal = false; break }
                // descargar returns before its posted terminado callback runs, so the latch makes
                // the loop wait until the main thread has stored the result in ok.
                val latch = CountDownLatch(1)
                var ok = false
                descargar(act, p, object : ProgresoDescarga {
                    override fun progreso(b: Long, t: Long) {
                        // Runs on the main thread through descargar's Handler; 140 of 303 MB gives
                        // 46%.
                        bar.progress = if (t > 0) (100 * b / t).toInt() else 0
                        dialog.setMessage("Mapa ${i + 1}/${mapaPacks.size}: ${p.nombre}\n$b / $t MB")
                    }
                    override fun terminado(o: Boolean, m: String) { ok = o; latch.countDown() }
                })
                latch.await()
                // The first failed or paused pack stops the sequence; later packs are not tried.
                if (!ok) { okFinal = false; break }
            }
            // 2) grafo de ruteo (si el mapa quedó bien)
            if (okFinal && !cancelar) {
                // Routing packs start only if every map pack finished and nothing was paused.
                for ((i, g) in grafoPacks.withIndex()) {
                    if (cancelar) { okFinal = false; break }
                    // The bar goes indeterminate because no byte progress is reported for routing
                    // packs here.
                    act.runOnUiThread { bar.isIndeterminate = true; dialog.setMessage("Ruteo ${i + 1}/${grafoPacks.size}: ${g.nombre} (~${g.mb} MB)") }
                    // Runs on this worker thread; a false result ends the loop and marks the trip
                    // as incomplete.
                    if (!MotorRutaOffline.descargarEInstalarGraphPack(act, g)) { okFinal = false; break }
                }
            }
            val ok = okFinal
            // Dismissing and showing the result dialog must happen on the UI thread.
            act.runOnUiThread {
                dialog.dismiss()
                AlertDialog.Builder(act)
                    .setMessage(if (ok) "Viaje listo: mapa + ruteo offline de este recorrido."
                    else "Quedó a medias; volvé a tocar \"Preparar\" y se reanuda.")
                    .setPositiveButton("OK", null).show()
            }
        }.start()
    }

    /** Secuencia AUTOMÁTICA: baja los packs uno por uno con UN solo diálogo de progreso + botón
     *  Pausar. Reanudable: el .part de cada pack guarda lo bajado, así que pausar a mitad no
     *  pierde nada. */
    fun descargarSecuencia(act: Activity, packs: List<Pack>) {
        // Same flow as prepararViajeCompleto, but for map packs only and without the routing
        // stage.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = false; max = 100 }
        val dialog = AlertDialog.Builder(act)
            .setTitle("Preparando viaje offline")
            .setMessage("Bajando ${packs.size} zona(s)…")
            .setView(bar)
            .setNegativeButton("Pausar") { _, _ -> cancelarDescarga() }
            .setCancelable(false).create()
        dialog.show()
        // A Pausar left over from an earlier run would stop this one before any download.
        cancelar = false
        // Worker thread, because descargar blocks and does network IO, which the main thread may
        // not do.
        Thread {
            var okFinal = true
            for ((i, p) in packs.withIndex()) {
                if (cancelar) { okFinal = false; break }
                // Waits for the main-thread terminado callback, as in the trip flow.
                val latch = CountDownLatch(1)
                var ok = false
                descargar(act, p, object : ProgresoDescarga {
                    override fun progreso(b: Long, t: Long) {
                        bar.progress = if (t > 0) (100 * b / t).toInt() else 0
                        dialog.setMessage("Zona ${i + 1}/${packs.size}: ${p.nombre}\n$b / $t MB")
                    }
                    override fun terminado(o: Boolean, m: String) { ok = o; latch.countDown() }
                })
                latch.await()
                if (!ok) { okFinal = false; break }   // pausado o cortado: se reanuda al volver a tocar
            }
            val ok = okFinal
            // Result shown on the UI thread after the progress dialog is dismissed.
            act.runOnUiThread {
                dialog.dismiss()
                AlertDialog.Builder(act)
                    .setMessage(if (ok) "Viaje listo para andar sin señal." else "Quedó a medias; volvé a tocar \"Preparar\" y se reanuda.")
                    .setPositiveButton("OK", null).show()
            }
        }.start()
    }

    // ─── Descarga reanudable ──────────────────────────────────────
    @Volatile private var cancelar = false
    /**
     * Sets the shared flag. The download loop checks it between reads and between attempts, and
     * the sequence loops check it between packs.
     */
    fun cancelarDescarga() { cancelar = true }

    /**
     * Baja un pack a filesDir/mapas/packs/<archivo>.
     * Guarda como <archivo>.part y, si se corta, REANUDA desde el tamaño guardado
     * con un HTTP Range request. Se renombra recién al tener el tamaño exacto. Máx. 6 intentos.
     */
    fun descargar(ctx: Context, pack: Pack, cb: ProgresoDescarga) {
        // Cleared on entry, so only a Pausar that comes after this point stops this download.
        cancelar = false
        // Main-looper Handler: every ProgresoDescarga callback runs on the UI thread, while this
        // method itself must run on a worker.
        val h = Handler(Looper.getMainLooper())
        val archivo = pack.archivoLocal(ctx)
        // Partial data lives next to the final file with ".part" appended; the final name appears
        // only after a complete download.
        val parte = File(archivo.absolutePath + ".part")
        val total = pack.bytes
        val mb = 1_000_000L

        var intento = 0
        // At most 6 attempts. A pause ends the loop at the next check.
        while (intento < 6 && !cancelar) {
            try {
                // The resume offset is whatever the .part already holds.
                var yaTenemos = if (parte.exists()) parte.length() else 0L
                // A partial longer than the expected size cannot be resumed, so it is discarded
                // and the download restarts.
                if (yaTenemos > total) { parte.delete(); yaTenemos = 0L }
                // A complete .part from an earlier run skips the request and goes straight to the
                // rename below.
                if (yaTenemos == total) break   // ya bajado completo

                val conn = (URL(pack.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000; readTimeout = 30000; requestMethod = "GET"
                    // Open-ended range from the saved length; 150,000,000 bytes on disk gives
                    // "bytes=150000000-".
                    if (yaTenemos > 0) setRequestProperty("Range", "bytes=$yaTenemos-")
                }
                val code = conn.responseCode
                // Resumes only when the server confirms with 206 Partial Content.
                val reanudar = yaTenemos > 0 && code == HttpURLConnection.HTTP_PARTIAL
                // A 2xx other than 206 means the server is sending from byte 0, so the old partial is
                // dropped and the write starts at the beginning. An error status keeps it for the retry.
                if (!reanudar && yaTenemos > 0 && code in 200..299) { parte.delete(); yaTenemos = 0L }
                // Non-2xx statuses become an IOException so the catch counts an attempt and
                // retries.
                if (code !in 200..299) { conn.disconnect(); throw IOException("HTTP $code") }

                // Random access lets the write start at the resume offset instead of truncating
                // the file.
                RandomAccessFile(parte, "rw").use { raf ->
                    raf.seek(if (reanudar) yaTenemos else 0)
                    val buf = ByteArray(65536)
                    // Counters start at the offset, so progress reflects the whole file, not just
                    // this request.
                    var bajado = yaTenemos; var ultCb = yaTenemos
                    conn.inputStream.use { ins ->
                        while (!cancelar) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            raf.write(buf, 0, n); bajado += n
                            // avisa el progreso cada ~2 MB
                            if (bajado - ultCb > 2_000_000) {
                                // Snapshots go into vals so the posted lambda reports the value at
                                // this moment, not a later one.
                                ultCb = bajado; val b = bajado; val t = total / mb
                                // Whole MB, truncated: 152,340,000 bytes is reported as 152.
                                h.post { cb.progreso(b / mb, t) }
                            }
                        }
                    }
                }
                conn.disconnect()
                // A short file, whether from a dropped stream or a pause mid-read, throws here.
                // The catch then counts an attempt, and the next pass resumes from the new length.
                if (parte.length() < total) throw IOException("incompleto ${parte.length()}/$total")   // se cortó: reintenta/reanuda
                // Leaves the loop once at least the full size is on disk. An oversized file fails
                // the exact check below and is discarded on the next call.
                break
            } catch (e: Exception) {
                intento++
                Log.w(TAG, "descarga ${pack.id} intento $intento: ${e.message}")
                // Linear backoff of 1, 2, 3, 4 and 5 seconds between attempts; there is no sleep
                // after the sixth failure or after a pause.
                if (intento < 6 && !cancelar) try { Thread.sleep(1000L * intento) } catch (_: InterruptedException) {}
            }
        }
        // Success needs no pause and an exact size match; any other outcome keeps the .part for
        // resuming.
        if (!cancelar && parte.exists() && parte.length() == total) {
            // An older final file is removed first so the rename can take its place.
            if (archivo.exists()) archivo.delete()
            parte.renameTo(archivo)
            // terminado is posted exactly once per call, on this branch or the one below.
            h.post { cb.terminado(true, "${pack.nombre} listo (${total / mb} MB)") }
        } else {
            // The message tells a pause apart from a stop caused by running out of attempts.
            val msg = if (cancelar) "cancelada (se guardó lo bajado para reanudar)"
                      else "se cortó en ${parte.length() / mb}/${total/mb} MB; volvé a tocar para reanudar"
            h.post { cb.terminado(false, msg) }
        }
    }

    /**
     * Removes any partial as well. Returns true only if a final file existed and was deleted, so a
     * pack with only a .part gives false.
     */
    fun borrar(ctx: Context, pack: Pack): Boolean {
        val f = pack.archivoLocal(ctx)
        File(f.absolutePath + ".part").delete()
        return f.exists() && f.delete()
    }

    /** Un pack descargable: bbox y tamaño exacto del .pmtiles. */
    data class Pack(
        val id: String, val nombre: String, val archivo: String,
        val minLon: Double, val minLat: Double, val maxLon: Double, val maxLat: Double,
        val bytes: Long, val esCompleta: Boolean = false
    ) {
        /**
         * Remote location: BASE plus the file name.
         */
        val url get() = "$BASE/$archivo"
        /**
         * Decimal MB with integer division, truncated: 69,951,858 bytes gives 69.
         */
        val mb get() = bytes / 1_000_000
        fun archivoLocal(ctx: Context) = File(dirPacks(ctx), archivo)
        /**
         * Bounds are inclusive, so a point on the box edge counts. The constructor takes
         * longitudes before latitudes, while this method takes lat first.
         */
        fun contiene(lat: Double, lon: Double) =
            lon in minLon..maxLon && lat in minLat..maxLat
    }

    /**
     * Both methods are called on the main thread. progreso gets whole MB; terminado arrives once
     * per descargar call.
     */
    interface ProgresoDescarga {
        fun progreso(bajadoMb: Long, totalMb: Long)
        fun terminado(ok: Boolean, mensaje: String)
    }

    // ─── UI ───────────────────────────────────────────────────────
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    private fun col(ctx: Context, id: Int) = ContextCompat.getColor(ctx, id)

    /** Diálogo con TODAS las regiones — toca una para bajarla. */
    fun mostrarDialogoDescarga(act: Activity) {
        // Muted color for the header and section labels.
        val muted = col(act, R.color.on_dark_muted)
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(act, 16), dp(act, 8), dp(act, 16), dp(act, 16)) }
        root.addView(TextView(act).apply {
            text = "Tocá una zona para descargarla. Así andás sin señal."
            setTextColor(muted); textSize = 13f; setPadding(0, 0, 0, dp(act, 12))
        })
        // Nested so each card can call it back after a download or delete to rebuild every row
        // with fresh state.
        fun repintar() {
            // borra las filas de pack (dejando el texto de arriba) y vuelve a armar
            while (root.childCount > 1) root.removeViewAt(1)
            // Regions first, then a section label, then the whole-country card.
            for (p in REGIONES) root.addView(tarjeta(act, p) { repintar() })
            // sección de la Argentina completa
            root.addView(TextView(act).apply {
                text = "TODO EL PAÍS"; setTextColor(muted); textSize = 11f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(dp(act, 4), dp(act, 16), 0, dp(act, 6))
            })
            root.addView(tarjeta(act, COMPLETA) { repintar() })
        }
        repintar()
        val sv = ScrollView(act).apply { addView(root) }
        // The MB-in-use title is computed once when the dialog opens and is not updated by
        // repintar.
        AlertDialog.Builder(act)
            .setTitle("Mapas offline  ·  ${espacioUsado(act) / 1_000_000} MB en uso")
            .setView(sv).setNegativeButton("Cerrar", null).show()
    }

    /** Una fila-tarjeta por pack: nombre+MB, y a la derecha la acción (⬇ descargar / 🗑 borrar) */
    private fun tarjeta(act: Activity, p: Pack, onCambio: () -> Unit): View {
        val amber = col(act, R.color.amber); val onDark = col(act, R.color.on_dark); val muted = col(act, R.color.on_dark_muted)
        val danger = col(act, R.color.danger); val ok = col(act, R.color.ok_green)
        val fila = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(act, 14), dp(act, 12), dp(act, 12), dp(act, 12))
            background = GradientDrawable().apply { cornerRadius = dp(act, 14).toFloat(); setColor(col(act, R.color.asphalt_800)); setStroke(dp(act, 1), col(act, R.color.asphalt_600)) }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(act, 8) }
        }
        // texto izquierda
        val txt = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        txt.addView(TextView(act).apply { text = p.nombre; setTextColor(onDark); textSize = 15f; setTypeface(typeface, android.graphics.Typeface.BOLD) })
        // The state comes from disk when the card is built: a finished file wins over a leftover
        // .part.
        val descargado = estaDescargado(act, p)
        val aMedias = File(p.archivoLocal(act).absolutePath + ".part").exists()
        txt.addView(TextView(act).apply {
            when {
                descargado -> { text = "✓ Descargado · ${p.mb} MB"; setTextColor(ok) }
                aMedias -> { text = "⏸ A medias · ~${p.mb} MB"; setTextColor(muted) }
                else -> {
                    text = "${p.mb} MB" + if (p.esCompleta) " · ocupa mucho espacio" else ""
                    setTextColor(muted)
                }
            }
            textSize = 12.5f; setPadding(0, dp(act, 2), 0, 0)
        })
        // hace al texto flexible y le da aire a la acción
        fila.addView(txt)
        // botón de acción a la derecha (contenedor fijo, para poder cambiar abajo)
        val accion = FrameLayout(act)
        // Fixed container so the action can be swapped for the progress view without rebuilding
        // the row.
        fila.addView(accion)
        // Delete is offered only for fully downloaded packs.
        fun ponerAccionBorrar() {
            val btnBorrar = botonRedondo(act, "🗑", danger, col(act, R.color.asphalt_700))
            btnBorrar.setOnClickListener {
                // Asks for confirmation; after borrar, onCambio rebuilds the list so the card
                // shows its new state.
                AlertDialog.Builder(act).setMessage("¿Borrar ${p.nombre}? (libera ${p.mb} MB)")
                    .setPositiveButton("Borrar") { _, _ -> borrar(act, p); onCambio() }
                    .setNegativeButton("No", null).show()
            }
            accion.addView(btnBorrar)
        }
        if (descargado) ponerAccionBorrar()
        else {
            val btnDescargar = botonRedondo(act, "⬇", col(act, R.color.on_amber), amber)
            // Clicking replaces the button inside accion with the in-card progress view.
            btnDescargar.setOnClickListener { descargarEnTarjeta(act, p, fila, accion, onCambio) }
            accion.addView(btnDescargar)
        }
        return fila
    }

    /** Botón circular con un ícono/emoji centrado. */
    private fun botonRedondo(act: Activity, texto: String, colorTexto: Int, colorFondo: Int) = TextView(act).apply {
        text = texto; setTextColor(colorTexto); textSize = 18f; gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(dp(act, 44), dp(act, 44))
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(colorFondo) }
    }

    /** Descarga un pack EN su propia tarjeta: reemplaza la acción por barra + MB + Pausar.
     *  No abre otro diálogo. Al terminar refresca las tarjetas. */
    private fun descargarEnTarjeta(act: Activity, p: Pack, fila: LinearLayout, accion: FrameLayout, onCambio: () -> Unit) {
        // Removes the download button so it cannot start a second download for this pack.
        accion.removeAllViews()
        val muted = col(act, R.color.on_dark_muted); val amber = col(act, R.color.amber)
        val prog = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            layoutParams = FrameLayout.LayoutParams(dp(act, 150), -2)
        }
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = false; max = 100 }
        val lblProg = TextView(act).apply { setTextColor(muted); textSize = 11f; text = "0 / ${p.mb} MB" }
        val pausar = TextView(act).apply {
            text = "Pausar"; setTextColor(amber); textSize = 12f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(act, 4), 0, 0); gravity = Gravity.END
            // Sets the shared flag, so it stops whichever descargar call is running.
            setOnClickListener { cancelarDescarga() }
        }
        prog.addView(bar); prog.addView(lblProg); prog.addView(pausar)
        accion.addView(prog)
        // Worker thread, because descargar blocks on network IO.
        Thread {
            descargar(act, p, object : ProgresoDescarga {
                // Main thread, through descargar's Handler, so the views can be touched directly.
                override fun progreso(b: Long, t: Long) { bar.progress = if (t > 0) (100 * b / t).toInt() else 0; lblProg.text = "$b / $t MB" }
                override fun terminado(ok: Boolean, msg: String) {
                    // Reports success or the reason it stopped, using the message built by
                    // descargar.
                    snack(act, (if (ok) "Listo: " else "No se completó: ") + msg)
                    // Rebuilds every card, which discards this progress view and shows the new
                    // state.
                    onCambio()   // refresca las tarjetas (✓ / A medias / reanudar)
                }
            })
        }.start()
    }

    private fun snack(act: Activity, msg: String) {
        // Shows the message on the activity's content view; any failure is silently ignored.
        try {
            val root = act.findViewById<View>(android.R.id.content)
            Snackbar.make(root, msg, Snackbar.LENGTH_LONG).show()
        } catch (_: Exception) {}
    }
}
