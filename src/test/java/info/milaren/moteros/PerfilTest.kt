/*
 * Drives the profile, garage, privacy, blocked-users, km-statistics and radar activities, and
 * calls SocialApi directly to set up or verify what the server holds. Most tests create an account
 * with Entorno.nuevaCuenta, act on the views, and then read the outcome from the views or back
 * through SocialApi and SocialPerfil. Helpers turn callback calls into returned values (llamar,
 * radar), fill dialogs by walking their EditTexts in layout order (campos), and answer the gallery
 * chooser with a generated PNG (elegirFoto). Usernames get a random suffix from nombre, so
 * accounts made by separate tests do not collide.
 */
package info.milaren.moteros

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import info.milaren.moteros.social.Radar
import info.milaren.moteros.social.SocialApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.SocialPerfil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID

/** Perfil, garage, privacidad, bloqueados, mis km y el radar, contra el servidor sustituto. */
@RunWith(Corredor::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // las fotos se decodifican y se comprimen de verdad
class PerfilTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun preparar() { Entorno.preparar() }

    /**
     * Appends the first six characters of a random UUID, which are hex digits, so every call
     * yields a new name.
     */
    private fun nombre(p: String) = p + UUID.randomUUID().toString().take(6)
    private fun <T : Activity> abrir(c: Class<T>): T = Robolectric.buildActivity(c).setup().get()
    private fun texto(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Returns null when the status line is not VISIBLE. Tests can then wait for the status to be
     * hidden as well as for a given text.
     */
    private fun estado(a: Activity, id: Int) = a.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    private fun clic(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun texto(a: Activity, id: Int) = texto(a.window.decorView, id)
    private fun clic(a: Activity, id: Int) = clic(a.window.decorView, id)
    /**
     * Casts the latest shown dialog, so the test fails on the cast if no AlertDialog has been
     * shown.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun aceptar() = dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Collects EditTexts depth-first in child order, so an index into the result follows the
     * dialog's field order. The garage test relies on index 2 being the year.
     */
    private fun campos(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { campos(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Una llamada de la app a la API, esperando su respuesta. */
    private fun llamar(f: ((SocialApi.Resp) -> Unit) -> Unit): SocialApi.Resp {
        // f receives a callback that stores the response in r. The non-null condition given to
        // Entorno.esperar is what lets r!! succeed.
        var r: SocialApi.Resp? = null
        f { r = it }
        Entorno.esperar { r != null }
        return r!!
    }
    /**
     * setPrivacidad answers with two values, and only the response is passed on so the call fits
     * llamar.
     */
    private fun radarVisible(on: Boolean) = llamar { cb -> SocialApi.setPrivacidad(app, null, on) { r, _ -> cb(r) } }
    /**
     * Uses the address pattern that the profile screen shows for an account made by
     * Entorno.nuevaCuenta, so it can log back into one of those accounts.
     */
    private fun entrar(usuario: String) = llamar { SocialApi.login(app, "$usuario@test.ar", "clave-segura", it) }
    /**
     * km is the distance and seg the duration in seconds. The stats test sums them: 1800 + 1200 =
     * 3000.
     */
    private fun recorrido(km: Double, seg: Int) = assertTrue(llamar { SocialApi.reportarRecorrido(app, km, seg, null, null, it) }.ok)
    /**
     * Unlike llamar, this keeps both the response and the Radar, so a test can check either the
     * error code or the nearby list.
     */
    private fun radar(radioM: Int): Pair<SocialApi.Resp, Radar> {
        var res: Pair<SocialApi.Resp, Radar>? = null
        SocialApi.radar(app, null, null, radioM) { r, rad -> res = r to rad }
        Entorno.esperar { res != null }
        return res!!
    }
    /** Un motero nuevo que reporta su posición (con el radar prendido o no). */
    private fun motero(usuario: String, lat: Double, lon: Double, radar: Boolean = true) {
        // Visibility is switched on before the position is reported. With radar = false the
        // account still has a position but stays hidden, which the reciprocity test needs.
        Entorno.nuevaCuenta(usuario)
        if (radar) radarVisible(true)
        assertTrue(llamar { SocialApi.reportarPosicion(app, lat, lon, null, null, it) }.ok)
    }

    /** Contesta el selector de la galería con una foto PNG de 40x30. */
    private fun elegirFoto(a: Activity) {
        // A 40x30 image is not square, so the profile test can check that the photo comes back
        // 30x30, the shorter side.
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Each call gets a new content URI, so a second photo does not collide with a stream
        // already registered.
        val uri = Uri.parse("content://galeria/" + nombre("foto"))
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // The activity must already have launched a chooser for result. The helper checks the
        // action and delivers RESULT_OK with the URI as data, as a gallery pick would.
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pedido.intent.action)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun cargaYGuardaElPerfil() {
        val u = nombre("perfil")
        Entorno.nuevaCuenta(u)
        val p = abrir(PerfilActivity::class.java)
        // The e-mail field is filled from the server, so the username is read only after it
        // appears.
        Entorno.esperar { texto(p, R.id.txtPerfilEmail) == "$u@test.ar" }
        assertEquals(u, texto(p, R.id.edUsername))

        val nuevo = nombre("ruta40")
        p.findViewById<EditText>(R.id.edUsername).setText(nuevo)
        p.findViewById<EditText>(R.id.edEstilo).setText("Touring")
        p.findViewById<EditText>(R.id.edBio).setText("De Ushuaia a La Quiaca")
        clic(p, R.id.btnGuardarPerfil)
        // The status text confirms the server accepted the save. The fields alone would show the
        // typed values either way.
        Entorno.esperar { estado(p, R.id.txtPerfilEstado) == "Perfil guardado." }

        // A second instance loads from the server, which shows the values were stored rather than
        // left in the first activity's fields.
        val otra = abrir(PerfilActivity::class.java)
        Entorno.esperar { texto(otra, R.id.edUsername) == nuevo }
        assertEquals("Touring", texto(otra, R.id.edEstilo))
        assertEquals("De Ushuaia a La Quiaca", texto(otra, R.id.edBio))
    }

    @Test
    fun cambiaLaFotoDePerfilRecortadaCuadrada() {
        Entorno.nuevaCuenta()
        val p = abrir(PerfilActivity::class.java)
        // The status line must be hidden before the photo flow starts.
        Entorno.esperar { estado(p, R.id.txtPerfilEstado) == null }
        clic(p, R.id.btnCambiarFoto)
        elegirFoto(p)
        Entorno.esperar { estado(p, R.id.txtPerfilEstado) == "Foto actualizada." }

        // The URL the server now holds must equal the ImageView's tag, which ties the shown image
        // to the uploaded photo.
        val url = llamar { SocialApi.me(app, it) }.body!!.getJSONObject("perfil").getString("foto_url")
        val img = p.findViewById<ImageView>(R.id.imgPerfilFoto)
        assertEquals(url, img.tag)
        // Both checks are needed: with a tinted generic avatar, a BitmapDrawable alone would not
        // prove the photo was shown.
        Entorno.esperar { img.imageTintList == null && img.drawable is BitmapDrawable }   // el avatar genérico va teñido
        val bmp = (img.drawable as BitmapDrawable).bitmap
        // The 40x30 source gives 30x30: the square keeps the shorter side.
        assertEquals(30, bmp.width); assertEquals(30, bmp.height)
    }

    @Test
    fun elGarageAgregaEditaActivaYBorraMotos() {
        Entorno.nuevaCuenta()
        val p = abrir(PerfilActivity::class.java)
        val cont = p.findViewById<LinearLayout>(R.id.contMotos)
        // The empty-garage placeholder appearing marks the end of the initial load, before any
        // rows are counted.
        Entorno.esperar { p.findViewById<View>(R.id.txtMotosVacio).visibility == View.VISIBLE }
        fun fila(i: Int) = cont.getChildAt(i)
        fun activa(i: Int) = fila(i).findViewById<View>(R.id.txtMotoActiva).visibility == View.VISIBLE
        fun agregar(vararg valores: String) {
            clic(p, R.id.btnAgregarMoto)
            // zip stops at the shorter list, so agregar("Honda", "XRE 300") fills only brand and
            // model and leaves year and nickname empty.
            campos(dialogo().window!!.decorView).zip(valores).forEach { (ed, v) -> ed.setText(v) }
            aceptar()
        }

        agregar("Yamaha", "MT-07", "2021", "La negra")
        Entorno.esperar { cont.childCount == 1 }
        assertEquals("Yamaha MT-07", texto(fila(0), R.id.txtMotoTitulo))
        // The subtitle is the nickname and the year joined by a middle dot.
        assertEquals("La negra · 2021", texto(fila(0), R.id.txtMotoSub))
        assertTrue(activa(0))   // la primera es la activa
        agregar("Honda", "XRE 300")
        Entorno.esperar { cont.childCount == 2 }
        assertFalse(activa(1))

        clic(fila(1), R.id.btnMotoEditar)
        campos(dialogo().window!!.decorView)[2].setText("2019")
        aceptar()
        // The rows are rebuilt after the edit. The Honda had no year or nickname, so its subtitle
        // becomes visible only now and reads just "2019".
        Entorno.esperar { cont.childCount == 2 && fila(1).findViewById<View>(R.id.txtMotoSub).visibility == View.VISIBLE }
        assertEquals("2019", texto(fila(1), R.id.txtMotoSub))

        clic(fila(1), R.id.btnMotoActivar)
        // Activating the second motorcycle moves the active marker off the first row.
        Entorno.esperar { estado(p, R.id.txtPerfilEstado) == "Moto activa: Honda XRE 300." }
        assertFalse(activa(0)); assertTrue(activa(1))

        clic(fila(0), R.id.btnMotoBorrar)
        // Deleting asks for a confirmation, accepted here. After the Yamaha goes, the Honda moves
        // to index 0.
        aceptar()
        Entorno.esperar { cont.childCount == 1 }
        assertEquals("Honda XRE 300", texto(fila(0), R.id.txtMotoTitulo))
    }

    @Test
    fun agregaLaFotoDeUnaMoto() {
        Entorno.nuevaCuenta()
        // The motorcycle is created through the API, so the screen opens with one row whose photo
        // view starts GONE.
        assertTrue(llamar { cb -> SocialApi.agregarMoto(app, "Honda", "Tornado", null, null, null, null) { r, _ -> cb(r) } }.ok)
        val p = abrir(PerfilActivity::class.java)
        val cont = p.findViewById<LinearLayout>(R.id.contMotos)
        Entorno.esperar { cont.childCount == 1 }
        assertEquals(View.GONE, cont.getChildAt(0).findViewById<View>(R.id.imgMoto).visibility)

        clic(cont.getChildAt(0), R.id.btnMotoFoto)
        elegirFoto(p)
        Entorno.esperar { estado(p, R.id.txtPerfilEstado) == "Foto de la moto actualizada." }
        // The row is rebuilt after the upload, so the photo view is looked up again inside the
        // condition rather than kept from before.
        Entorno.esperar { cont.childCount == 1 && cont.getChildAt(0).findViewById<View>(R.id.imgMoto).visibility == View.VISIBLE }
    }

    @Test
    fun invitaAmigosConElLinkDeReferido() {
        Entorno.nuevaCuenta()
        val p = abrir(PerfilActivity::class.java)
        clic(p, R.id.btnInvitarAmigos)
        Entorno.esperar { shadowOf(p).peekNextStartedActivity() != null }
        val elegir = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val envio = elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        // The link is the last line of the shared text. Its last path segment is the invitation
        // code checked against the server below.
        val link = envio.getStringExtra(Intent.EXTRA_TEXT)!!.lines().last()
        assertTrue(link, link.startsWith("http"))
        // El link lleva un código de invitación que existe.
        assertTrue(llamar { SocialApi.verInvite(app, link.substringAfterLast('/'), it) }.ok)
    }

    @Test
    fun privacidadCargaYCambiaLosDosSwitchesYUnaFallaLosVuelveAtras() {
        Entorno.nuevaCuenta()
        val a = abrir(PrivacidadActivity::class.java)
        val grupo = a.findViewById<SwitchMaterial>(R.id.swCompartirGrupo)
        val radar = a.findViewById<SwitchMaterial>(R.id.swRadarVisible)
        // The switches are enabled once the settings have loaded. For a new account both start
        // off.
        Entorno.esperar { radar.isEnabled }
        assertFalse(grupo.isChecked); assertFalse(radar.isChecked)

        grupo.performClick()
        Entorno.esperar { estado(a, R.id.txtPrivEstado) == "Tu rodada te ve. En el radar no aparecés (y no ves a otros)." }
        radar.performClick()
        Entorno.esperar { estado(a, R.id.txtPrivEstado) == "Listo. Te ve tu rodada y el radar de cercanos." }
        // The server, not just the switches, must hold both values as true.
        var p: info.milaren.moteros.social.Privacidad? = null
        SocialApi.privacidad(app) { _, pr -> p = pr }
        Entorno.esperar { p != null }
        assertTrue(p!!.compartirGrupo && p!!.radarVisible)

        SocialApi.olvidarToken(app)   // la escritura siguiente falla
        radar.performClick()
        Entorno.esperar { estado(a, R.id.txtPrivEstado) == "Tu sesión venció. Entrá de nuevo." }
        // Before the failed click the radar switch was on, so the failed write must return it to
        // checked and enable it again.
        assertTrue(radar.isChecked)
        assertTrue(radar.isEnabled)
    }

    @Test
    fun desbloqueaUnUsuarioYQuedaLaListaVacia() {
        val otro = nombre("molesto")
        val otroId = Entorno.nuevaCuenta(otro)
        Entorno.nuevaCuenta()
        assertTrue(llamar { SocialApi.bloquear(app, otroId, it) }.ok)
        val a = abrir(UsuariosBloqueadosActivity::class.java)
        val lista = a.findViewById<ListView>(R.id.listBloqueados)
        // Each row is a ViewGroup. Its first child group holds the @username label, and its second
        // child is the view that, after the confirmation, unblocks the user.
        Entorno.esperar { lista.childCount == 1 }
        val fila = lista.getChildAt(0) as ViewGroup
        assertEquals("@$otro", ((fila.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())

        fila.getChildAt(1).performClick()
        aceptar()
        Entorno.esperar { estado(a, R.id.txtBloqEstado) == "No tenés usuarios bloqueados." }
        assertEquals(0, lista.adapter.count)
        // quedan starts at -1 so that the wait below cannot pass before the callback has answered.
        // Both the adapter and the server must end up empty.
        var quedan = -1
        SocialApi.bloqueos(app) { _, l -> quedan = l.size }
        Entorno.esperar { quedan == 0 }
    }

    @Test
    fun misKmMuestraTotalesUltimosYElRankingDelMes() {
        val u = nombre("km")
        Entorno.nuevaCuenta(u)
        // 12.5 + 30.0 + 7.5 = 50 km over three rides. 600 s is 10 min and 3725 s is 1 h 2 min 5 s.
        recorrido(12.5, 3725); recorrido(30.0, 5400); recorrido(7.5, 600)
        val a = abrir(MisKmActivity::class.java)
        Entorno.esperar { texto(a, R.id.txtKmTotal) == "50 km" }
        assertEquals("3 recorridos", texto(a, R.id.txtKmResumen))
        assertEquals("El más largo: 30 km", texto(a, R.id.txtKmMasLargo))
        val ultimos = a.findViewById<LinearLayout>(R.id.contUltimos)
        // Recent rides are listed newest first, with a comma as the decimal mark and no decimals
        // for whole numbers.
        assertEquals(listOf("7,5 km", "30 km", "12,5 km"), (0 until ultimos.childCount).map { texto(ultimos.getChildAt(it), R.id.txtRecKm) })
        assertTrue(texto(ultimos.getChildAt(0), R.id.txtRecMeta).endsWith(" · 10 min"))
        // The 3725 s ride shows as "1h 2min": the leftover 5 seconds are dropped.
        assertTrue(texto(ultimos.getChildAt(2), R.id.txtRecMeta).endsWith(" · 1h 2min"))

        val ranking = a.findViewById<LinearLayout>(R.id.contRanking)
        Entorno.esperar { ranking.childCount > 0 }
        // single fails if the username appears zero times or more than once in the ranking.
        val mia = (0 until ranking.childCount).map { ranking.getChildAt(it) }.single { texto(it, R.id.txtRankUser) == u }
        assertEquals("50 km", texto(mia, R.id.txtRankKm))
    }

    @Test
    fun lasEstadisticasSumanSoloLosRecorridosPropiosYElRankingOrdenaPorKm() {
        val fondista = nombre("fondista")
        Entorno.nuevaCuenta(fondista)
        // The first account's 400 km ride must stay out of the second account's stats, yet rank
        // above it.
        recorrido(400.0, 0)
        val yo = nombre("paseo")
        Entorno.nuevaCuenta(yo)
        recorrido(20.0, 1800); recorrido(15.5, 1200)

        var stats: info.milaren.moteros.social.Stats? = null
        SocialApi.misStats(app) { _, s -> stats = s }
        Entorno.esperar { stats != null }
        with(stats!!) {
            // 35.5 = 20.0 + 15.5 and 3000 = 1800 + 1200. ultimos lists the later ride (15.5)
            // before the earlier one.
            assertEquals(35.5, kmTotal, 1e-9); assertEquals(2, recorridosCount); assertEquals(3000, duracionTotalSeg)
            assertEquals(20.0, recorridoMasLargoKm, 1e-9); assertEquals(listOf(15.5, 20.0), ultimos.map { it.distanciaKm })
        }
        var ranking: List<info.milaren.moteros.social.RankingItem>? = null
        SocialApi.rankingKm(app, "mes") { _, l -> ranking = l }
        Entorno.esperar { ranking != null }
        val f = ranking!!.single { it.username == fondista }
        val m = ranking!!.single { it.username == yo }
        // A lower puesto is a better place, so the 400 km rider must come first.
        assertTrue(f.puesto < m.puesto)
        assertEquals(35.5, m.kmTotal, 1e-9); assertEquals(2, m.recorridosCount)
    }

    @Test
    fun elRadarPrendidoReportaMiPosicionYMuestraLosCercanosSegunElRadio() {
        // At about 1 km per 0.009°, the riders sit north at roughly 0.56 km, 3 km, 10 km and 30
        // km.
        val lat = -51.6230; val lon = -69.2168   // Río Gallegos; 0,009° de latitud son 1 km
        val cerca = nombre("cerca"); motero(cerca, lat + 0.005, lon)
        val medio = nombre("medio"); motero(medio, lat + 0.027, lon)
        val lejos = nombre("lejos"); motero(lejos, lat + 0.09, lon)
        motero(nombre("afuera"), lat + 0.27, lon)
        val yo = Entorno.nuevaCuenta()
        radarVisible(true)
        // A GPS location at the user's own coordinates is what the screen reports. The assertion
        // on SocialPerfil.posiciones checks it arrived.
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })

        val a = abrir(RadarActivity::class.java)
        // Pide la ubicación precisa junto con la aproximada (Android 12+ ignora un pedido de la precisa sola).
        Entorno.esperar { shadowOf(a).lastRequestedPermission != null }
        val pedido = shadowOf(a).lastRequestedPermission
        val permisos = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both permissions must be requested together and in this order.
        assertEquals(permisos.toList(), pedido.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*permisos)
        // The shadow grants first, then the result callback is delivered by hand, since no system
        // dialog answers in the test.
        a.onRequestPermissionsResult(pedido.requestCode, permisos, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        val conteo = a.findViewById<TextView>(R.id.txtVivoConteo)
        // El reporte (cada 6 s) y el radar (cada 5 s) corren con el reloj de Robolectric.
        fun verConteo(t: String) = Entorno.esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); conteo.text == t }
        // Each try advances the main looper 200 ms, so the report and radar timers fire as
        // simulated time passes. The default radius covers the 0.56 km and 3 km riders but not the
        // 10 km one. Then 1 km leaves one rider and 20 km gives three, while the 30 km rider never
        // shows.
        verConteo("2 moteros cerca")
        assertEquals(lat, SocialPerfil.posiciones[yo]!!.lat, 1e-9)
        clic(a, R.id.btnRadio1); verConteo("1 motero cerca")
        clic(a, R.id.btnRadio20); verConteo("3 moteros cerca")

        val filas = a.findViewById<LinearLayout>(R.id.contVivoRiders)
        // Rows and markers are both ordered nearest first. A row's text starts with the username,
        // before the first " · ".
        assertEquals(listOf(cerca, medio, lejos), (0 until filas.childCount).map { (filas.getChildAt(it) as TextView).text.split(" · ")[0] })
        val marcas = a.findViewById<MapView>(R.id.vivoMap).overlays.filterIsInstance<Marker>()
        assertEquals(listOf(cerca, medio, lejos), marcas.map { it.title })
        // Markers keep the reported coordinates, checked on the middle rider at +0.027°.
        assertEquals(lat + 0.027, marcas[1].position.latitude, 1e-9)
    }

    @Test
    fun conElRadarApagadoElAvisoLlevaAPrivacidad() {
        Entorno.nuevaCuenta()
        val a = abrir(RadarActivity::class.java)
        val banner = a.findViewById<View>(R.id.vivoBanner)
        // A new account has the radar off, so the banner appears and its button opens
        // PrivacidadActivity.
        Entorno.esperar { banner.visibility == View.VISIBLE }
        assertEquals("Abrir privacidad", texto(a, R.id.btnVivoBannerAccion))
        clic(a, R.id.btnVivoBannerAccion)
        assertEquals(PrivacidadActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun elRadarEsRecíprocoYPideUnaPosiciónPropia() {
        val lat = -54.8019; val lon = -68.3030   // Ushuaia
        val oculto = nombre("oculto"); motero(oculto, lat + 0.003, lon, radar = false)
        val visible = nombre("visible"); motero(visible, lat + 0.02, lon)
        val yo = nombre("yo")
        Entorno.nuevaCuenta(yo)
        radarVisible(true)
        // Even with visibility on, the radar call fails with sin_posicion until the caller has
        // reported a position.
        assertEquals("sin_posicion", radar(5000).first.error)
        assertTrue(llamar { SocialApi.reportarPosicion(app, lat, lon, null, null, it) }.ok)
        // Quien no aparece en el radar no se lista; el radio corta por distancia.
        assertEquals(listOf(visible), radar(5000).second.cercanos.map { it.username })
        // The visible rider at +0.02° is about 2.2 km away: inside 5000 m, outside 1000 m. The
        // hidden one at +0.003° is closer but never listed.
        assertEquals(emptyList<String>(), radar(1000).second.cercanos.map { it.username })

        // Y quien no aparece tampoco ve, hasta que se prende.
        assertTrue(entrar(oculto).ok)
        // Logged in as the hidden rider, the call fails with radar_apagado. Once that account
        // turns visible, yo (about 0.33 km away) comes before visible (about 1.9 km).
        assertEquals("radar_apagado", radar(5000).first.error)
        radarVisible(true)
        assertEquals(listOf(yo, visible), radar(5000).second.cercanos.map { it.username })
    }

    @Test
    fun cierraLaSesion() {
        Entorno.nuevaCuenta()
        val p = abrir(PerfilActivity::class.java)
        clic(p, R.id.btnCerrarSesion)
        // Closing the session finishes the activity and leaves no stored token.
        Entorno.esperar { p.isFinishing }
        assertFalse(SocialApi.hayToken(app))
    }

    @Test
    fun borraLaCuentaConDosConfirmaciones() {
        val u = nombre("baja")
        val id = Entorno.nuevaCuenta(u)
        assertTrue(llamar { cb -> SocialApi.agregarMoto(app, "Zanella", null, null, null, null, null) { r, _ -> cb(r) } }.ok)
        val p = abrir(PerfilActivity::class.java)
        clic(p, R.id.btnBorrarCuenta)
        val primera = dialogo()
        aceptar()
        // The second confirmation is a different dialog. The identity check keeps the test from
        // clicking the first one twice.
        Entorno.esperar { dialogo() !== primera }
        aceptar()
        Entorno.esperar { p.isFinishing }
        assertEquals("Tu cuenta fue borrada.", ShadowToast.getTextOfLatestToast())
        assertFalse(SocialApi.hayToken(app))
        // After deletion the login fails with credenciales_invalidas, and none of the account's
        // motorcycles remain in SocialPerfil.
        assertEquals("credenciales_invalidas", entrar(u).error)
        assertTrue(SocialPerfil.motos.values.none { it.uid == id })
    }
}
