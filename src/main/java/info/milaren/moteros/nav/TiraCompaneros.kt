package info.milaren.moteros.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Mapita vertical de los compañeros relativo a vos:
 *  - Fondo tipo "panel" redondeado y un eje central.
 *  - Rótulos adelante / atrás arriba y abajo para ubicar el sentido.
 *  - Rombo YO en el centro.
 *  - Burbuja por compañero: inicial en CÍRCULO que cambia de color según la
 *    distancia (verde cerca, ámbar separándose, ROJO lejos), con un TRIÁNGULO
 *    por encima (adelante) o por debajo (atrás) indicando el rumbo si se conoce.
 *    Los LEJOS se marcan más grandes y con un halo para que se vean de un vistazo.
 *  - Compañeros en la misma franja se agrupan en UNA burbuja con la cantidad,
 *    para no tapar a nadie.
 *  - Al tocarla avisa a qué compañero (o grupo) corresponde, para distinguir.
 *  - Aparece/desaparece con animación.
 */
class TiraCompaneros @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(ctx, attrs, defStyle) {

    enum class Estado { CERCA, SEPARANDO, LEJOS }

    /**
     * @param usuarioId id del compañero.
     * @param rumboConocido false si todavía no tenemos rumbo (posición cruda).
     */
    data class Punto(
        val usuarioId: Int, val alias: String, val estado: Estado,
        val distanciaTexto: String, val normPos: Float, val rumboConocido: Boolean
    )

    /** Compañero tocado (o un representante del grupo tocado). */
    var onTocar: ((Punto) -> Unit)? = null

    private val d = resources.displayMetrics.density

    // Colores (ARGB enteros).
    private val colVerde = 0xFF33D17A.toInt()
    private val colAmbar = 0xFFFFB01E.toInt()
    private val colRojo = 0xFFFF5A5F.toInt()
    private val colYo = 0xFFFFB01E.toInt()
    private val colTrack = 0x55000000
    private val colPanel = 0x66101A22   // panel tipo "cristal" con translucidez
    private val colTexto = 0xFFF4F7F2.toInt()
    private val colTextoTenue = 0xBB9FB2C0.toInt()

    private val pPanel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colPanel }
    private val pTrack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colTrack; strokeWidth = 3f * d; strokeCap = Paint.Cap.ROUND
    }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * d
    }
    private val pHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pHaloRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pTri = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pIni = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0A1620.toInt(); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val pLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colTextoTenue; textAlign = Paint.Align.CENTER; textSize = 10f * d; isFakeBoldText = true
    }

    private val margenV = 26f * d   // lugar arriba/abajo para los rótulos
    private val radioDot = 9f * d
    private val radioYo = 8f * d

    /** Cantidad de franjas verticales (0..N-1); la del medio es la tuya. */
    private val numFranjas = 11

    /** Burbujas vigentes para el toque: (x, y, punto representativo). */
    private val hitboxes = mutableListOf<Triple<Float, Float, Punto>>()

    private var puntos = listOf<Punto>()

    fun setPuntos(nuevos: List<Punto>) {
        puntos = nuevos
        if (nuevos.isNotEmpty()) aparecer() else ocultar()
        invalidate()
    }

    private fun aparecer() {
        // Cancelling first matters because a cancelled fade-out never runs its end action, so it
        // cannot set GONE after the view reappears.
        animate().cancel()
        // Alpha only resets when the view was hidden. If a fade-out is in progress, the fade-in
        // resumes from the current alpha.
        if (visibility != VISIBLE) { alpha = 0f; visibility = VISIBLE }
        animate().alpha(1f).setDuration(220).start()
    }

    private fun ocultar() {
        // While fading out the view is still VISIBLE, so repeated calls restart the fade from the
        // current alpha.
        if (visibility == GONE) return
        animate().cancel()
        animate().alpha(0f).setDuration(200).withEndAction { visibility = GONE }.start()
    }

    private fun colorDe(e: Estado) = when (e) {
        Estado.CERCA -> colVerde
        Estado.SEPARANDO -> colAmbar
        Estado.LEJOS -> colRojo
    }

    /** Clave de franja para agrupar: a cuál "altura" cae cada uno (positivo = adelante = arriba). */
    private fun franjaDe(normPos: Float): Int {
        // Clamps to [-1, 1] and maps +1 to band 0 (top), 0 to band 5 and -1 to band 10. For
        // example, normPos 0.35 gives (0.65 / 2) * 10 = 3.25, which rounds to band 3.
        val f = (1f - normPos.coerceIn(-1f, 1f)) / 2f * (numFranjas - 1)
        return f.roundToInt().coerceIn(0, numFranjas - 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Hitboxes are rebuilt on every draw, so touches always match the bubbles last drawn.
        // Before the first draw a touch finds nothing.
        hitboxes.clear()
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        // Distance from the centre to either end of the axis. Bands 0 and 10 land exactly at
        // margenV and h - margenV.
        val rangoV = cy - margenV

        // Fondo tipo "panel" redondeado.
        val m = 4f * d
        val panel = RectF(m, m, w - m, h - m)
        canvas.drawRoundRect(panel, 18f * d, 18f * d, pPanel)

        // Eje central.
        canvas.drawLine(cx, margenV, cx, h - margenV, pTrack)

        // Rótulos adelante (arriba) y atrás (abajo).
        pLabel.color = colTextoTenue
        canvas.drawText("ADEL.", cx, margenV - 8f * d, pLabel)
        canvas.drawText("ATRAS", cx, h - margenV + 15f * d, pLabel)

        // Rombo YO en el centro.
        val py = Path().apply {
            moveTo(cx, cy - radioYo); lineTo(cx + radioYo, cy)
            lineTo(cx, cy + radioYo); lineTo(cx - radioYo, cy); close()
        }
        pDot.color = colYo
        canvas.drawPath(py, pDot)

        // Agrupar por franja.
        val grupos = puntos.groupBy { franjaDe(it.normPos) }
        // With 11 bands this is 5, the band that normPos 0 falls into, which is the same height as
        // the YO diamond.
        val mitadFranja = numFranjas / 2
        for ((franja, lista) in grupos) {
            // Inverse of franjaDe. Band 0 gives y = margenV, band 5 gives cy and band 10 gives h -
            // margenV.
            val y = cy - (1f - (franja * 2f / (numFranjas - 1))) * rangoV
            // En la franja central (donde está YO) la burbuja se corre a la derecha para no taparlo.
            val xc = if (franja == mitadFranja) cx + radioYo + radioDot + 5f * d else cx

            // Representante del grupo = el más "peligroso" (LEJOS > SEPARANDO > CERCA).
            val representante = lista.maxByOrNull { it.estado.ordinal } ?: lista.first()
            val col = colorDe(representante.estado)
            val lejos = representante.estado == Estado.LEJOS

            if (lista.size > 1) {
                // AGRUPADO: una sola burbuja con la cantidad.
                dibujarGrupo(canvas, xc, y, lista.size, col, lejos)
            } else {
                dibujarUno(canvas, xc, y, lista.first(), col, lejos)
            }
            // For a group, the tap reports the representative, meaning the member with the most
            // severe state.
            hitboxes.add(Triple(xc, y, representante))
        }
    }

    /** Burbuja de UN compañero. Los LEJOS llevan halo. Círculo oscuro con borde = aún sin rumbo. */
    private fun dibujarUno(
        canvas: Canvas, x: Float, y: Float, p: Punto, col: Int, lejos: Boolean
    ) {
        val dr = if (lejos) radioDot * 1.3f else radioDot
        if (lejos) dibujarHalo(canvas, x, y, dr)

        // Triángulo del rumbo (solo si ya tenemos rumbo): apunta arriba = adelante; abajo = atrás.
        if (p.rumboConocido) {
            pTri.color = col
            // normPos exactly 0 counts as ahead, so its triangle is drawn above the bubble.
            val puntaY = if (p.normPos >= 0) y - dr - 3f * d else y + dr + 3f * d
            // dir puts the apex 7dp beyond the base, away from the bubble: upward when ahead,
            // downward when behind.
            val dir = if (p.normPos >= 0) -1f else 1f
            val tri = Path().apply {
                moveTo(x, puntaY + dir * 7f * d)
                lineTo(x - 5f * d, puntaY); lineTo(x + 5f * d, puntaY); close()
            }
            canvas.drawPath(tri, pTri)
        }

        // Uses the first character after trimming, uppercased. An empty or blank alias shows "?".
        val inicial = p.alias.trim().take(1).uppercase().ifBlank { "?" }
        pIni.textSize = 11f * d
        if (p.rumboConocido) {
            pDot.color = col
            canvas.drawCircle(x, y, dr, pDot)
            pIni.color = 0xFF0A1620.toInt()
            canvas.drawText(inicial, x, y + 4f * d, pIni)
        } else {
            // Sin rumbo: círculo oscuro con borde del color — no hay triángulo.
            pDot.color = 0xDD101A22.toInt()
            canvas.drawCircle(x, y, dr, pDot)
            pRing.color = col
            canvas.drawCircle(x, y, dr, pRing)
            pIni.color = colTexto
            canvas.drawText(inicial, x, y + 4f * d, pIni)
        }
    }

    /** Burbuja GRUPAL: círculo del color del más peligroso, con la cantidad adentro. */
    private fun dibujarGrupo(
        canvas: Canvas, x: Float, y: Float, cuenta: Int, col: Int, lejos: Boolean
    ) {
        // A group is 9dp * 1.5 = 13.5dp in radius, or 15.5dp when LEJOS.
        val dr = radioDot * 1.5f * (if (lejos) 1.15f else 1f)
        if (lejos) dibujarHalo(canvas, x, y, dr)
        pDot.color = col
        canvas.drawCircle(x, y, dr, pDot)
        pRing.color = 0x33000000
        canvas.drawCircle(x, y, dr, pRing)
        pIni.color = 0xFF0A1620.toInt()
        // Two-digit counts get a smaller size so they fit inside the circle.
        pIni.textSize = (if (cuenta >= 10) 11f else 13f) * d
        canvas.drawText(cuenta.toString(), x, y + 4.5f * d, pIni)
    }

    private fun dibujarHalo(canvas: Canvas, x: Float, y: Float, r: Float) {
        // Same red as colRojo, only with lower alpha.
        pHalo.color = 0x44FF5A5F
        canvas.drawCircle(x, y, r + 7f * d, pHalo)
        pHaloRing.color = 0x99FF5A5F.toInt()
        pHaloRing.strokeWidth = 2.5f * d
        canvas.drawCircle(x, y, r + 4f * d, pHaloRing)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val tx = event.x; val ty = event.y
            var mejor: Punto? = null
            var mejorDist = Float.MAX_VALUE
            for ((x, y, p) in hitboxes) {
                val dist = hypot(tx - x, ty - y)
                if (dist < mejorDist) { mejorDist = dist; mejor = p }
            }
            // The nearest bubble wins, but only within 9dp * 2.4 = 21.6dp of its centre. Touches
            // further away fall through to the default handling.
            if (mejor != null && mejorDist <= radioDot * 2.4f) {
                onTocar?.invoke(mejor)
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Always reports the click as handled. The super call still fires any click listener and its
     * accessibility event.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
