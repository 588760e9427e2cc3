/*
 * Draws two kinds of 1080x1350 share images on a Canvas and sends one as a PNG through the system
 * share sheet. placaSalida and placaRecorrido each build a night palette, fill the background,
 * draw a top band and a small word mark, and then stack their own blocks. Both end with a large
 * centred word mark. In placaSalida a running y value moves down past each optional block. In
 * placaRecorrido the slots are mostly fixed. The caller hands the returned Bitmap to compartir,
 * which writes it to the cache directory and opens a chooser.
 */
package info.milaren.moteros.share

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import info.milaren.moteros.R
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Generador de placas 1080x1350 (4:5).
 *
 * Se PINTA con Canvas. Las tipografías son las del sistema
 * (Roboto/condensed), oscuras + ámbar.
 */
object ShareImagen {

    /**
     * Canvas size in pixels, used both for the bitmap and for every width and centring calculation
     * below.
     */
    private const val W = 1080
    private const val H = 1350
    /**
     * Left and right inset. Text widths are W - 2 * MARGEN = 912 px.
     */
    private const val MARGEN = 84f

    /** Usa los colores NOCTURNOS sin importar el tema del dispositivo. */
    private fun nocturno(ctx: Context): Context {
        val c = Configuration(ctx.resources.configuration)
        // Clears only the night bits of uiMode and then sets NIGHT_YES. Other uiMode bits, such as
        // the device type, are left as they are, so night-qualified colour resources resolve even
        // on a light-themed device.
        c.uiMode = (c.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            Configuration.UI_MODE_NIGHT_YES
        return ctx.createConfigurationContext(c)
    }

    /**
     * Resolves every colour once per image, through the forced-night context, so each drawing
     * helper gets the same set of colours from a single object.
     */
    private class Paleta(ctx: Context) {
        val n = nocturno(ctx)
        private fun col(id: Int) = ContextCompat.getColor(n, id)
        val fondo = col(R.color.brand_asphalt)
        val panel = col(R.color.asphalt_800)
        val panel2 = col(R.color.asphalt_700)
        val linea = col(R.color.asphalt_600)
        val texto = col(R.color.on_dark)
        val textoTenue = col(R.color.on_dark_muted)
        val ambar = col(R.color.amber)
        val ambarOsc = col(R.color.amber_dark)
        val traza = col(R.color.amber_orange)
        val sobreAmbar = col(R.color.on_amber)
        val verde = col(R.color.ok_green)
    }

    // Tipografías del sistema: negrita/condensed para títulos, normal para cuerpo.
    private val black = Typeface.create("sans-serif-black", Typeface.NORMAL)
    /**
     * These typefaces are created once, when the object first initialises, and are shared by every
     * image; each Paint only points at them.
     */
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val regular = Typeface.create("sans-serif", Typeface.NORMAL)
    private val cond = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * Placa "la salida". Campos ya resueltos del detalle del encuentro.
     * [lat]/[lon] = punto de salida (para el mini-mapa); [lugar] su dirección legible.
     */
    fun placaSalida(
        ctx: Context,
        titulo: String,
        fechaLinda: String,
        lugar: String?,
        lat: Double?,
        lon: Double?,
        participantes: Int,
        organiza: String?,
    ): Bitmap {
        val p = Paleta(ctx)
        // ARGB_8888 bitmap, about 5.8 MB at this size. The caller owns it after return.
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(p.fondo)

        bandaSuperior(c, p)
        wordmarkChico(c, p, MARGEN, 150f)

        // Etiqueta "SALIDA" en ámbar
        val chip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambar; typeface = cond; textSize = 40f; letterSpacing = 0.22f
        }
        c.drawText("SALIDA", MARGEN, 300f, chip)

        // Título grande (hasta 3 líneas)
        val tPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.texto; typeface = black; textSize = 92f
        }
        // A blank title falls back to "Salida". The StaticLayout wraps the title to 912 px and
        // cuts it with an ellipsis after three lines, so its height varies with the text.
        val tLayout = multilinea(titulo.ifBlank { "Salida" }, tPaint, (W - 2 * MARGEN).toInt(), 3)
        c.save(); c.translate(MARGEN, 340f); tLayout.draw(c); c.restore()
        // y is the top of the next free band. It starts 46 px below the title layout and grows as
        // each optional block is drawn.
        var y = 340f + tLayout.height + 46f

        // Fecha
        val fPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambar; typeface = bold; textSize = 46f
        }
        if (fechaLinda.isNotBlank()) {
            ajustar(fechaLinda, fPaint, W - 2 * MARGEN).forEach {
                // Each wrapped date line has its baseline 46 px below y, the text size, and y then
                // advances 58 px per line.
                c.drawText(it, MARGEN, y + 46f, fPaint); y += 58f
            }
            y += 20f
        }

        // Mini-mapa con el punto de salida (si hay coordenadas)
        if (lat != null && lon != null) {
            // The map gives up the height that the address and organiser lines below it need to
            // end above the counter pill at H - 300.
            val debajo = (if (lugar.isNullOrBlank()) 0f else ajustar(lugar, Paint().apply { typeface = regular; textSize = 38f }, W - 2 * MARGEN).size * 50f + 10f) +
                (if (organiza.isNullOrBlank()) 0f else 50f)
            // Capped at 300 px. Otherwise the map takes what is left between y and the pill after
            // subtracting two 24 px gaps and the lines below it. Example: y = 600 with two address
            // lines (2*50+10 = 110) and no organiser gives 1350-300-24-110-24-600 = 292.
            val mapH = minOf(300f, H - 300f - 24f - debajo - 24f - y)
            miniMapa(c, p, RectF(MARGEN, y, W - MARGEN, y + mapH), lat, lon)
            // Leaves a 24 px gap under the map before the address lines.
            y += mapH + 24f
        }

        // Dirección de la salida (legible)
        if (!lugar.isNullOrBlank()) {
            val lPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = p.textoTenue; typeface = regular; textSize = 38f
            }
            // Uses the same typeface and size as the measuring Paint in debajo, so the line count
            // here matches the height reserved for the map.
            ajustar(lugar, lPaint, W - 2 * MARGEN).forEach {
                c.drawText(it, MARGEN, y + 38f, lPaint); y += 50f
            }
            y += 10f
        }

        // Organiza
        if (!organiza.isNullOrBlank()) {
            val oPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = p.textoTenue; typeface = regular; textSize = 36f
            }
            // Drawn as a single unwrapped line at size 36; debajo reserves 50 px for it.
            c.drawText(organiza, MARGEN, y + 36f, oPaint)
        }

        // Cierre: contador + marca
        chipAmbar(c, p, MARGEN, (H - 300f), if (participantes == 1) "1 motero anotado"
        else "$participantes moteros anotados")
        // The pill spans 1050 to 1150, and the large word mark's baseline is 150 px from the
        // bottom at 1200.
        wordmarkGrande(c, p, (H - 150f))

        return bmp
    }

    /**
     * Placa "recorrido registrado". Recibe la traza ya decodificada (pares lat/lon)
     * y los KM; la dibuja sola a mano, sin mapa de fondo.
     */
    fun placaRecorrido(
        ctx: Context,
        puntos: List<Pair<Double, Double>>,
        km: Double,
        fechaLinda: String,
        titulo: String?,
    ): Bitmap {
        val p = Paleta(ctx)
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(p.fondo)

        bandaSuperior(c, p)
        wordmarkChico(c, p, MARGEN, 150f)

        val chip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambar; typeface = cond; textSize = 40f; letterSpacing = 0.22f
        }
        c.drawText("RECORRIDO", MARGEN, 300f, chip)

        // Título / nombre del viaje (si lo tiene), una o dos líneas.
        val segundaLinea = if (!titulo.isNullOrBlank()) {
            val tPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = p.texto; typeface = black; textSize = 72f
            }
            // At 72 px the title is limited to two lines with an ellipsis. Only the height beyond
            // the first line is returned, and it shifts the route panel down.
            val lay = multilinea(titulo, tPaint, (W - 2 * MARGEN).toInt(), 2)
            c.save(); c.translate(MARGEN, 330f); lay.draw(c); c.restore()
            // What the title takes below its first line.
            (lay.height - lay.getLineBottom(0)).toFloat()
        } else 0f

        // Traza dibujada en un recuadro del panel. A second title line pushes its top down; its
        // bottom stays, so the km and date below keep their place above the word mark.
        val mapTop = 430f + segundaLinea
        // The panel's bottom is fixed at 920, so a two-line title only makes the panel shorter.
        val mapBottom = 430f + 490f
        dibujarTraza(c, p, RectF(MARGEN, mapTop, W - MARGEN, mapBottom), puntos)

        // KM grandes
        val kmTxt = "%.1f".format(km).replace(".", ",")
        // The km value above is formatted with one decimal and any dot is turned into a comma, so
        // 12.34 becomes "12,3".
        val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.texto; typeface = black; textSize = 150f
        }
        val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambar; typeface = black; textSize = 70f
        }
        // The km baseline sits 180 px below the panel, at 1100. The date goes 56 px lower, at
        // 1156, still above the word mark at 1200.
        val baseY = mapBottom + 180f
        c.drawText(kmTxt, MARGEN, baseY, bigPaint)
        // The unit starts 10 px after the measured width of the number, so the two fonts sit side
        // by side on one baseline.
        c.drawText(" km", MARGEN + bigPaint.measureText(kmTxt) + 10f, baseY, unitPaint)

        if (fechaLinda.isNotBlank()) {
            val fPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = p.textoTenue; typeface = regular; textSize = 40f
            }
            c.drawText(fechaLinda, MARGEN, baseY + 56f, fPaint)
        }

        wordmarkGrande(c, p, (H - 150f))
        return bmp
    }

    // ── piezas de diseño ────────────────────────────────────────────────

    private fun bandaSuperior(c: Canvas, p: Paleta) {
        val band = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.ambar }
        // A 14 px amber strip across the full width at the very top.
        c.drawRect(0f, 0f, W.toFloat(), 14f, band)
    }

    private fun wordmarkChico(c: Canvas, p: Paleta, x: Float, y: Float) {
        // "S3NDA" ámbar + "· MOTOS" crema
        val amb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambar; typeface = black; textSize = 56f; letterSpacing = 0.04f
        }
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.texto; typeface = bold; textSize = 56f; letterSpacing = 0.04f
        }
        c.drawText("S3NDA", x, y, amb)
        // The second part starts exactly where the measured first part ends, so the two colours
        // read as one string.
        c.drawText(" · MOTOS", x + amb.measureText("S3NDA"), y, txt)
    }

    private fun wordmarkGrande(c: Canvas, p: Paleta, y: Float) {
        val amb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambar; typeface = black; textSize = 70f; letterSpacing = 0.06f
        }
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.textoTenue; typeface = bold; textSize = 70f; letterSpacing = 0.06f
        }
        val total = amb.measureText("S3NDA") + txt.measureText(" · MOTOS")
        // Centres the two-part mark horizontally using the sum of both measured widths.
        val x = (W - total) / 2f
        c.drawText("S3NDA", x, y, amb)
        c.drawText(" · MOTOS", x + amb.measureText("S3NDA"), y, txt)
    }

    private fun chipAmbar(c: Canvas, p: Paleta, x: Float, y: Float, texto: String) {
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.sobreAmbar; typeface = bold; textSize = 44f
        }
        // The text gets 42 px of padding on each side. The height is 100 px, and a corner radius
        // of h/2 = 50 gives full rounded ends. The baseline at y + 72 sits the 44 px text inside
        // the pill.
        val w = tp.measureText(texto) + 84f
        val h = 44f + 56f
        val rect = RectF(x, y, x + w, y + h)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.ambar }
        c.drawRoundRect(rect, h / 2, h / 2, bg)
        c.drawText(texto, x + 42f, y + 28f + 44f, tp)
    }

    /** "Mini-mapa" ilustrado con la coordenada: grilla + traza + marca de salida. */
    private fun miniMapa(c: Canvas, p: Paleta, r: RectF, lat: Double, lon: Double) {
        // fondo + grilla
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.panel }
        c.drawRoundRect(r, 28f, 28f, bg)
        c.save()
        val clip = android.graphics.Path().apply { addRoundRect(r, 28f, 28f, android.graphics.Path.Direction.CW) }
        // Clipping to the rounded rectangle keeps the square grid and the diagonal from bleeding
        // past the corners. The save here is undone by the restore after the diagonal.
        c.clipPath(clip)
        val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.linea; strokeWidth = 2f }
        // Vertical and horizontal grid lines every 70 px, starting at the box's left and top
        // edges.
        var gx = r.left; while (gx < r.right) { c.drawLine(gx, r.top, gx, r.bottom, grid); gx += 70f }
        var gy = r.top; while (gy < r.bottom) { c.drawLine(r.left, gy, r.right, gy, grid); gy += 70f }
        // traza diagonal decorativa
        val trazaP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.ambarOsc; strokeWidth = 18f; strokeCap = Paint.Cap.ROUND; alpha = 90
        }
        // A fixed decorative stroke, bottom-left to upper-right. It does not depend on lat or lon.
        c.drawLine(r.left + 40f, r.bottom - 40f, r.right - 120f, r.top + 60f, trazaP)
        c.restore()

        // marca de salida en el centro
        val cx = r.centerX(); val cy = r.centerY()
        // The start marker is always drawn at the box centre, outside the clip. The coordinates
        // only appear in the label, as three stacked circles: halo, amber dot and a
        // background-coloured core.
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.ambar; alpha = 60 }
        c.drawCircle(cx, cy, 46f, halo)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.ambar }
        c.drawCircle(cx, cy, 26f, dot)
        val punto = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.fondo }
        c.drawCircle(cx, cy, 10f, punto)

        // etiqueta de coordenadas
        val coord = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.textoTenue; typeface = regular; textSize = 30f
        }
        // Locale.US forces a dot as the decimal separator, with five decimals for each value, in
        // the bottom-left corner.
        c.drawText(String.format(Locale.US, "%.5f, %.5f", lat, lon), r.left + 24f, r.bottom - 24f, coord)
    }

    /** Traza decodificada dentro de un recuadro, normalizada y con marcas de inicio y fin. */
    private fun dibujarTraza(c: Canvas, p: Paleta, r: RectF, puntos: List<Pair<Double, Double>>) {
        val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.panel }
        c.drawRoundRect(r, 32f, 32f, panel)
        // With zero or one point there is nothing to join, so only a centred placeholder is drawn.
        // Returning before save() keeps the save/restore calls paired.
        if (puntos.size < 2) {
            val vacio = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = p.textoTenue; typeface = regular; textSize = 42f; textAlign = Paint.Align.CENTER
            }
            c.drawText("Sin traza disponible", r.centerX(), r.centerY(), vacio)
            return
        }
        c.save()
        val clip = android.graphics.Path().apply { addRoundRect(r, 32f, 32f, android.graphics.Path.Direction.CW) }
        c.clipPath(clip)

        // grilla de fondo
        val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.linea; strokeWidth = 2f; alpha = 120 }
        var gy = r.top; while (gy < r.bottom) { c.drawLine(r.left, gy, r.right, gy, grid); gy += 90f }
        var gx = r.left; while (gx < r.right) { c.drawLine(gx, r.top, gx, r.bottom, grid); gx += 90f }

        // normalizar pares lat/lon a píxeles del recuadro (lat Y invertida: norte arriba)
        var minLat = Double.MAX_VALUE; var maxLat = -Double.MAX_VALUE
        // Bounding box of all points. Each pair is read as first = latitude, second = longitude.
        var minLon = Double.MAX_VALUE; var maxLon = -Double.MAX_VALUE
        for ((la, lo) in puntos) {
            if (la < minLat) minLat = la; if (la > maxLat) maxLat = la
            if (lo < minLon) minLon = lo; if (lo > maxLon) maxLon = lo
        }
        val pad = 70f
        val w = r.width() - 2 * pad
        val h = r.height() - 2 * pad
        // The floor stops a division by zero when every point shares one latitude or longitude, as
        // on a straight east-west ride.
        val dLat = (maxLat - minLat).coerceAtLeast(1e-6)
        val dLon = (maxLon - minLon).coerceAtLeast(1e-6)
        // One shared scale keeps the shape's proportions. Example: an inner box of 772x350 with
        // dLon 0.02 and dLat 0.01 gives min(38600, 35000) = 35000, so the route is 700 px wide.
        val escala = minOf(w / dLon, h / dLat)
        // Centres the scaled route in whichever axis has room left. In the example above,
        // (772-700)/2 = 36 px is added to the left.
        val ox = r.left + pad + (w - dLon * escala) / 2.0
        val oy = r.top + pad + (h - dLat * escala) / 2.0
        fun px(lo: Double) = (ox + (lo - minLon) * escala).toFloat()
        // Subtracting from maxLat flips the axis, so larger latitudes get smaller y values and
        // north ends up at the top.
        fun py(la: Double) = (oy + (maxLat - la) * escala).toFloat()   // norte arriba

        // polilínea
        val path = android.graphics.Path().apply {
            moveTo(px(puntos[0].second), py(puntos[0].first))
            for (i in 1 until puntos.size) lineTo(px(puntos[i].second), py(puntos[i].first))
        }
        // halo de la traza + trazo
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = p.traza; alpha = 70; strokeWidth = 34f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        // The wide translucent halo is stroked first and the 14 px line goes on top of it. Round
        // caps and joins smooth the corners of the polyline.
        c.drawPath(path, halo)
        val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = p.traza; strokeWidth = 14f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        c.drawPath(path, trazo)

        // inicio (verde) y fin (ámbar, más grande)
        val ini = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.verde }
        c.drawCircle(px(puntos.first().second), py(puntos.first().first), 20f, ini)
        val fin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.ambar }
        c.drawCircle(px(puntos.last().second), py(puntos.last().first), 24f, fin)
        val finHole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.fondo }
        // The hole is drawn after the end dot so it stays on top and leaves an amber ring around a
        // background-coloured centre.
        c.drawCircle(px(puntos.last().second), py(puntos.last().first), 9f, finHole)

        // Pairs with the save at the clip, removing the rounded clip before returning.
        c.restore()
    }

    // ── texto ────────────────────────────────────────────────────────────

    /** Multilínea con StaticLayout (ajuste de palabras + maxLines + elipsis). */
    private fun multilinea(texto: String, tp: TextPaint, ancho: Int, maxLineas: Int): StaticLayout {
        // Lines past maxLineas are dropped and the last kept line ends in an ellipsis. Line height
        // is the font height times 1.02.
        return StaticLayout.Builder.obtain(texto, 0, texto.length, tp, ancho)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.02f)
            .setMaxLines(maxLineas)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /** Parte un texto de una línea en varias que entren en [ancho] (para fecha/ubicación). */
    private fun ajustar(texto: String, paint: Paint, ancho: Float): List<String> {
        // Greedy wrap on single spaces. A word wider than ancho gets a line of its own and is
        // never broken.
        val palabras = texto.split(" ")
        val lineas = mutableListOf<String>()
        var actual = StringBuilder()
        for (pa in palabras) {
            val prueba = if (actual.isEmpty()) pa else "$actual $pa"
            // Example at width 100: "uno dos" fits and is kept. When "uno dos tres" does not fit,
            // "uno dos" is emitted and "tres" starts the next line.
            if (paint.measureText(prueba) <= ancho) {
                actual = StringBuilder(prueba)
            } else {
                if (actual.isNotEmpty()) lineas.add(actual.toString())
                actual = StringBuilder(pa)
            }
        }
        // Emits the last partial line. An empty text gives an empty list, so nothing is drawn.
        if (actual.isNotEmpty()) lineas.add(actual.toString())
        return lineas
    }

    // ── compartir ────────────────────────────────────────────────────────

    /** PNG a cacheDir + FileProvider + ACTION_SEND. Devuelve false si falla. */
    fun compartir(ctx: Context, bmp: Bitmap, nombre: String, onError: (String) -> Unit): Boolean {
        return try {
            // Images go into a "compartir" subfolder of the cache directory. A second call with
            // the same nombre overwrites the earlier file.
            val dir = File(ctx.cacheDir, "compartir").apply { if (!exists()) mkdirs() }
            val file = File(dir, "$nombre.png")
            FileOutputStream(file).use {
                // PNG is lossless, so the quality value of 100 does not matter; use closes the
                // stream even if compress fails.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when no matching provider path covers the file, and the
            // catch below takes it.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", file,
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant is set on the send intent and again on the chooser, so the app
                // the user picks can open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, "Compartir")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(chooser)
            true
        } catch (e: Exception) {
            // Any failure along the way, whether writing, building the URI or starting the
            // activity, goes to onError with a fixed message, and the function returns false
            // instead of throwing.
            onError("No pude generar la imagen para compartir.")
            false
        }
    }
}
