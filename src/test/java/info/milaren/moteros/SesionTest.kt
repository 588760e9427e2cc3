/*
 * Robolectric tests of signing in to the community screen. With no stored token, ComunidadActivity
 * starts AuthActivity for a result and closes when that comes back cancelled. Creating an account
 * or logging in through AuthActivity stores a token. Pending terms show a dialog whose acceptance
 * reaches the Social server, and an expired or unknown token leads to exactly one new sign-in
 * screen. The helpers comunidad and enviar drive the screens, Entorno.esperar waits on each
 * asynchronous request, and emails built from System.nanoTime keep accounts from different tests
 * apart.
 */
package info.milaren.moteros

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.social.SocialApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Social

@RunWith(Corredor::class)
class SesionTest {
    /**
     * A getter, so each use reads the application of the running test rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun preparar() { Entorno.preparar() }

    /** Comunidad abierta; devuelve la pantalla y el pedido de AuthActivity que abrió (o null). */
    private fun comunidad(): Pair<ComunidadActivity, Intent?> {
        val c = Robolectric.buildActivity(ComunidadActivity::class.java).setup().get()
        // The intent is null when nothing was started for a result, as happens when a token is
        // already stored.
        return c to shadowOf(c).nextStartedActivityForResult?.intent
    }

    /** AuthActivity: elige el modo, escribe y aprieta la acción; espera a que termine o muestre un error. */
    private fun enviar(a: AuthActivity, crear: Boolean, email: String, pass: String): String? {
        // The mode is chosen first because it decides whether btnAccion creates an account or logs
        // in.
        a.findViewById<View>(if (crear) R.id.btnModoCrear else R.id.btnModoEntrar).performClick()
        a.findViewById<EditText>(R.id.txtEmail).setText(email)
        a.findViewById<EditText>(R.id.txtPass).setText(pass)
        val accion = a.findViewById<View>(R.id.btnAccion)
        accion.performClick()
        Entorno.esperar { a.isFinishing || accion.isEnabled }   // mientras va el pedido, el botón queda apagado
        // Null means the screen finished, so the action succeeded; otherwise the visible error
        // text is returned, for example for a wrong password.
        return if (a.isFinishing) null else a.findViewById<TextView>(R.id.txtAuthError).text.toString()
    }

    @Test
    fun sinTokenComunidadPideEntrarYCancelarLaCierra() {
        // Without a stored token, ComunidadActivity must go through AuthActivity.
        SocialApi.olvidarToken(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnComunidad).performClick()
        val aComunidad = shadowOf(main).nextStartedActivity
        assertEquals(ComunidadActivity::class.java.name, aComunidad.component!!.className)
        val c = Robolectric.buildActivity(ComunidadActivity::class.java, aComunidad).setup().get()
        val aAuth = shadowOf(c).nextStartedActivityForResult
        assertEquals(AuthActivity::class.java.name, aAuth.intent.component!!.className)

        val auth = Robolectric.buildActivity(AuthActivity::class.java, aAuth.intent).setup().get()
        auth.findViewById<View>(R.id.btnAuthVolver).performClick()
        assertTrue(auth.isFinishing)
        // Robolectric does not pass results between activities by itself, so the result code set
        // by the back button is handed over by hand, and ComunidadActivity then finishes.
        shadowOf(c).receiveResult(aAuth.intent, shadowOf(auth).resultCode, null)
        assertTrue(c.isFinishing)
    }

    @Test
    fun crearCuentaGuardaElTokenYAbreComunidad() {
        SocialApi.olvidarToken(app)
        val (c, aAuth) = comunidad()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, aAuth).setup().get()
        // nanoTime keeps this email from matching any account made by another test.
        val email = "nuevo" + System.nanoTime() + "@test.ar"
        // 'corta77' has 7 characters, one short of the minimum of 8.
        assertEquals("La contraseña tiene que tener al menos 8 caracteres.", enviar(auth, true, email, "corta77"))
        assertEquals("Escribí un email válido.", enviar(auth, true, "sin-arroba.test.ar", "clave-segura"))
        assertFalse(Social.usuarios.values.any { it.email == email })   // lo rechazó la app, sin ir al servidor

        assertNull(enviar(auth, true, email, "clave-segura"))
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertTrue(SocialApi.hayToken(app))
        // RESULT_OK keeps the community screen open, unlike the cancelled case in the first test.
        shadowOf(c).receiveResult(aAuth!!, Activity.RESULT_OK, null)
        assertFalse(c.isFinishing)

        // A fresh AuthActivity that reuses the email just registered checks that the server
        // rejects duplicates.
        val otra = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertEquals("Ese email ya está registrado. Probá iniciar sesión.", enviar(otra, true, email, "otra-clave-larga"))
    }

    @Test
    fun entrarConEmailYContrasena() {
        val usuario = "login" + System.nanoTime()
        Entorno.nuevaCuenta(usuario)
        SocialApi.olvidarToken(app)
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertEquals("Email o contraseña incorrectos.", enviar(auth, false, "$usuario@test.ar", "otra-cosa"))
        // A failed login must not leave a token behind.
        assertFalse(SocialApi.hayToken(app))
        assertNull(enviar(auth, false, "$usuario@test.ar", "clave-segura"))
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertTrue(SocialApi.hayToken(app))
    }

    @Test
    fun lasNormasPendientesSeMuestranYAceptarlasQuedaRegistrado() {
        var id = -1
        // Registering through SocialApi stores a token without AuthActivity, and the new account
        // has not yet accepted the terms.
        SocialApi.register(app, "normas" + System.nanoTime() + "@test.ar", "clave-segura") { r ->
            id = r.body!!.getJSONObject("usuario").getInt("id")
        }
        // The callback runs asynchronously, so id stays -1 until the response arrives.
        Entorno.esperar { id > 0 }
        val (_, aAuth) = comunidad()
        // With a token stored, no sign-in screen is requested.
        assertNull(aAuth)
        // The dialog appears only after the server reports pending terms, so the test waits for
        // it.
        Entorno.esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Acepto", d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting must store the current VERSION_TERMINOS on the server's copy of the user.
        Entorno.esperar { Social.usuarios[id]!!.terminosAceptados == Social.VERSION_TERMINOS }
    }

    @Test
    fun unTokenVencidoODesconocidoVuelveAPedirEntrar() {
        // Vencimientos maps each token to its expiry and tokens maps it to a user id, so every
        // token of this account gets an expiry of 0.
        val id = Entorno.nuevaCuenta()
        // La app no tiene cómo envejecer un token: se lo vence en el servidor.
        Social.vencimientos.keys.filter { Social.tokens[it] == id }.forEach { Social.vencimientos[it] = 0L }
        // null keeps the expired token stored by nuevaCuenta; the other string is a token the
        // server never issued.
        for (token in listOf(null, "token-que-no-existe")) {
            token?.let { SocialApi.guardarToken(app, it) }
            val c = Robolectric.buildActivity(ComunidadActivity::class.java).setup().get()
            Entorno.esperar { !SocialApi.hayToken(app) }   // varios pedidos fallan a la vez: una sola pantalla de entrar
            // A condition that never holds makes esperar run out its 500 limit, and runCatching
            // swallows whatever it throws.
            runCatching { Entorno.esperar(500) { false } }   // deja llegar las demás respuestas fallidas
            assertEquals(AuthActivity::class.java.name, shadowOf(c).nextStartedActivityForResult.intent.component!!.className)
            // A second pending start would mean one sign-in screen per failed request.
            assertNull(shadowOf(c).nextStartedActivityForResult)
        }
    }
}
