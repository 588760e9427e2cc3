/*
 * Covers the start-up screens. The splash hands over to MainActivity through a started intent, and
 * a back press during the splash animation leaves no activity started. The theme buttons store a
 * TemaPrefs value and also set AppCompat's default night mode. Each test begins with
 * Entorno.preparar.
 */
package info.milaren.moteros

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(Corredor::class)
class PantallaPrincipalTest {
    @Before fun preparar() { Entorno.preparar() }

    @Test
    fun elSplashPasaAlMapaConSuLineaDeEstado() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash does not start MainActivity while setup runs, so the intent is read only once
        // the condition sees one queued. peek leaves the intent queued, so the next line can take
        // it.
        Entorno.esperar { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.map).visibility)
        assertTrue(main.findViewById<TextView>(R.id.txtStatus).isShown)
    }

    @Test
    fun volverDuranteElSplashNoAbreElMapa() {
        val app = RuntimeEnvironment.getApplication()
        // With frames paused, the 300 ms idle below leaves the splash partway through, and the
        // back press lands before any hand-over.
        ShadowChoreographer.setPaused(true)   // la animación avanza solo con el reloj
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))   // en pantalla, a mitad de la animación
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // Even after the splash is torn down, nothing may have been queued to start, so a delayed
        // hand-over would fail here.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun elSelectorDeTemaGuardaYAplicaElModo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnTemaOscuro).performClick()
        assertEquals(TemaPrefs.OSCURO, TemaPrefs.leer(main))
        // Each button has to change both the stored preference and the process-wide night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        main.findViewById<View>(R.id.btnTemaSistema).performClick()
        assertEquals(TemaPrefs.SISTEMA, TemaPrefs.leer(main))
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}
