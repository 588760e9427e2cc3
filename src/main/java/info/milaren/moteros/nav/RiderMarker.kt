package info.milaren.moteros.nav

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Íconos del marcador de ubicación propio, dibujados a mano sobre un bitmap cuadrado.
 */
object RiderMarker {

    private const val AMBER = 0xFFFFB01E.toInt()
    private const val BLANCO = 0xFFFFFFFF.toInt()
    private const val ASPHALT = 0xFF0A1620.toInt()

    /**
     * Flecha = rumbo: disco ámbar con borde asfalto y sombrita, con una punta triangular
     * ámbar hacia arriba. El disco está corrido hacia abajo para dejar lugar a la punta.
     */
    fun bitmap(density: Float): Bitmap {
        // Scales 34 dp by density with a 36 px floor: density 1 gives 36 px, density 3 gives 102
        // px.
        val sizePx = (34f * density).toInt().coerceAtLeast(36)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val w = sizePx.toFloat()
        val h = sizePx.toFloat()
        val cx = w / 2f
        val cy = h * 0.56f                 // el punto de ubicación no es el centro por la punta
        val r = w * 0.30f
        // The tip's base sits 0.2r above the disc center, inside the disc, so the disc drawn
        // afterwards hides the base. At 102 px: cy 57.12, r 30.6, base y 51.0, apex y 6.12.
        val bodyTop = cy - r * 0.20f

        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66000000 }
        canvas.drawCircle(cx, cy + w * 0.03f, r, shadow)

        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = AMBER }
        val tipHalf = w * 0.14f
        val tipY = h * 0.06f
        val path = Path().apply {
            moveTo(cx - tipHalf, bodyTop)
            lineTo(cx + tipHalf, bodyTop)
            lineTo(cx, tipY)
            close()
        }
        canvas.drawPath(path, body)

        val core = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = AMBER }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = ASPHALT; strokeWidth = w * 0.07f
        }
        // Fill before ring so the border stays on top. The stroke straddles radius r, with half of
        // it outside the disc.
        canvas.drawCircle(cx, cy, r, core)
        canvas.drawCircle(cx, cy, r, ring)
        return bmp
    }

    /**
     * Puck sin rumbo: disco blanco con borde asfalto y sombrita, centrado en el bitmap.
     */
    fun bitmapPuck(density: Float): Bitmap {
        // Floor of 34 px: at density 1 the 32 dp size is raised to 34.
        val sizePx = (32f * density).toInt().coerceAtLeast(34)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val w = sizePx.toFloat()
        val cy = w / 2f
        // Radius plus half the stroke must stay under w/2: at 34 px, 11.56 + 1.28 = 12.84, under
        // 17.
        val r = w * 0.34f

        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55000000 }
        canvas.drawCircle(cy, cy + w * 0.03f, r + w * 0.02f, shadow)

        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = BLANCO }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = ASPHALT; strokeWidth = w * 0.075f
        }
        canvas.drawCircle(cy, cy, r, body)
        canvas.drawCircle(cy, cy, r, ring)
        return bmp
    }
}
