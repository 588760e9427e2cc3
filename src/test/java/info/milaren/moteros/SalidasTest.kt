/*
 * Robolectric tests for group rides: browsing and joining from the list or the detail, the
 * creation form, invitations by username and by link, the share image, the live map and private
 * visibility, all against the stub social server. Tests act as several users in turn:
 * Entorno.nuevaCuenta starts a new session and usar puts back a token read earlier from the
 * "senda_social" preferences, so the order of these calls decides who makes each later request.
 * The api helper makes each callback-based SocialApi call blocking by waiting with Entorno.esperar
 * until its response arrives. Titles and usernames carry an unico suffix so lookups by title or
 * name match only what the current test created.
 */
package info.milaren.moteros

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.social.Invitacion
import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.SocialSalidas
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID

/**
 * Every test starts from Entorno.preparar and switches accounts on its own.
 */
@RunWith(Corredor::class)
class SalidasTest {
    @Before fun preparar() { Entorno.preparar() }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The first eight characters of a random UUID, all hex digits because the first hyphen sits at
     * index 8.
     */
    private fun unico() = UUID.randomUUID().toString().take(8)

    // --- ayudas: llamadas a SocialApi que esperan su respuesta, y cambio de sesión ---
    private fun api(f: ((SocialApi.Resp) -> Unit) -> Unit): SocialApi.Resp {
        var r: SocialApi.Resp? = null
        f { r = it }
        Entorno.esperar { r != null }
        return r!!
    }
    /**
     * Uses a fixed future date with a -03:00 offset and returns the new id from body.salida.id; a
     * response without a body makes the !! throw.
     */
    private fun crearSalida(titulo: String, vis: String = "publica") = api {
        SocialApi.crearSalida(app, titulo, null, "2030-05-10T09:00:00-03:00", null, null, vis, null, it)
    }.body!!.getJSONObject("salida").getInt("id")
    /**
     * url is set inside the callback before cb(r) runs, so it is already filled when api returns.
     */
    private fun crearLink(salidaId: Int): String {
        var url: String? = null
        api { cb -> SocialApi.crearInvite(app, "salida", salidaId) { r, u -> url = u; cb(r) } }
        return url!!
    }
    /**
     * Returns the raw response, so tests can check error codes, together with the parsed ride,
     * which stays null if the callback passes null.
     */
    private fun detalle(id: Int): Pair<SocialApi.Resp, Salida?> {
        var s: Salida? = null
        return api { cb -> SocialApi.detalle(app, id) { r, x -> s = x; cb(r) } } to s
    }
    private fun feed(): List<Salida> { var l = emptyList<Salida>(); api { cb -> SocialApi.feed(app) { r, x -> l = x; cb(r) } }; return l }
    /**
     * Reads the current session token; the !! fails if no session is stored.
     */
    private fun token() = app.getSharedPreferences("senda_social", Context.MODE_PRIVATE).getString("token", null)!!
    /**
     * Switches the session to the given token, so every later SocialApi call acts as that user.
     */
    private fun usar(token: String) = SocialApi.guardarToken(app, token)
    /**
     * Turns location sharing on for the current user, which the live-map tests need.
     */
    private fun compartir() = api { cb -> SocialApi.setPrivacidad(app, true, null) { r, _ -> cb(r) } }

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Renders row pos through the adapter with no view to reuse, so each call builds a fresh row
     * that reflects the current item data.
     */
    private fun fila(lista: ListView, pos: Int): View = lista.adapter.getView(pos, null, lista)
    /**
     * Gives -1 when the ride is absent. Callers look the position up again each time, since the
     * list can reload between calls.
     */
    private fun posDe(lista: ListView, id: Int) = (0 until lista.adapter.count).firstOrNull { (lista.adapter.getItem(it) as Salida).id == id } ?: -1
    private fun detalleActivity(id: Int) =
        Robolectric.buildActivity(SalidaDetalleActivity::class.java, Intent(app, SalidaDetalleActivity::class.java).putExtra("salida_id", id)).setup().get()
    private fun unirse(link: String) =
        Robolectric.buildActivity(UnirseActivity::class.java, Intent(app, UnirseActivity::class.java).setData(Uri.parse(link))).setup().get()
    /**
     * Simulates a GPS fix stamped with the current time on the shadowed LocationManager.
     */
    private fun fix(lat: Double, lon: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
    /**
     * Depth-first search that returns v itself or the first descendant of class c, or null if
     * there is none.
     */
    private fun <T : View> buscar(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it), c) } }

    @Test
    fun explorarSalidasYSumarseOBajarseDesdeLaLista() {
        // The first account creates the ride; the second one browses, so it is not the organizer.
        Entorno.nuevaCuenta()
        val titulo = "Costanera " + unico()
        val id = crearSalida(titulo)
        Entorno.nuevaCuenta()
        val com = Robolectric.buildActivity(ComunidadActivity::class.java).setup().get()
        com.findViewById<View>(R.id.btnTabSalidas).performClick()
        val lista = com.findViewById<ListView>(R.id.listSalidas)
        // Polls until the asynchronously loaded list contains the new ride.
        Entorno.esperar { posDe(lista, id) >= 0 }
        assertEquals(titulo, fila(lista, posDe(lista, id)).findViewById<TextView>(R.id.txtSalTitulo).text.toString())

        fila(lista, posDe(lista, id)).findViewById<View>(R.id.btnSalSumarme).performClick()
        Entorno.esperar { (lista.adapter.getItem(posDe(lista, id)) as Salida).meSumo }
        assertEquals("Me bajo", fila(lista, posDe(lista, id)).findViewById<TextView>(R.id.btnSalSumarme).text.toString())
        // Two riders: the organizer plus the user who just joined.
        assertEquals("2 moteros", fila(lista, posDe(lista, id)).findViewById<TextView>(R.id.txtSalParticipantes).text.toString())
        fila(lista, posDe(lista, id)).findViewById<View>(R.id.btnSalSumarme).performClick()
        Entorno.esperar { !(lista.adapter.getItem(posDe(lista, id)) as Salida).meSumo }

        // A tap on the row opens the detail screen with the ride id as "salida_id".
        lista.performItemClick(fila(lista, posDe(lista, id)), posDe(lista, id), id.toLong())
        val abierto = shadowOf(com).nextStartedActivity
        assertEquals(SalidaDetalleActivity::class.java.name, abierto.component!!.className)
        assertEquals(id, abierto.getIntExtra("salida_id", -1))
    }

    @Test
    fun verElDetalleYSumarseOBajarseDesdeAhi() {
        val org = "org" + unico()
        Entorno.nuevaCuenta(org)
        val titulo = "Sierras " + unico()
        val id = crearSalida(titulo)
        val yo = "yo" + unico()
        Entorno.nuevaCuenta(yo)
        val det = detalleActivity(id)
        Entorno.esperar { texto(det, R.id.txtDetTitulo) == titulo }
        assertEquals("Organiza $org", texto(det, R.id.txtDetAutor))
        assertEquals("Salida pública", texto(det, R.id.txtDetVisibilidad))
        // Only the organizer is signed up so far.
        assertEquals("1 motero anotado", texto(det, R.id.txtDetConteo))
        // The live view button stays hidden until the viewer has joined.
        assertEquals(View.GONE, det.findViewById<View>(R.id.btnDetVerVivo).visibility)

        det.findViewById<View>(R.id.btnDetSumarme).performClick()
        Entorno.esperar { texto(det, R.id.btnDetSumarme) == "Me bajo" }
        assertEquals("2 moteros anotados", texto(det, R.id.txtDetConteo))
        assertEquals(View.VISIBLE, det.findViewById<View>(R.id.btnDetVerVivo).visibility)
        assertEquals(View.VISIBLE, det.findViewById<View>(R.id.btnDetInvitar).visibility)
        val filas = det.findViewById<ViewGroup>(R.id.contParticipantes)
        // Participants are listed organizer first, then the one who joined.
        assertEquals(listOf("• $org", "• $yo"), (0 until filas.childCount).map { (filas.getChildAt(it) as TextView).text.toString() })

        det.findViewById<View>(R.id.btnDetSumarme).performClick()
        Entorno.esperar { texto(det, R.id.btnDetSumarme) == "Me sumo" }
        assertEquals("1 motero anotado", texto(det, R.id.txtDetConteo))
    }

    @Test
    fun crearUnaSalidaConFotoFechaHoraPuntoYPrivada() {
        Entorno.nuevaCuenta()
        val com = Robolectric.buildActivity(ComunidadActivity::class.java).setup().get()
        com.findViewById<View>(R.id.btnTabSalidas).performClick()
        com.findViewById<View>(R.id.btnAccionPrincipal).performClick()
        // The creation form is launched for a result, and the test builds it from that very
        // intent.
        val pedido = shadowOf(com).nextStartedActivityForResult.intent
        assertEquals(CrearSalidaActivity::class.java.name, pedido.component!!.className)
        val act = Robolectric.buildActivity(CrearSalidaActivity::class.java, pedido).setup().get()
        val crear = act.findViewById<View>(R.id.btnCrearSalidaOk)

        // With an empty title, the title check fires before the date check.
        crear.performClick()
        assertEquals("Ponele un título a la salida.", texto(act, R.id.txtCrearEstado))
        val titulo = "Lobos " + unico()
        act.findViewById<EditText>(R.id.edTitulo).setText(titulo)
        act.findViewById<EditText>(R.id.edDescripcion).setText("Desayuno y vuelta por la 205")
        crear.performClick()
        assertEquals("Elegí la fecha y la hora.", texto(act, R.id.txtCrearEstado))

        // portada desde la galería (un content:// con un PNG)
        act.findViewById<View>(R.id.btnSalidaFoto).performClick()
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        // The photo button starts a chooser that wraps a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        val uri = Uri.parse("content://galeria/portada.png")
        // Registers a 64×48 PNG at the content URI so the activity can read it through the content
        // resolver.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        Entorno.esperar { texto(act, R.id.btnSalidaFoto) == "Cambiar foto" }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.imgSalidaFoto).visibility)

        act.findViewById<View>(R.id.btnFecha).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 10, 16); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()   // el botón del diálogo responde por el looper
        act.findViewById<View>(R.id.btnHora).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals("08:30 hs", texto(act, R.id.btnHora))
        // Dots are stripped so the check holds whether or not the locale abbreviates with periods.
        assertEquals("Sáb 16 de nov 2030", texto(act, R.id.btnFecha).replace(".", ""))
        act.findViewById<View>(R.id.btnVisPrivada).performClick()
        // A latitude without a longitude fails the meeting point check.
        act.findViewById<EditText>(R.id.edLat).setText("-35.1862")
        crear.performClick()
        assertEquals("El punto de encuentro necesita lat y lon válidas, o dejalas vacías.", texto(act, R.id.txtCrearEstado))
        act.findViewById<EditText>(R.id.edLon).setText("-59.0946")

        crear.performClick()
        // A valid form finishes the activity with RESULT_OK.
        Entorno.esperar { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        val s = feed().first { it.titulo == titulo }
        assertEquals("Desayuno y vuelta por la 205", s.descripcion)
        // Only the date and time prefix is compared, leaving the offset and the seconds out.
        assertTrue(s.fechaHora, s.fechaHora.startsWith("2030-11-16T08:30"))
        assertEquals("privada", s.visibilidad)
        assertEquals(-35.1862, s.puntoLat!!, 1e-6)
        assertEquals(-59.0946, s.puntoLon!!, 1e-6)
        // The creator is signed up for the ride automatically.
        assertTrue(s.meSumo)
        // Downloads the stored cover from the URL the server returned.
        val foto = java.net.URL(s.fotoUrl).readBytes()
        assertEquals(0xFF.toByte(), foto[0]); assertEquals(0xD8.toByte(), foto[1])   // el JPEG que armó FotoPicker
    }

    @Test
    fun elPuntoDeEncuentroSaleDeLaUbicacionActual() {
        Entorno.nuevaCuenta()
        val act = Robolectric.buildActivity(CrearSalidaActivity::class.java).setup().get()
        val boton = act.findViewById<View>(R.id.btnUbicacionActual)
        boton.performClick()
        // Without location permission the button explains what to do and fills nothing.
        assertEquals("Dale permiso de ubicación desde el mapa y volvé, o cargá el punto a mano.", texto(act, R.id.txtCrearEstado))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(-34.921450, -57.954530)
        boton.performClick()
        assertEquals("Punto de encuentro = tu ubicación actual.", texto(act, R.id.txtCrearEstado))
        // Coordinates are written with six decimals.
        assertEquals("-34.921450", act.findViewById<EditText>(R.id.edLat).text.toString())
        assertEquals("-57.954530", act.findViewById<EditText>(R.id.edLon).text.toString())
    }

    @Test
    fun invitarAUnMoteroPorSuUsuario() {
        val invitado = "inv" + unico()
        Entorno.nuevaCuenta(invitado)
        // The invitee's token is saved before switching to a new organizer account.
        val suToken = token()
        Entorno.nuevaCuenta()
        val titulo = "Tandil " + unico()
        val id = crearSalida(titulo)
        val det = detalleActivity(id)
        Entorno.esperar { det.findViewById<View>(R.id.btnDetInvitar).visibility == View.VISIBLE }
        det.findViewById<View>(R.id.btnDetInvitar).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val ed = d.findViewById<EditText>(R.id.edBuscarUsuario)!!
        val res = d.findViewById<TextView>(R.id.txtBuscarEstado)!!
        val lista = d.findViewById<ListView>(R.id.listResultados)!!

        ed.setText("i")
        // A single letter is below the two-letter minimum for a search.
        assertEquals("Escribí al menos 2 letras", res.text.toString())
        ed.setText(invitado)
        Entorno.esperar { res.text.toString() == "Tocá a quién invitar" }
        assertEquals(1, lista.adapter.count)
        // Tapping the only result sends the invitation and closes the dialog.
        lista.performItemClick(fila(lista, 0), 0, 0)
        Entorno.esperar { !d.isShowing }
        assertEquals("Invitación enviada a $invitado.", texto(det, R.id.txtDetEstado))

        // Switches to the invitee to read the invitations as that user.
        usar(suToken)
        var recibidas = emptyList<Invitacion>()
        api { cb -> SocialApi.invitaciones(app) { r, l -> recibidas = l; cb(r) } }
        assertEquals(listOf(titulo), recibidas.map { it.salida.titulo })
    }

    @Test
    fun compartirUnLinkDeInvitacionQueAbreUnirse() {
        Entorno.nuevaCuenta()
        val titulo = "Capilla " + unico()
        val id = crearSalida(titulo)
        val det = detalleActivity(id)
        Entorno.esperar { det.findViewById<View>(R.id.btnDetInvitarLink).visibility == View.VISIBLE }
        det.findViewById<View>(R.id.btnDetInvitarLink).performClick()
        // The invite link is created asynchronously, so the chooser is started only once the
        // server answers.
        Entorno.esperar { shadowOf(det).peekNextStartedActivity() != null }
        val chooser = shadowOf(det).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val msg = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(msg, msg.startsWith("Te invito a la rodada “$titulo” en S3NDA"))
        // The link is the last line of the message, and the code is the last path segment of the
        // link.
        val link = msg.substringAfterLast('\n')
        val codigo = link.substringAfterLast('/')
        assertEquals("${Entorno.base}/social/unirse/$codigo", link)
        // The server stored the code as an invite of type "salida".
        assertEquals("salida", SocialSalidas.invites[codigo]!!.tipo)

        // Con la dirección de la app (SocialApi.BASE por defecto), el filtro del manifiesto lleva el link a UnirseActivity.
        val real = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.moteros-social.example/social/unirse/$codigo")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Only UnirseActivity resolves the browsable VIEW intent.
        assertEquals(listOf(UnirseActivity::class.java.name), app.packageManager.queryIntentActivities(real, 0).map { it.activityInfo.name })
    }

    @Test
    fun compartirLaImagenDeLaSalida() {
        Entorno.nuevaCuenta()
        val id = crearSalida("Placa " + unico())
        val det = detalleActivity(id)
        Entorno.esperar { texto(det, R.id.txtDetTitulo).startsWith("Placa") }
        det.findViewById<View>(R.id.btnDetCompartir).performClick()
        val chooser = shadowOf(det).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the FileProvider URI of a PNG cached under compartir/ in
        // cacheDir.
        assertEquals("content://info.milaren.moteros.fileprovider/compartir/salida_$id.png", uri.toString())
        assertTrue(java.io.File(app.cacheDir, "compartir/salida_$id.png").length() > 0)
        // A successful share shows no status text.
        assertEquals(View.GONE, det.findViewById<View>(R.id.txtDetEstado).visibility)
    }

    @Test
    fun verLasInvitacionesRecibidasYAceptarORechazar() {
        val yo = "rec" + unico()
        Entorno.nuevaCuenta(yo)
        // The recipient's token is saved, then a second account creates both rides and invites the
        // recipient.
        val miToken = token()
        Entorno.nuevaCuenta()
        val u = unico()
        val a = crearSalida("Aceptada $u")
        val b = crearSalida("Rechazada $u")
        api { SocialApi.invitar(app, a, yo, it) }
        api { SocialApi.invitar(app, b, yo, it) }
        // Back to the recipient before opening the community screen.
        usar(miToken)

        val com = Robolectric.buildActivity(ComunidadActivity::class.java).setup().get()
        val aviso = com.findViewById<TextView>(R.id.txtInvitacionesAviso)
        Entorno.esperar { aviso.text.toString() == "Tenés 2 invitaciones pendientes" && aviso.isShown }
        aviso.performClick()
        val pedido = shadowOf(com).nextStartedActivityForResult.intent
        val act = Robolectric.buildActivity(InvitacionesActivity::class.java, pedido).setup().get()
        val lista = act.findViewById<ListView>(R.id.listInvitaciones)
        Entorno.esperar { lista.adapter.count == 2 }
        // Row 0 is "Rechazada", the second ride created, so the later invitation is listed first.
        assertEquals("Rechazada $u", fila(lista, 0).findViewById<TextView>(R.id.txtInvTitulo).text.toString())
        assertTrue(fila(lista, 0).findViewById<TextView>(R.id.txtInvDe).text.startsWith("Te invitó rider"))

        // Accepting row 1 (Aceptada) removes it, which leaves Rechazada as row 0 for the reject.
        fila(lista, 1).findViewById<View>(R.id.btnInvAceptar).performClick()
        Entorno.esperar { lista.adapter.count == 1 }
        fila(lista, 0).findViewById<View>(R.id.btnInvRechazar).performClick()
        Entorno.esperar { lista.adapter.count == 0 }
        assertEquals("No tenés invitaciones pendientes.", texto(act, R.id.txtInvEstado))
        // Accepting signs the user up for the ride; rejecting does not.
        assertTrue(detalle(a).second!!.meSumo)
        assertFalse(detalle(b).second!!.meSumo)
    }

    @Test
    fun sumarseConUnCodigoPegado() {
        Entorno.nuevaCuenta()
        val titulo = "Ruta 40 " + unico()
        val id = crearSalida(titulo)
        val codigo = crearLink(id).substringAfterLast('/')
        Entorno.nuevaCuenta()
        val com = Robolectric.buildActivity(ComunidadActivity::class.java).setup().get()

        Entorno.esperarMuro(com)
        com.findViewById<View>(R.id.btnSumarmeCodigo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Pegá un código para sumarte.", texto(com, R.id.txtEstadoFeed))

        com.findViewById<View>(R.id.btnSumarmeCodigo).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Spaces around the code check that the pasted input is trimmed.
        buscar(d.window!!.decorView, EditText::class.java)!!.setText(" $codigo ")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { ShadowToast.getTextOfLatestToast() == "Vas a la rodada $titulo." }
        assertTrue(detalle(id).second!!.meSumo)
    }

    @Test
    fun abrirUnLinkConSesionCanjeaYDiceDondeTeSumaste() {
        Entorno.nuevaCuenta()
        val titulo = "Mar del Plata " + unico()
        val id = crearSalida(titulo)
        val link = crearLink(id)
        Entorno.nuevaCuenta()
        // A signed-in user who is not the organizer opens the link and is signed up straight away.
        val act = unirse(link)
        Entorno.esperar { texto(act, R.id.txtUnirseTitulo) == "¡Listo!" }
        assertEquals("Vas a la rodada $titulo. Nos vemos en el asfalto.", texto(act, R.id.txtUnirseEstado))
        assertTrue(detalle(id).second!!.meSumo)

        act.findViewById<View>(R.id.btnUnirseIr).performClick()
        // The go button leads to ComunidadActivity.
        assertEquals(ComunidadActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun abrirUnLinkSinSesionGuardaElCodigoYCanjeaAlEntrar() {
        Entorno.nuevaCuenta()
        val titulo = "Uspallata " + unico()
        val id = crearSalida(titulo)
        val link = crearLink(id)
        // With no session the link cannot be redeemed yet.
        SocialApi.olvidarToken(app)

        val act = unirse(link)
        // The screen asks for sign-in and keeps the code as pending.
        val auth = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        assertEquals(link.substringAfterLast('/'), SocialApi.invitePendiente(app))
        assertTrue(texto(act, R.id.txtUnirseEstado).startsWith("Para sumarte necesitás tu cuenta"))

        Entorno.nuevaCuenta()
        // A new session plus RESULT_OK from sign-in redeems the pending code and clears it.
        shadowOf(act).receiveResult(auth, Activity.RESULT_OK, null)
        Entorno.esperar { texto(act, R.id.txtUnirseTitulo) == "¡Listo!" }
        assertEquals("Vas a la rodada $titulo. Nos vemos en el asfalto.", texto(act, R.id.txtUnirseEstado))
        assertNull(SocialApi.invitePendiente(app))
        assertTrue(detalle(id).second!!.meSumo)
    }

    @Test
    fun unLinkMalArmadoNoEsValido() {
        Entorno.nuevaCuenta()
        // The last segment "ab.c" is rejected, and the message is already shown right after setup,
        // with no wait.
        val act = unirse("https://api.moteros-social.example/social/unirse/ab.c")
        assertEquals("No pude sumarte", texto(act, R.id.txtUnirseTitulo))
        assertEquals("Ese link de invitación no es válido. Pedile a quien te invitó que te lo mande de nuevo.", texto(act, R.id.txtUnirseEstado))
    }

    @Test
    fun verLaSalidaEnVivoConLosQueComparten() {
        val comp = "comp" + unico()
        Entorno.nuevaCuenta(comp)
        val titulo = "Vivo " + unico()
        val id = crearSalida(titulo)
        compartir()
        // The first user shares and reports a position while signed up for the ride as its
        // organizer.
        api { SocialApi.reportarPosicion(app, -34.6000, -58.3800, 90, 60, it) }
        Entorno.nuevaCuenta()
        val yo = token()
        api { SocialApi.sumarme(app, id, it) }
        compartir()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The viewer's own fix, set after the location permission is granted.
        fix(-34.6100, -58.3900)

        val vivo = Robolectric.buildActivity(VivoSalidaActivity::class.java, Intent(app, VivoSalidaActivity::class.java)
            .putExtra("salida_id", id).putExtra("salida_titulo", titulo)).setup().get()
        assertEquals("En vivo · $titulo", texto(vivo, R.id.txtVivoTitulo))
        val lista = vivo.findViewById<ViewGroup>(R.id.contVivoRiders)
        val marcas = { vivo.findViewById<MapView>(R.id.vivoMap).overlays.filterIsInstance<Marker>().map { it.title }.toSet() }
        // Only one companion is counted although the viewer shares too, so the viewer is left out
        // of the count.
        Entorno.esperar { texto(vivo, R.id.txtVivoConteo) == "1 compañero en vivo" }
        assertTrue((lista.getChildAt(0) as TextView).text.startsWith(comp))
        assertEquals(setOf(comp), marcas())

        // Otro se suma y comparte: aparece en el próximo refresco (cada 5 s).
        val otro = "otro" + unico()
        Entorno.nuevaCuenta(otro)
        api { SocialApi.sumarme(app, id, it) }
        compartir()
        api { SocialApi.reportarPosicion(app, -34.6050, -58.3850, 0, 30, it) }
        // Back to the viewer's token before the next refresh asks the server.
        usar(yo)
        // Moving the main looper 5 s ahead fires the next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Entorno.esperar { texto(vivo, R.id.txtVivoConteo) == "2 compañeros en vivo" }
        assertEquals(setOf(comp, otro), marcas())
        assertEquals(2, lista.childCount)
    }

    @Test
    fun sinCompartirConLaRodadaElBannerLlevaAPrivacidad() {
        Entorno.nuevaCuenta()
        val id = crearSalida("Banner " + unico())
        val vivo = Robolectric.buildActivity(VivoSalidaActivity::class.java,
            Intent(app, VivoSalidaActivity::class.java).putExtra("salida_id", id)).setup().get()
        // The viewer never turned sharing on, so the banner shows.
        Entorno.esperar { vivo.findViewById<View>(R.id.vivoBanner).visibility == View.VISIBLE }
        assertTrue(texto(vivo, R.id.txtVivoBannerMsg).contains("Compartir mi ubicación con mi rodada"))
        vivo.findViewById<View>(R.id.btnVivoBannerAccion).performClick()
        // The banner action opens PrivacidadActivity.
        assertEquals(PrivacidadActivity::class.java.name, shadowOf(vivo).nextStartedActivity.component!!.className)
    }

    @Test
    fun unaSalidaPrivadaSoloLaVenSusParticipantesEInvitados() {
        Entorno.nuevaCuenta()
        val orgToken = token()
        val id = crearSalida("Privada " + unico(), "privada")
        val otro = "priv" + unico()
        Entorno.nuevaCuenta(otro)
        val otroToken = token()
        // A user who is not in the private ride finds it neither in the feed, nor in the detail,
        // nor when trying to join.
        assertTrue(feed().none { it.id == id })
        assertEquals("salida_no_encontrada", detalle(id).first.error)
        assertEquals("salida_no_encontrada", api { SocialApi.sumarme(app, id, it) }.error)

        usar(orgToken)
        // The invitation makes the ride visible to the invitee.
        api { SocialApi.invitar(app, id, otro, it) }
        usar(otroToken)
        assertTrue(feed().any { it.id == id })
        assertTrue(detalle(id).first.ok)
    }

    @Test
    fun losLinksVencidosYLosPropiosNoSeCanjean() {
        Entorno.nuevaCuenta()
        val link = crearLink(crearSalida("Propia " + unico()))
        val propio = unirse(link)
        Entorno.esperar { texto(propio, R.id.txtUnirseTitulo) == "No pude sumarte" }
        assertEquals("Ese es tu propio link \ud83d\ude42 Compartilo con otro motero.", texto(propio, R.id.txtUnirseEstado))
        // The go button stays visible even though the redemption failed.
        assertEquals(View.VISIBLE, propio.findViewById<View>(R.id.btnUnirseIr).visibility)

        Entorno.nuevaCuenta()
        // 1 ms after the epoch is earlier than any current clock, so the link counts as expired.
        SocialSalidas.invites[link.substringAfterLast('/')]!!.venceMs = 1   // el tiempo pasa: el link venció
        val vencido = unirse(link)
        Entorno.esperar { texto(vencido, R.id.txtUnirseTitulo) == "No pude sumarte" }
        assertEquals("Ese link de invitación venció.", texto(vencido, R.id.txtUnirseEstado))
    }
}
