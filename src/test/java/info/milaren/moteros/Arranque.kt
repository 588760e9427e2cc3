package info.milaren.moteros

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque del programa (no es una prueba: `mvn test -Dtest=Arranque`). Hace la parte del anfitrión:
 * levanta el servidor sustituto, abre SplashActivity bajo Robolectric, deja que pase a MainActivity y guarda
 * la pantalla principal en target/pantalla-principal.png y sus textos visibles en target/pantalla-principal.txt.
 */
@RunWith(Corredor::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Arranque {
    @Test
    fun arrancar() {
        Entorno.preparar()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        Dispositivos.registrar()   // la placa del manubrio (BLE) y OsmAnd
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -34.6037; longitude = -58.3816 })

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Entorno.esperar { shadowOf(app).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Deja llegar las respuestas del servidor (clima, capas) antes de la foto.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        val raiz = main.window.decorView
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/pantalla-principal.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val textos = ArrayList<String>()
        fun recorrer(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) textos.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) recorrer(v.getChildAt(i))
        }
        recorrer(raiz)
        File("target/pantalla-principal.txt").writeText(textos.joinToString("\n") + "\n")
        println("Pantalla principal: target/pantalla-principal.png, textos en target/pantalla-principal.txt")
    }
}
