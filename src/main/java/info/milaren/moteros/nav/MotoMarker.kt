package info.milaren.moteros.nav

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

/**
 * Marcador de posición de la moto sobre el mapa: halo + cono de dirección + dot blanco con núcleo.
 *
 * Se rasteriza a 64 dp (mínimo 64 px). El cono mira hacia arriba (0°).
 */
object MotoMarker {

    /** Color del punto, del halo y del cono. */
    private const val DOT = 0xFF4285F4.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    /**
     * Masks out alpha so each paint can set its own; the cone uses it to fade from 0xB4 to fully
     * transparent.
     */
    private const val RGB = 0x00FFFFFF // máscara de color sin alfa

    /**
     * @param density [android.util.DisplayMetrics] density.
     */
    fun bitmap(density: Float): Bitmap {
        // Never below 64 px even at density under 1; density 2.0 gives 128 px.
        val size = (64f * density).toInt().coerceAtLeast(64)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val s = size.toFloat()
        val cx = s / 2f
        val cy = s / 2f

        // Medidas relativas al tamaño: dot 0.115, anillo blanco dot + 0.032, halo 0.34,
        // punta del cono en y = cy - halo*1.05, base del cono ±0.19*s.
        val rDot = s * 0.115f
        val rRing = rDot + s * 0.032f
        val rHalo = s * 0.34f
        // The tip sits 5 % past the halo edge; at 128 px, rHalo ≈ 43.5 and tipY ≈ 18.3.
        val tipY = cy - rHalo * 1.05f
        val halfBase = s * 0.19f

        // Halo relleno + anillo apenas marcado.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // alpha must come after color, since setting color also resets alpha.
            color = DOT; alpha = 38; style = Paint.Style.FILL
        }.also { c.drawCircle(cx, cy, rHalo, it) }
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DOT; alpha = 64; style = Paint.Style.STROKE
            strokeWidth = s * 0.007f
        }.also { c.drawCircle(cx, cy, rHalo, it) }

        // Cono de la base a la punta, desvaneciéndose hacia la punta.
        val cono = Path().apply {
            moveTo(cx, cy)
            lineTo(cx - halfBase, tipY)
            lineTo(cx + halfBase, tipY)
            close()
        }
        val conoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                cx, cy, cx, tipY,
                (0xB4 shl 24) or (DOT and RGB),
                DOT and RGB,
                Shader.TileMode.CLAMP,
            )
        }
        // Drawing order is the stacking order: halo, cone, shadow, white ring, core; each covers
        // the one before.
        c.drawPath(cono, conoPaint)

        // Sombra desplazada + anillo blanco + núcleo.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The shadow is drawn before the white ring and nudged down so only its lower edge
            // shows.
            color = 0x44000000
            style = Paint.Style.FILL
        }.also { c.drawCircle(cx, cy + s * 0.015f, rRing + s * 0.012f, it) }
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE; style = Paint.Style.FILL }
            .also { c.drawCircle(cx, cy, rRing, it) }
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DOT; style = Paint.Style.FILL }
            .also { c.drawCircle(cx, cy, rDot, it) }

        return bmp
    }

    /** Mismo bitmap que [bitmap]. */
    fun bitmapStill(density: Float): Bitmap = bitmap(density)
}
