package info.milaren.moteros.mapa

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.valhalla.valhalla.ValhallaActor
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Ruteo offline en proceso con Valhalla, sobre tiles de grafo instalados
 * localmente desde packs .tar.gz.
 */
object MotorRutaOffline {

    private const val TAG = "MotorRutaOffline"
    private val BASE_PACKS = System.getProperty("moteros.packs", "https://packs.rutaoffline.example/mapas")

    // ---------------- Grafos de ruteo bajo demanda ----------------
    data class GraphPack(
        val id: String, // nombre de la marca local
        val nombre: String,
        val archivo: String,
        val bytes: Long,
        val minLon: Double, val minLat: Double, val maxLon: Double, val maxLat: Double,
        val nacional: Boolean = false
    ) {
        val url: String get() = "$BASE_PACKS/$archivo"
        val mb: Long get() = bytes / 1_000_000

        fun contiene(lat: Double, lon: Double, m: Double = 0.3): Boolean {
            if (nacional) return true
            return lon in (minLon - m)..(maxLon + m) &&
                    lat in (minLat - m)..(maxLat + m)
        }
    }

    val ESQUELETO = GraphPack(
        "grafo-esqueleto-ar", "Rutas nacionales (ruteo)", "grafo-esqueleto-ar.tar.gz",
        bytes = 33_338_741, minLon = -74.0, minLat = -56.0, maxLon = -53.0, maxLat = -21.0,
        nacional = true
    )

    /** Grafos de ciudad con su bounding box. */
    val GRAFOS_CIUDAD = listOf(
        GraphPack("amba", "AMBA (ruteo)", "", 41_012_615, -59.1, -35.05, -58.1, -34.25),
        GraphPack("caba", "CABA (ruteo)", "", 20_329_408, -58.54, -34.72, -58.33, -34.52),
        GraphPack("la-plata", "La Plata (ruteo)", "", 10_889_456, -58.05, -35.00, -57.85, -34.85),
        GraphPack("mar-del-plata", "Mar del Plata (ruteo)", "", 2_273_936, -57.65, -38.10, -57.45, -37.90),
        GraphPack("rosario", "Rosario (ruteo)", "", 6_712_030, -60.80, -33.05, -60.55, -32.80),
        GraphPack("cordoba", "Córdoba (ruteo)", "", 9_362_253, -64.35, -31.55, -64.05, -31.25),
        GraphPack("mendoza", "Mendoza (ruteo)", "", 7_434_219, -68.95, -33.05, -68.75, -32.80),
    )

    private fun dirSenda(ctx: Context): File = File(ctx.filesDir, "senda").apply { mkdirs() }
    private fun dirTiles(ctx: Context): File = File(dirSenda(ctx), "tiles").apply { mkdirs() }
    private fun archivoConfig(ctx: Context): File = File(dirSenda(ctx), "valhalla.json")

    /**
     * Hay grafo si existe al menos un archivo de tile en dirTiles;
     * los directorios de nivel no cuentan.
     */
    fun grafoListo(ctx: Context): Boolean =
        dirTiles(ctx).walkTopDown().any { it.isFile && it.extension == "" }

    /**
     * Instala un pack .tar.gz descargado: descomprime en dirTiles y escribe la
     * config. Devuelve cuántos tiles se extrajeron.
     */
    fun instalarPack(ctx: Context, packTarGz: File): Int {
        val dest = dirTiles(ctx)
        var n = 0
        GZIPInputStream(packTarGz.inputStream().buffered()).use { gz ->
            n = extraerTar(gz, dest)
        }
        escribirConfig(ctx)
        Log.i(TAG, "instalarPack: $n tiles .gph en ${dest.absolutePath}")
        return n
    }

    // Parser tar USTAR mínimo (sin deps): headers de 512 B, nombre 0..100 y
    // tamaño octal 124..136.
    private fun extraerTar(input: InputStream, destDir: File): Int {
        val header = ByteArray(512)
        var tiles = 0
        while (leerExacto(input, header, 512)) {
            if (header.all { it.toInt() == 0 }) break // bloque vacío = fin
            val crudo = String(header, 0, 100, Charsets.US_ASCII).trimEnd(*charArrayOf())
            val nombre = crudo.substringAfter("tiles/", missingDelimiterValue = crudo)
            val sizeOctal = String(header, 124, 12, Charsets.US_ASCII).trim().trimEnd(*charArrayOf()).toLongOrNull(8) ?: 0L
            val typeflag = header[156].toInt().toChar()
            val esArchivo = typeflag == '0' || typeflag == '\u0000'
            val out = File(destDir, nombre)
            if (crudo.isNotEmpty() && esArchivo && dentroDe(destDir, out)) {
                out.parentFile?.mkdirs()
                out.outputStream().use { w ->
                    var restante = sizeOctal
                    val buf = ByteArray(65536)
                    while (restante > 0) {
                        val leer = input.read(buf, 0, minOf(restante, buf.size.toLong()).toInt())
                        if (leer < 0) break
                        w.write(buf, 0, leer)
                        restante -= leer
                    }
                }
                if (out.extension == "") tiles++
            } else {
                saltar(input, sizeOctal)
            }
            // padding al bloque de 512
            val pad = (512 - sizeOctal % 512).toInt() % 512
            if (pad > 0) saltar(input, pad.toLong())
        }
        return tiles
    }

    private fun dentroDe(base: File, archivo: File): Boolean {
        val b = base.canonicalFile.path
        val c = archivo.canonicalFile.path
        return c.startsWith(b + File.separator)
    }

    private fun leerExacto(input: InputStream, buf: ByteArray, len: Int): Boolean {
        var total = 0
        while (total < len) {
            val n = input.read(buf, total, len - total)
            if (n < 0) break
            total += n
        }
        return total == len
    }

    private fun saltar(input: InputStream, n: Long) {
        var restante = n
        while (restante > 0) {
            val s = input.skip(restante)
            if (s <= 0) break
            restante -= s
        }
    }

    /** Config mínima de Valhalla apuntando a nuestros tiles. */
    fun escribirConfig(ctx: Context) {
        val cfg = JSONObject().apply {
            put("", JSONObject().apply {
                put("tile_dir", dirTiles(ctx).absolutePath)
                put("concurrency", 1)
            })
            put("service_limits", JSONObject().apply {
                put("motorcycle", JSONObject().apply {
                    put("max_distance", 5_000_000.0)
                    put("max_locations", 50)
                })
            })
            put("loki", JSONObject().apply {
                put("actions", org.json.JSONArray(listOf("route", "locate", "status")))
            })
        }
        archivoConfig(ctx).writeText(cfg.toString())
    }

    /** Pesos (use_trails, use_tracks) según la superficie pedida. */
    private fun superficieCosting(superficie: String): Pair<Double, Double> = when (superficie) {
        "tierra" -> 1.0 to 0.9
        "mixto" -> 0.4 to 0.4
        else -> 0.0 to 0.0 // asfalto y cualquier otro valor
    }

    /**
     * Ruta offline origen → destino con costing motorcycle.
     * Devuelve null si no hay grafo o si Valhalla falla.
     */
    fun ruta(
        ctx: Context,
        latA: Double, lonA: Double,
        latB: Double, lonB: Double,
        superficie: String = "asfalto",
        formatoOsrm: Boolean = false
    ): String? {
        if (!grafoListo(ctx)) {
            Log.w(TAG, "sin grafo offline")
            return null
        }
        if (!archivoConfig(ctx).exists()) escribirConfig(ctx)
        val req = JSONObject().apply {
            put("locations", org.json.JSONArray().apply {
                put(JSONObject().put("lat", latA).put("lon", lonA))
                put(JSONObject().put("lat", latB).put("lon", lonB))
            })
            put("costing", "motorcycle")
            put("costing_options", JSONObject().apply { put("motorcycle", JSONObject().apply {
                val (trail, tracks) = superficieCosting(superficie)
                put("use_highways", 0.3)
                put("use_tolls", 0.5)
                put("use_trails", trail)
                put("use_tracks", tracks)
            }) })
            put("directions_options", JSONObject().put("units", "kilometers").put("language", ""))
            if (formatoOsrm) put("format", "")
        }
        return try {
            ValhallaActor(archivoConfig(ctx).absolutePath).route(req.toString())
        } catch (e: Throwable) {
            Log.e(TAG, "ruta offline falló", e)
            null
        }
    }

    // ---- grafos bajo demanda ----

    private fun marcaGraph(ctx: Context, id: String) = File(dirSenda(ctx), "$id")
    fun graphInstalado(ctx: Context, id: String): Boolean = marcaGraph(ctx, id).exists()

    /**
     * Packs que hacen falta para esta ruta: el esqueleto nacional + cada ciudad
     * que queda sobre el trazo.
     */
    fun graphPacksEnRuta(puntos: List<Pair<Double, Double>>): List<GraphPack> {
        val ciudades = GRAFOS_CIUDAD.filter { g -> puntos.any { (lat, lon) -> g.contiene(lat, lon) } }
        return listOf(ESQUELETO) + ciudades
    }

    /** Packs de la ruta que todavía no están en el dispositivo. */
    fun graphFaltantesEnRuta(ctx: Context, puntos: List<Pair<Double, Double>>): List<GraphPack> =
        graphPacksEnRuta(puntos).filter { !graphInstalado(ctx, it.id) }

    /**
     * Baja un pack (.tar.gz) al sandbox, lo instala y borra el .tar.gz. BLOQUEANTE:
     * correr en Thread. Devuelve true si el grafo quedó listo para rutear.
     */
    fun descargarEInstalarGraphPack(ctx: Context, gp: GraphPack): Boolean {
        val tmp = File(dirSenda(ctx), gp.archivo)
        val conn = URL(gp.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000; conn.readTimeout = 30_000
        try {
            if (conn.responseCode !in 200..299) return false
            conn.inputStream.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
        } catch (e: Throwable) {
            Log.e(TAG, "graph ${gp.id} falló", e)
            tmp.delete()
            return false
        } finally { conn.disconnect() }
        if (tmp.length() != gp.bytes) { tmp.delete(); return false }
        instalarPack(ctx, tmp) // descomprime tiles + reescribe config
        tmp.delete()
        marcaGraph(ctx, gp.id).writeText("1")
        return true
    }

    /** Prueba rápida en CABA: ¿motor anda y hay tiles? */
    fun holaRutaCaba(ctx: Context): String? =
        ruta(ctx, -34.6037, -58.3816, -34.6083, -58.3722)

    // ---------------- Adaptador al modelo del gateway -----------------
    // Valhalla devuelve trip.legs[].shape (polyline precisión 6) + maneuvers;
    // se convierte al modelo {geometria, pasos, ...} del gateway.

    /** Igual que [ruta] pero devuelve el modelo del gateway ya convertido. */
    fun rutaGateway(
        ctx: Context,
        latA: Double, lonA: Double,
        latB: Double, lonB: Double,
        superficie: String = "asfalto"
    ): String? {
        val crudo = ruta(ctx, latA, lonA, latB, lonB, superficie) ?: return null
        return try {
            convertirAGateway(crudo).toString()
        } catch (e: Throwable) {
            Log.e(TAG, "convertir Valhalla->gateway falló", e)
            null
        }
    }

    private fun convertirAGateway(valhallaJson: String): JSONObject {
        val trip = JSONObject(valhallaJson).getJSONObject("trip")
        val legs = trip.getJSONArray("legs")
        val geometria = org.json.JSONArray()
        val pasos = org.json.JSONArray()
        var km = 0.0
        var min = 0.0
        var indice = 0 // índice de vértice acumulado en la geometría

        for (i in 0 until legs.length()) {
            val leg = legs.getJSONObject(i)
            val pts = decodePolyline6(leg.getString("shape"))
            for (p in pts) geometria.put(org.json.JSONArray().put(p[1]).put(p[0])) // [lon,lat]
            val summary = leg.optJSONObject("summary")
            km += summary?.optDouble("length", 0.0) ?: 0.0
            min += (summary?.optDouble("time", 0.0) ?: 0.0) / 60.0

            val maniobras = leg.optJSONArray("maneuvers") ?: org.json.JSONArray()
            for (m in 0 until maniobras.length()) {
                val mn = maniobras.getJSONObject(m)
                val calle = mn.optJSONArray("street_names")?.optString(0) ?: ""
                val texto = mn.optString("verbal_pre_transition_instruction").ifBlank { mn.optString("instruction") }
                pasos.put(JSONObject().apply {
                    put("tipo", mn.optInt("type", 0))
                    put("", mn.optDouble("length", 0.0))
                    put("calle", calle)
                    put("texto", mn.optString("instruction"))
                    put("desde", indice + mn.optInt("begin_shape_index", 0))
                    put("", texto)
                })
            }
            indice += pts.size
        }
        return JSONObject().apply {
            put("geometria", geometria)
            put("pasos", pasos)
            put("", km)
            put("minutos", min.toInt())
        }
    }

    /** Decodificador de polyline (algoritmo Google) con precisión 6 (/1e6). */
    private fun decodePolyline6(enc: String): List<DoubleArray> {
        val out = ArrayList<DoubleArray>()
        var i = 0; var lat = 0; var lng = 0
        while (i < enc.length) {
            var res = 0; var shift = 0; var b: Int
            do { b = enc[i++].code - 63; res = res or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            lat += if (res and 1 != 0) (res shr 1).inv() else (res shr 1)
            res = 0; shift = 0
            do { b = enc[i++].code - 63; res = res or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            lng += if (res and 1 != 0) (res shr 1).inv() else (res shr 1)
            out += doubleArrayOf(lat / 1e6, lng / 1e6)
        }
        return out
    }

    /**
     * Baja el pack de una ciudad a filesDir/senda y lo instala. BLOQUEANTE:
     * correr en un Thread. Devuelve cuántos tiles se instalaron o -1 si la
     * respuesta no fue 2xx.
     */
    fun descargarEInstalarPack(ctx: Context, ciudad: String): Int {
        val tmp = File(dirSenda(ctx), "${ciudad}")
        val conn = URL("$BASE_PACKS/${ciudad}").openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        try {
            if (conn.responseCode !in 200..299) return -1
            conn.inputStream.use { o -> tmp.outputStream().use { o.copyTo(it) } }
        } catch (e: Throwable) {
            tmp.delete(); throw e
        } finally {
            conn.disconnect()
        }
        return instalarPack(ctx, tmp).also { tmp.delete() }
    }

    /**
     * Botón de prueba: baja CABA si falta y calcula una ruta de prueba. Todo el
     * trabajo de red/disco corre en un Thread.
     */
    fun probarRutaOffline(act: Activity) {
        val dlg = AlertDialog.Builder(act)
            .setTitle("Ruta offline (prueba)")
            .setMessage(if (grafoListo(act)) "Calculando ruta local en CABA…" else "Bajando grafo de CABA (13 MB)…")
            .setCancelable(false).create()
        dlg.show()
        Thread {
            try {
                if (!grafoListo(act)) descargarEInstalarPack(act, "caba")
                val json = rutaGateway(act, -34.6037, -58.3816, -34.6083, -58.3722)
                val msg = if (json == null) "No se pudo calcular (ver logcat $TAG)."
                else {
                    val o = JSONObject(json)
                    "OK sin red: " + o.optDouble("") + "" + o.optInt("minutos") + " min, " +
                        "${o.optJSONArray("pasos")?.length() ?: 0} maniobras."
                }
                act.runOnUiThread { dlg.dismiss(); AlertDialog.Builder(act).setTitle("Ruta offline").setMessage(msg).setPositiveButton("", null).show() }
            } catch (e: Throwable) {
                Log.e(TAG, "probarRutaOffline", e)
                act.runOnUiThread { dlg.dismiss() }
            }
        }.start()
    }
}
