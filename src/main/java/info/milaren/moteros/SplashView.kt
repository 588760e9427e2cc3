package info.milaren.moteros

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.max
import kotlin.math.min

/**
 * Custom view that draws the S3NDA splash. State is driven by a single [progress]
 * (0 → 1) animation.
 *
 * Timeline (progress):
 *   0.00 – 0.62  → the apex glyph traces itself in.
 *   0.45 – 1.00  → the S3NDA wordmark and the tagline fade in beneath it.
 */
class SplashView(context: Context) : View(context) {

    // ── Palette ──
    private val asphalt = 0xFF0A1620.toInt()   // #0A1620 midground
    private val textLight = 0xFFF4F7F2.toInt() // #F4F7F2 primary text
    private val amberWarm = 0xFFFF6A00.toInt() // #FF6A00 route gradient start
    private val amberBright = 0xFFFFB01E.toInt() // #FFB01E route gradient end
    private val amberLabel = 0xFFFF9E16.toInt() // wordmark tagline

    // The glyph, authored in its own 100×100 box and scaled to `size` in onSizeChanged.
    private val glyph = Path().apply {
        // Coordinates are in the 100×100 authoring box. Scale maps 100 units to `size` pixels.
        moveTo(70f, 32f)
        cubicTo(70f, 20f, 50f, 15f, 39f, 24f)
        cubicTo(27f, 34f, 35f, 48f, 51f, 52f)
        cubicTo(67f, 56f, 74f, 69f, 62f, 78f)
        cubicTo(52f, 86f, 34f, 82f, 31f, 70f)
    }
    /**
     * Screen-space copy of the glyph, rebuilt on every size change.
     */
    private val glyphMatrixPath = Path()
    private var glyphMeasure: PathMeasure? = null
    /**
     * Stays 0 until onSizeChanged. onDraw skips the trace while the measure is null or the length
     * is 0.
     */
    private var glyphLen = 0f

    private var scale = 1f
    private var offX = 0f        // top-left of the size×size glyph box
    private var offY = 0f

    // ── Paints ──
    private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val lanePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = asphalt
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint().apply { color = asphalt }
    private val wordPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        letterSpacing = 0.42f
        color = amberLabel
    }

    private var progress = 0f
    private var animator: ValueAnimator? = null

    fun start(onEnd: () -> Unit) {
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1300
            interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // onDetachedFromWindow removes this listener before its cancel(), so onEnd runs only
                // when the animation plays to its end.
                override fun onAnimationEnd(a: Animator) = onEnd()
            })
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)

        // Layout: glyph centred horizontally, ~30% of shorter edge.
        val size = min(w, h) * 0.30f
        // For example, at 1080×1920: size 324, scale 3.24, offX 378, offY 576.
        scale = size / 100f
        offX = (w - size) / 2f
        offY = h * 0.30f

        val m = Matrix().apply {
            setScale(scale, scale)
            // Scale first, then translate, so the box origin lands at (offX, offY).
            postTranslate(offX, offY)
        }
        glyph.transform(m, glyphMatrixPath)
        glyphMeasure = PathMeasure(glyphMatrixPath, false)
        glyphLen = glyphMeasure!!.length

        // Scale-relative strokes.
        routePaint.strokeWidth = 19f * scale
        lanePaint.strokeWidth = 3.2f * scale
        // Dashes are 7 units on and 13 off, scaled with the glyph.
        lanePaint.pathEffect = DashPathEffect(floatArrayOf(7f * scale, 13f * scale), 0f)
        routePaint.shader = LinearGradient(
            offX, offY, offX + size, offY + size,
            amberWarm, amberBright, Shader.TileMode.CLAMP
        )

        // Soft amber bloom behind the glyph, centred on it.
        val gx = offX + size / 2f
        val gy = offY + size / 2f
        // drawPaint fills the whole canvas, but CLAMP leaves everything beyond 0.95×size at the
        // transparent end colour.
        glowPaint.shader = RadialGradient(
            gx, gy, size * 0.95f,
            intArrayOf(0x55FF8A1E, 0x00000000), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )

        wordPaint.textSize = min(w, h) * 0.12f
        labelPaint.textSize = min(w, h) * 0.04f
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // Ambient glow.
        glowPaint.alpha = (0xBE * clamp01(progress / 0.6f)).toInt()
        canvas.drawPaint(glowPaint)

        // The glyph traces itself in.
        val m = glyphMeasure
        if (m != null && glyphLen > 0f) {
            // The trace is complete at progress 0.62.
            val pRoute = clamp01(progress / 0.62f)
            val seg = Path()
            // Draw the segment [len*(1-p) .. len] => tail-in effect as p grows.
            m.getSegment(glyphLen * (1f - pRoute), glyphLen, seg, true)
            canvas.drawPath(seg, routePaint)
            // Dashed lane drawn over the route stroke.
            canvas.drawPath(seg, lanePaint)
        }

        // Wordmark + tagline resolve once the glyph has mostly traced.
        val pWord = clamp01((progress - 0.45f) / 0.55f)
        if (pWord > 0f) {
            // Must match the size computed in onSizeChanged.
            val size = min(width, height) * 0.30f
            val baseline = offY + size + wordPaint.textSize * 1.15f
            drawWordmark(canvas, width / 2f, baseline, pWord)

            labelPaint.alpha = (255 * pWord).toInt()
            val tagline = "MOTOS"
            val tw = labelPaint.measureText(tagline)
            canvas.drawText(tagline, width / 2f - tw / 2f, baseline + labelPaint.textSize * 1.6f, labelPaint)
        }
    }

    private fun drawWordmark(canvas: Canvas, cx: Float, baseline: Float, alpha: Float) {
        val parts = listOf("s" to textLight, "3" to amberBright, "nda" to textLight)
        // Manual kerning: honour a negative letter-spacing across the joined string.
        wordPaint.letterSpacing = -0.03f
        var total = 0f
        // The total width centres the three differently coloured pieces as one word.
        for ((s, _) in parts) total += wordPaint.measureText(s)

        var x = cx - total / 2f
        for ((s, color) in parts) {
            wordPaint.color = color
            // Set after color, because setting the colour also overwrites alpha.
            wordPaint.alpha = (255 * alpha).toInt()
            canvas.drawText(s, x, baseline, wordPaint)
            x += wordPaint.measureText(s)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.removeAllListeners()
        animator?.cancel()
    }

    private fun clamp01(v: Float) = min(1f, max(0f, v))
}
