/*
 * Drives MainActivity under Robolectric against the social server to check the safety features:
 * emergency contacts, sending and receiving SOS, location sharing by link or with the group, and
 * the live companions view. Each test creates fresh accounts with Entorno.nuevaCuenta, seeds
 * server state through SocialApi calls wrapped in pedir, then opens the screen with abrir and
 * clicks its views. Dialogs are picked up through ShadowDialog by dialogoNuevo, while started SMS,
 * share and service intents are read from the shadow application. Tests that depend on polling
 * advance the main looper clock with idleFor so the timers fire. Random places and aliases keep
 * each test's data apart from what other tests leave on the server.
 */
package info.milaren.moteros

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import info.milaren.moteros.nav.CompanerosNav
import info.milaren.moteros.nav.TiraCompaneros
import info.milaren.moteros.social.CompartirPrefs
import info.milaren.moteros.social.CompartirSesion
import info.milaren.moteros.social.Privacidad
import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.SosActiva
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs
import kotlin.random.Random

/** SOS, contactos de emergencia, compartir la ubicación y los compañeros en vivo, desde la pantalla principal. */
@RunWith(Corredor::class)
class SeguridadTest {
    /**
     * Runs before every test so each one starts from the state Entorno sets up.
     */
    @Before fun preparar() { Entorno.preparar() }

    /**
     * A getter rather than a stored value, so each use reads the application of the test currently
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun losContactosDeEmergenciaSeListanAgreganYBorran() {
        // The new account has no contacts, so the list starts empty and the first add leaves
        // exactly one entry.
        Entorno.nuevaCuenta()
        val main = abrir().get()
        main.findViewById<View>(R.id.btnContactosEmergencia).performClick()
        // With null as the previous dialog, any showing dialog counts, here the contact list
        // opened by the button.
        var d = dialogoNuevo(null)
        // The list dialog's positive button opens the add form that agregar fills in.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving a valid contact reopens the list, which shows name, phone and relation in one
        // line.
        d = agregar(dialogoNuevo(d), "Mamá", "+54 11 5555-1234", "madre")
        assertEquals(listOf("Mamá · +54 11 5555-1234 (madre)"), items(d))

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An unreadable phone keeps the form open instead of reopening the list, so no new dialog
        // is awaited.
        agregar(dialogoNuevo(d), "Tío", "no tengo", "", nuevo = false)
        Entorno.esperar { ShadowToast.getTextOfLatestToast() == "Ese teléfono no parece válido." }

        // Four more contacts are added straight through the API, bringing the total to the limit
        // of five checked below.
        repeat(4) { i -> pedir<SocialApi.Resp> { SocialApi.agregarContactoEmergencia(app, "Amigo $i", "11400000$i", null, it) } }
        main.findViewById<View>(R.id.btnContactosEmergencia).performClick()
        d = dialogoNuevo(d)
        assertEquals(5, items(d).size)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A sixth contact with a valid phone is still refused, and only the toast below reports
        // it.
        agregar(dialogoNuevo(d), "Sexto", "1144445555", "", nuevo = false)
        Entorno.esperar { ShadowToast.getTextOfLatestToast() == "Ya tenés 5 contactos de emergencia (es el máximo)." }

        main.findViewById<View>(R.id.btnContactosEmergencia).performClick()
        d = dialogoNuevo(d)
        // Tapping the first entry opens a confirmation; its positive button deletes the entry, and
        // the list that reopens is checked next.
        d.listView.performItemClick(null, 0, 0)
        d = dialogoNuevo(d)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        d = dialogoNuevo(d)
        // Only the names are compared, cutting each line at " · ", because "Mamá" was the first
        // entry and is the one removed.
        assertEquals(listOf("Amigo 0", "Amigo 1", "Amigo 2", "Amigo 3"), items(d).map { it.substringBefore(" · ") })
    }

    @Test
    fun elSosAvisaACadaContactoConElLinkVivoYQuedaHastaResolverlo() {
        Entorno.nuevaCuenta()
        // Two contacts mean two SMS intents are expected once the SOS is confirmed.
        for (tel in listOf("1155550001", "1155550002"))
            pedir<SocialApi.Resp> { SocialApi.agregarContactoEmergencia(app, "Contacto $tel", tel, null, it) }
        val (lat, lon) = lugar()
        ubicar(lat, lon)
        val ctl = abrir()
        val main = ctl.get()
        main.findViewById<View>(R.id.btnSos).performClick()
        // The SOS button asks first, and confirming it sends the alert.
        dialogoNuevo(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val sms = ArrayList<Intent>()
        // Each read of nextStartedActivity removes that intent, so they are gathered on each wait
        // until two have arrived.
        Entorno.esperar { shadowOf(app).nextStartedActivity?.let { sms.add(it) }; sms.size == 2 }
        // Sorted because the order in which the two messages start is not relied on.
        assertEquals(listOf("smsto:1155550001", "smsto:1155550002"), sms.map { it.dataString }.sorted())
        for (i in sms) {
            assertEquals(Intent.ACTION_SENDTO, i.action)
            val texto = i.getStringExtra("sms_body")!!
            // Each body must carry the exact position as mlat/mlon and a live /ver/ link.
            assertTrue(texto, texto.contains("mlat=$lat&mlon=$lon") && Regex("Seguime en vivo: http\\S+/ver/").containsMatchIn(texto))
        }
        // Takes the started sharing-service intent off the queue; the SOS also starts live
        // sharing.
        servicioCompartir()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.sosPanel).visibility)
        assertEquals("🆘 SOS activo", main.findViewById<TextView>(R.id.txtSosActivo).text.toString())

        // Vuelvo a la pantalla: el panel sale de sosMia; resolver lo cierra.
        ctl.pause().stop().destroy()
        // A fresh activity after the old one is destroyed must rebuild the panel from the server
        // alone.
        val otra = abrir().get()
        Entorno.esperar { otra.findViewById<View>(R.id.sosPanel).visibility == View.VISIBLE }
        // The id of my own SOS is kept to feed a stale poll response later.
        val mio = otra.miSosId!!
        otra.findViewById<View>(R.id.btnSosResolver).performClick()
        // Resolving hides the panel once the server answers.
        Entorno.esperar { otra.findViewById<View>(R.id.sosPanel).visibility == View.GONE }
        // Un polleo que salió antes de resolverlo y contesta después no me avisa el mío.
        SosPollRespuesta(otra)(SocialApi.Resp(true, 200, null, null, null), listOf(SosActiva.from(JSONObject().put("id", mio))))
        assertEquals("SOS resuelto. ¡Qué bueno!", otra.txtStatus.text.toString())
        // With the SOS resolved the server reports no active SOS of mine, so pedir yields null,
        // which is why the type is Any?.
        assertNull(pedir<Any?> { cb -> SocialApi.sosMia(app) { _, a -> cb(a) } })
    }

    @Test
    fun elSosDeOtroMoteroCercaSeAvisaAlPollear() {
        val (lat, lon) = lugar()
        // A random alias keeps the expected title unique on the server.
        val caido = "caido" + Random.nextInt(1_000_000)
        Entorno.nuevaCuenta(caido)
        pedir<SocialApi.Resp> { cb -> SocialApi.sosActivar(app, lat, lon, "Me caí en la curva") { r, _, _ -> cb(r) } }
        Entorno.nuevaCuenta()
        // The second account reports a spot 0.009° of latitude north; 0.009 × about 111 km per
        // degree gives roughly 1.0 km, the distance shown below with a decimal comma.
        pedir<SocialApi.Resp> { SocialApi.reportarPosicion(app, lat + 0.009, lon, null, null, it) }

        val main = abrir().get()
        val d = dialogoNuevo(null)
        assertEquals("🆘 $caido pide ayuda", titulo(d))
        // The status line repeats the title and adds the distance.
        assertEquals("🆘 $caido pide ayuda a 1,0 km", main.txtStatus.text.toString())
    }

    @Test
    fun cadaSosEntranteSuenaUnaVezYElMioNunca() {
        val (lat, lon) = lugar()
        val a = "alerta" + Random.nextInt(1_000_000)
        Entorno.nuevaCuenta(a)
        pedir<SocialApi.Resp> { cb -> SocialApi.sosActivar(app, lat, lon, null) { r, _, _ -> cb(r) } }
        val c = "alertc" + Random.nextInt(1_000_000)
        Entorno.nuevaCuenta(c)
        // The token of account c is stored so that c can raise its SOS later, after the screen is
        // already open.
        val tokenC = tokenActual()
        Entorno.nuevaCuenta()
        val yo = tokenActual()
        // My position is 0.01° of longitude east, which is at most about 1.1 km at the latitudes
        // lugar picks, so the other alerts count as nearby.
        pedir<SocialApi.Resp> { SocialApi.reportarPosicion(app, lat, lon + 0.01, null, null, it) }
        pedir<SocialApi.Resp> { cb -> SocialApi.sosActivar(app, lat, lon + 0.01, null) { r, _, _ -> cb(r) } }

        // Mi SOS ya estaba activo al volver a la pantalla: el panel vuelve y el polleo no me avisa el mío.
        val main = abrir().get()
        // This dialog is the alert for a's SOS shown when the screen opens; mine raises none.
        dialogoNuevo(null)
        Entorno.esperar { main.findViewById<View>(R.id.sosPanel).visibility == View.VISIBLE }
        // Switching to c's token, raising c's SOS and switching back lets the SOS arrive while the
        // screen is already polling.
        SocialApi.guardarToken(app, tokenC)
        pedir<SocialApi.Resp> { cb -> SocialApi.sosActivar(app, lat, lon, null) { r, _, _ -> cb(r) } }
        SocialApi.guardarToken(app, yo)
        // Thirty seconds of clock give the poll time to fire and pick up c's SOS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Exactly two dialogs, a's and c's, prove each SOS alerted once and mine never did.
        Entorno.esperar { ShadowDialog.getShownDialogs().size == 2 }
        assertEquals(listOf("🆘 $a pide ayuda", "🆘 $c pide ayuda"), ShadowDialog.getShownDialogs().map { titulo(it) })

        main.findViewById<View>(R.id.btnSosCancelar).performClick()
        Entorno.esperar { main.findViewById<View>(R.id.sosPanel).visibility == View.GONE }
        assertEquals("SOS cancelado.", main.txtStatus.text.toString())
    }

    @Test
    fun compartirConUnFamiliarMandaElLinkYLasPosicionesHastaTocarElChip() {
        Entorno.nuevaCuenta()
        val (lat, lon) = lugar()
        ubicar(lat, lon)
        val ctl = abrir()
        val main = ctl.get()
        main.findViewById<View>(R.id.btnCompartirUbicacion).performClick()
        // Accepting the dialog with its defaults starts the share, which goes to the app with
        // package com.whatsapp.
        dialogoNuevo(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Entorno.esperar { shadowOf(app).peekNextStartedActivity() != null }
        val envio = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", envio.`package`)
        // The session stored in CompartirPrefs holds the link that must appear in the shared text.
        val s = CompartirPrefs.sesionViva(main)!!
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains(s.urlWeb))
        val chip = main.findViewById<View>(R.id.chipCompartiendo)
        assertEquals(View.VISIBLE, chip.visibility)

        // The service is built from the real start intent so it runs with the extras the activity
        // sent.
        val servicio = Robolectric.buildService(UbicacionCompartidaService::class.java, servicioCompartir()).create().startCommand(0, 1)
        val pos = esperarPosicion(s)
        // A 0.003° tolerance allows about 330 m between the simulated fix and the position on the
        // server.
        assertTrue(abs(pos.getDouble("lat") - lat) < 0.003 && abs(pos.getDouble("lon") - lon) < 0.003)
        // Pausing and resuming must not hide the chip while the session is alive.
        ctl.pause().resume()
        assertEquals(View.VISIBLE, chip.visibility)

        chip.performClick()
        dialogoNuevo(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Entorno.esperar { chip.visibility == View.GONE }
        // Confirming from the chip stops the sharing service by its class name.
        assertEquals(UbicacionCompartidaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        servicio.destroy()
        assertFalse(UbicacionCompartidaService.activo)
        // optBoolean defaults to true, so the wait only ends when the server sends activo=false
        // explicitly.
        Entorno.esperar { estado(s).optBoolean("activo", true) == false }
    }

    @Test
    fun compartirConLaRodadaPrendeElCompartirDeGrupo() {
        Entorno.nuevaCuenta()
        val main = abrir().get()
        main.findViewById<View>(R.id.btnCompartirUbicacion).performClick()
        val d = dialogoNuevo(null)
        // Picks the option with view id 2 in the share dialog before confirming; the status and
        // privacy checks below show it is the group option.
        d.findViewById<View>(2)!!.performClick()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Entorno.esperar { main.txtStatus.text.toString() == "Compartís tu ubicación con la rodada." }
        // The server's privacy settings must end up with compartirGrupo on.
        Entorno.esperar { pedir<Privacidad> { cb -> SocialApi.privacidad(app) { _, p -> cb(p) } }.compartirGrupo }
    }

    @Test
    fun enVivoMuestraALosCompanerosEnElMapaLaTiraYElResumen() {
        val (lat, lon) = lugar()
        val compa = "compa" + Random.nextInt(1_000_000)
        // The companion stands 0.0045° north, about 500 m, so the strip's distance text ends in
        // metres.
        companero(compa, lat + 0.0045, lon)
        Entorno.nuevaCuenta()
        ubicar(lat, lon)
        val main = abrir().get()
        val btn = main.findViewById<View>(R.id.btnEnVivo)
        btn.performClick()
        val chip = main.findViewById<TextView>(R.id.chipRodadaVivo)
        // El radar contesta recién cuando mi posición (PosicionReporter) llegó al servidor.
        esperarPolleando { chip.text.toString() == "1 compañero" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cardRodadaVivo).visibility)
        // With no bearing on my fix the summary only counts who is near.
        assertEquals("1 cerca (sin rumbo todavía)", main.findViewById<TextView>(R.id.txtRodadaSub).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.txtRodadaDist).text.startsWith("El más cerca a "))
        var estilo: org.maplibre.android.maps.Style? = null
        main.findViewById<MapView>(R.id.map).getMapAsync { estilo = it.style }
        shadowOf(Looper.getMainLooper()).idle()
        // The map's companions source must hold exactly one feature, carrying the companion's
        // alias.
        val rasgos = estilo!!.getSourceAs<GeoJsonSource>(CompanerosNav.SRC_COMPANEROS)!!.querySourceFeatures(null)
        assertEquals(listOf(compa), rasgos.map { it.getStringProperty("alias") })

        // Toco al compañero en la tira (su burbuja va al medio, corrida a la derecha del rombo).
        val tira = main.findViewById<TiraCompaneros>(R.id.tiraCompaneros)
        assertEquals(View.VISIBLE, tira.visibility)
        // The strip is drawn once to a bitmap of its own width and height before the touch is
        // sent.
        tira.draw(Canvas(Bitmap.createBitmap(tira.width, tira.height, Bitmap.Config.ARGB_8888)))
        val dp = tira.resources.displayMetrics.density
        // A single ACTION_DOWN at the strip's vertical middle, offset 22 dp right of centre.
        tira.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tira.width / 2f + 22 * dp, tira.height / 2f, 0))
        // The status must show alias and distance in whole metres.
        assertTrue(main.txtStatus.text.toString(), Regex("$compa · \\d+ m").matches(main.txtStatus.text))

        btn.performClick()
        assertEquals(View.GONE, chip.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.cardRodadaVivo).visibility)
        // Turning live off must also leave the radar hidden on the server.
        Entorno.esperar { !pedir<Privacidad> { cb -> SocialApi.privacidad(app) { _, p -> cb(p) } }.radarVisible }
    }

    @Test
    fun conElRadarApagadoEnVivoSeCortaYOfrecePrivacidad() {
        Entorno.nuevaCuenta()
        val (lat, lon) = lugar()
        ubicar(lat, lon)
        val main = abrir().get()
        val btn = main.findViewById<MaterialButton>(R.id.btnEnVivo)
        btn.performClick()
        Entorno.esperar { main.txtStatus.text.toString() == "En vivo con tus compañeros." }
        // Lo apagó desde Privacidad (otra pantalla): el radar contesta radar_apagado.
        pedir<Privacidad> { cb -> SocialApi.setPrivacidad(app, null, false) { _, p -> cb(p) } }
        esperarPolleando { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Tu radar está apagado", titulo(d))
        // The live button turns itself off when the radar reports it is off.
        assertFalse(btn.isChecked)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Entorno.esperar { shadowOf(app).peekNextStartedActivity() != null }
        // The positive button opens PrivacidadActivity.
        assertEquals(PrivacidadActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun elResumenCuentaCompanerosAdelanteYAtrasSegunMiRumbo() {
        val (lat, lon) = lugar()
        // North by 0.009° is about 1.0 km; south by 0.0054° is about 600 m.
        companero("norte" + Random.nextInt(1_000_000), lat + 0.009, lon)
        companero("sur" + Random.nextInt(1_000_000), lat - 0.0054, lon)
        Entorno.nuevaCuenta()
        // A bearing of 0° faces north, so the northern companion is ahead.
        ubicar(lat, lon, rumbo = 0f)
        val main = abrir().get()
        main.findViewById<View>(R.id.btnEnVivo).performClick()
        val dist = main.findViewById<TextView>(R.id.txtRodadaDist)
        val sub = main.findViewById<TextView>(R.id.txtRodadaSub)
        esperarPolleando { sub.text.toString() == "1 adelante · 1 atrás" }
        assertEquals("Adelante a 1,0 km", dist.text.toString())

        // Doy la vuelta: ahora el de adelante es el del sur.
        ubicar(lat, lon, rumbo = 180f)
        esperarPolleando { dist.text.toString() == "Adelante a 600 m" }
        assertEquals("1 adelante · 1 atrás", sub.text.toString())
    }

    @Test
    fun compartirSeCortaSoloAlCumplirSuDuracion() {
        Entorno.nuevaCuenta()
        val (lat, lon) = lugar()
        ubicar(lat, lon)
        val ctl = abrir()
        val main = ctl.get()
        main.findViewById<View>(R.id.btnCompartirUbicacion).performClick()
        val d = dialogoNuevo(null)
        d.findViewById<View>(11)!!.performClick()   // 1 hora
        // Turning off the stop-when-still option leaves the chosen duration as the only thing that
        // ends the share.
        vistas<CompoundButton>(d.window!!.decorView).first { it.text.startsWith("Cortar solo si no me muevo") }.isChecked = false
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Entorno.esperar { CompartirPrefs.sesionViva(main) != null }
        val s = CompartirPrefs.sesionViva(main)!!
        val servicio = Robolectric.buildService(UbicacionCompartidaService::class.java, servicioCompartir()).create().startCommand(0, 1)
        // The activity is paused so that only the service is left running during the wait.
        ctl.pause()

        // After 59 minutes the service must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertFalse(shadowOf(servicio.get()).isStoppedBySelf)
        // The sixtieth minute makes the service stop itself, so it ends exactly on the chosen
        // hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        servicio.destroy()
        // The stop has to reach the server as activo=false.
        Entorno.esperar { estado(s).optBoolean("activo", true) == false }

        // Al volver, el chip se apaga y la sesión guardada se limpia.
        ctl.resume()
        assertEquals(View.GONE, main.findViewById<View>(R.id.chipCompartiendo).visibility)
        assertNull(CompartirPrefs.sesionViva(main))
    }

    // ───────────────────────── ayudas ─────────────────────────

    private fun abrir(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Un lugar al azar en el mundo: lejos de lo que dejen las otras pruebas en el servidor. */
    private fun lugar() = Pair(Random.nextDouble(-60.0, 60.0), Random.nextDouble(-170.0, 170.0))

    /**
     * Grants both location permissions and feeds one GPS fix stamped with the current time; the
     * bearing is set only when rumbo is given, so leaving it out gives a fix with no heading.
     */
    private fun ubicar(lat: Double, lon: Double, rumbo: Float? = null) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); rumbo?.let { bearing = it }
        })
    }

    /** Un motero con el radar prendido, parado en (lat, lon). */
    private fun companero(alias: String, lat: Double, lon: Double) {
        // Creating the account makes it the current one, so the two calls below act as this
        // companion.
        Entorno.nuevaCuenta(alias)
        pedir<Privacidad> { cb -> SocialApi.setPrivacidad(app, null, true) { _, p -> cb(p) } }
        pedir<SocialApi.Resp> { SocialApi.reportarPosicion(app, lat, lon, null, null, it) }
    }

    /** El pedido de arrancar el servicio de compartir (antes pudo arrancar otro). */
    private fun servicioCompartir(): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == UbicacionCompartidaService::class.java.name }

    /**
     * Reads the current account's token from the senda_social preferences; it throws if no account
     * is signed in.
     */
    private fun tokenActual() = app.getSharedPreferences("senda_social", 0).getString("token", null)!!

    /** Llama a la API y espera su respuesta. */
    private fun <T> pedir(llamar: ((T) -> Unit) -> Unit): T {
        // The callback stores the result and raises a flag, and the wait ends once the flag is
        // set.
        var r: Any? = null; var listo = false
        llamar { r = it; listo = true }
        Entorno.esperar { listo }
        // The cast is unchecked; a null result is allowed only when T is nullable.
        @Suppress("UNCHECKED_CAST") return r as T
    }

    /**
     * Reads the compartir object from the server's state for the share; it throws if the response
     * has no body.
     */
    private fun estado(s: CompartirSesion): JSONObject =
        pedir<SocialApi.Resp> { SocialApi.compartirEstado(app, s.shareId, s.viewToken, it) }.body!!.getJSONObject("compartir")

    private fun esperarPosicion(s: CompartirSesion): JSONObject {
        var pos: JSONObject? = null
        // Asks for the state again on each wait until the server has a position.
        Entorno.esperar { pos = estado(s).optJSONObject("posicion"); pos != null }
        return pos!!
    }

    /** Espera corriendo el reloj de a 5 s: el radar y el reporte de posición pollean. */
    private fun esperarPolleando(listo: () -> Boolean) =
        Entorno.esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); listo() }

    /**
     * Waits for a showing dialog other than antes, compared by identity, so a dialog that has
     * already been handled is never returned twice.
     */
    private fun dialogoNuevo(antes: Dialog?): AlertDialog {
        Entorno.esperar { ShadowDialog.getLatestDialog().let { it != null && it !== antes && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the title from the AppCompat alert title view, giving null when the dialog has none.
     */
    private fun titulo(d: Dialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    /**
     * Turns each adapter item into its string, in list order.
     */
    private fun items(d: AlertDialog) = List(d.listView.adapter.count) { d.listView.adapter.getItem(it).toString() }

    /** Llena el diálogo de alta y guarda; con [nuevo] espera la lista que vuelve a abrirse. */
    private fun agregar(d: AlertDialog, nombre: String, tel: String, rel: String, nuevo: Boolean = true): AlertDialog {
        // Relies on the form's text fields appearing in order: name, phone, relation.
        val campos = vistas<EditText>(d.window!!.decorView)
        campos[0].setText(nombre); campos[1].setText(tel); campos[2].setText(rel)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return if (nuevo) dialogoNuevo(d) else d
    }

    /**
     * Keeps only the views of type T, in the order todas finds them.
     */
    private inline fun <reified T : View> vistas(v: View): List<T> = todas(v).filterIsInstance<T>()
    /**
     * Walks the tree depth-first, listing each view before its children.
     */
    private fun todas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { todas(g.getChildAt(it)) } } ?: emptyList())
}
