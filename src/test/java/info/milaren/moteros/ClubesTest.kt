package info.milaren.moteros

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.social.SocialApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Servidor
import stubserver.SocialClubes
import java.time.Duration
import java.util.UUID

@RunWith(Corredor::class)
class ClubesTest {
    @Before fun preparar() { Entorno.preparar() }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun unico() = UUID.randomUUID().toString().take(8)

    /** Crea un club por SocialApi con la cuenta puesta; devuelve su id. */
    private fun nuevoClub(nombre: String = "Club " + unico()): Int {
        var id = -1
        SocialApi.crearClub(app, nombre, null, null, null) { r, c -> check(r.ok) { "crearClub: ${r.error}" }; id = c!!.id }
        Entorno.esperar { id > 0 }
        return id
    }
    private fun llamar(f: ((SocialApi.Resp) -> Unit) -> Unit): SocialApi.Resp {
        var r: SocialApi.Resp? = null; f { r = it }; Entorno.esperar { r != null }; return r!!
    }

    private fun detalle(id: Int): ClubDetalleActivity {
        val a = Robolectric.buildActivity(ClubDetalleActivity::class.java, Intent(app, ClubDetalleActivity::class.java)
            .putExtra("club_id", id)).setup().get()
        Entorno.esperar { a.findViewById<TextView>(R.id.txtMiembrosLabel).text.startsWith("Miembros (") }
        return a
    }
    private fun cobros(id: Int): CobrosClubActivity {
        val a = Robolectric.buildActivity(CobrosClubActivity::class.java, Intent(app, CobrosClubActivity::class.java)
            .putExtra("club_id", id).putExtra("club_nombre", "Mi club")).setup().get()
        Entorno.esperar { "Cargando" !in textos(a) }
        return a
    }
    private fun vistas(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())
    private fun textos(a: Activity) = vistas(a.window.decorView).filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text }
    private fun tocar(a: Activity, texto: String) = vistas(a.window.decorView).first { it is Button && it.isShown && it.text == texto }.performClick()
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun recorreLosClubesDeAVeinteYPideLaPaginaSiguiente() {
        Entorno.nuevaCuenta()
        repeat(21) { nuevoClub() }
        val a = Robolectric.buildActivity(ClubesActivity::class.java).setup().get()
        val lista = a.findViewById<ListView>(R.id.listClubes)
        Entorno.esperar { lista.count == 20 }
        lista.setSelection(19)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Entorno.esperar { lista.count > 20 }
    }

    @Test
    fun laBusquedaReemplazaLaPaginaQueEstaEnCamino() {
        Entorno.nuevaCuenta()
        val clave = unico()
        repeat(20) { nuevoClub() }
        nuevoClub("Halcones $clave")
        val a = Robolectric.buildActivity(ClubesActivity::class.java).setup().get()
        val lista = a.findViewById<ListView>(R.id.listClubes)
        Entorno.esperar { lista.count == 20 }
        synchronized(Servidor.candado) {   // el servidor no contesta la página hasta que sale la búsqueda
            lista.setSelection(19)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            a.findViewById<EditText>(R.id.edBuscarClub).setText("halcones $clave")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        }
        Entorno.esperar { lista.count == 1 }
        assertEquals("Halcones $clave", lista.getChildAt(0).findViewById<TextView>(R.id.txtClubNombre).text)
    }

    @Test
    fun buscaClubesPorNombre() {
        Entorno.nuevaCuenta()
        val clave = unico()
        nuevoClub("Halcones $clave")
        val a = Robolectric.buildActivity(ClubesActivity::class.java).setup().get()
        val lista = a.findViewById<ListView>(R.id.listClubes)
        // Primero responde la carga de entrada.
        Entorno.esperar { !visible(a, R.id.txtClubesEstado) }
        a.findViewById<EditText>(R.id.edBuscarClub).setText("halcones $clave")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        Entorno.esperar { lista.count == 1 }
        assertEquals("Halcones $clave", lista.getChildAt(0).findViewById<TextView>(R.id.txtClubNombre).text)

        a.findViewById<EditText>(R.id.edBuscarClub).setText("nadie $clave")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        Entorno.esperar { lista.count == 0 }
        assertEquals("No encontré clubes con “nadie $clave”.", a.findViewById<TextView>(R.id.txtClubesEstado).text)
    }

    @Test
    fun creaUnClubYEntraASuDetalle() {
        Entorno.nuevaCuenta()
        val a = Robolectric.buildActivity(ClubesActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnCrearClub).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val d = dialogo()
        val nombre = d.findViewById<EditText>(R.id.edClubNombre)!!
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Ponele un nombre", nombre.error)
        assertTrue(d.isShowing)

        val club = "Club nuevo " + unico()
        nombre.setText(club)
        d.findViewById<EditText>(R.id.edClubZona)!!.setText("Oeste")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { shadowOf(a).peekNextStartedActivityForResult() != null }
        assertFalse(d.isShowing)
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ClubDetalleActivity::class.java.name, intent.component!!.className)
        assertEquals(club, detalle(intent.getIntExtra("club_id", -1)).findViewById<TextView>(R.id.txtClubDetNombre).text)
    }

    @Test
    fun veElClubYSusMiembros() {
        val usuario = "rider" + unico()
        Entorno.nuevaCuenta(usuario)
        val id = nuevoClub("Club " + usuario)
        val a = detalle(id)
        assertEquals("Club $usuario", a.findViewById<TextView>(R.id.txtClubDetNombre).text)
        assertEquals("1 miembro · creado por $usuario", a.findViewById<TextView>(R.id.txtClubDetMeta).text)
        assertEquals("Miembros (1)", a.findViewById<TextView>(R.id.txtMiembrosLabel).text)
        val lista = a.findViewById<ListView>(R.id.listMiembros)
        val fila = lista.adapter.getView(1, null, lista)
        assertEquals(usuario, fila.findViewById<TextView>(R.id.txtMiembroUser).text)
        assertEquals("admin", fila.findViewById<TextView>(R.id.txtMiembroRol).text)
    }

    @Test
    fun seUneYSaleDelClub() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        Entorno.nuevaCuenta()
        val a = detalle(id)
        val boton = a.findViewById<Button>(R.id.btnUnirmeSalir)
        assertEquals("Unirme", boton.text)
        assertFalse(visible(a, R.id.btnCompartirInvitacionClub))
        boton.performClick()
        Entorno.esperar { a.findViewById<TextView>(R.id.txtMiembrosLabel).text == "Miembros (2)" }
        assertEquals("Salir del club", boton.text)
        assertTrue(visible(a, R.id.btnCompartirInvitacionClub))
        assertFalse(visible(a, R.id.btnEditarClub))

        boton.performClick()
        Entorno.esperar { a.findViewById<TextView>(R.id.txtMiembrosLabel).text == "Miembros (1)" }
        assertEquals("Unirme", boton.text)
    }

    @Test
    fun elUltimoAdminNoPuedeSalir() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        val a = detalle(id)
        a.findViewById<View>(R.id.btnUnirmeSalir).performClick()
        Entorno.esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("No podés salir todavía", dialogo().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("admin", SocialClubes.clubes[id]!!.miembros.values.single())
    }

    @Test
    fun compartirLaInvitacionDelClub() {
        Entorno.nuevaCuenta()
        val a = detalle(nuevoClub())
        a.findViewById<View>(R.id.btnCompartirInvitacionClub).performClick()
        Entorno.esperar { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val texto = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto, texto.contains("/unirse/"))
    }

    @Test
    fun elAdminEditaDescripcionYZona() {
        Entorno.nuevaCuenta()
        val a = detalle(nuevoClub())
        a.findViewById<View>(R.id.btnEditarClub).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val d = dialogo()
        d.findViewById<EditText>(R.id.edClubDesc)!!.setText("Salimos los domingos")
        d.findViewById<EditText>(R.id.edClubZona)!!.setText("Zona Sur")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { !d.isShowing }
        assertEquals("Salimos los domingos", a.findViewById<TextView>(R.id.txtClubDetDesc).text)
        assertTrue(a.findViewById<TextView>(R.id.txtClubDetMeta).text.startsWith("Zona Sur · "))
    }

    @Test
    fun elAdminCambiaLaFoto() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        val a = detalle(id)
        a.findViewById<View>(R.id.btnCambiarFotoClub).performClick()
        val pedido = shadowOf(a).nextStartedActivityForResult
        val uri = Uri.parse("content://galeria/foto-club")
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        shadowOf(app.contentResolver).registerInputStream(uri, png.inputStream())
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        Entorno.esperar { a.findViewById<TextView>(R.id.txtClubDetEstado).text != "Subiendo foto…" }
        assertEquals("Foto actualizada.", a.findViewById<TextView>(R.id.txtClubDetEstado).text)
        assertTrue(SocialClubes.clubes[id]!!.fotoUrl!!.contains("/archivos/"))
    }

    @Test
    fun elCreadorBorraElClub() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        val a = detalle(id)
        Entorno.esperar { visible(a, R.id.btnBorrarClub) }
        a.findViewById<View>(R.id.btnBorrarClub).performClick()
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertFalse(id in SocialClubes.clubes)
    }

    @Test
    fun soloElCreadorBorra() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        Entorno.nuevaCuenta()
        llamar { SocialApi.unirmeClub(app, id, it) }
        val a = detalle(id)
        Entorno.esperar { "Salir del club" == a.findViewById<Button>(R.id.btnUnirmeSalir).text }
        assertFalse(visible(a, R.id.btnBorrarClub))
        val r = llamar { SocialApi.borrarClub(app, id, it) }
        assertEquals("Solo quien creó el club puede borrarlo.", SocialApi.mensajeAmable(r))
        assertTrue(id in SocialClubes.clubes)
    }

    @Test
    fun elSocioVeLaConfiguracionYSuEstado() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        Entorno.nuevaCuenta()
        llamar { SocialApi.unirmeClub(app, id, it) }
        val d = detalle(id)
        tocar(d, "Cobros del club")
        val intent = shadowOf(d).nextStartedActivity
        assertEquals(CobrosClubActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getIntExtra("club_id", -1))

        val a = cobros(id)
        val t = textos(a)
        assertTrue(t, t.contains("cuota moneda: ARS") && t.contains("mi rol: miembro") && t.contains("estado: sin_suscripcion"))
        assertFalse(t.contains("Configurar el cobro"))
        tocar(a, "Suscribirme a la cuota")
        Entorno.esperar { "El club todavía no tiene una cuota configurada." in textos(a) }
    }

    @Test
    fun elAdminGuardaElCobroYVeLosSocios() {
        Entorno.nuevaCuenta()
        val id = nuevoClub()
        val a = cobros(id)
        val campos = vistas(a.window.decorView).filterIsInstance<EditText>()
        campos[0].setText("5000")
        vistas(a.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        campos[4].setText("1500,5")
        tocar(a, "Guardar cobro")
        Entorno.esperar { "Listo, cobro guardado." in textos(a) }
        val t = textos(a)
        assertTrue(t, t.contains("cuota monto: 5000") && t.contains("rodada habilitada: sí") && t.contains("rodada monto: 1500.5"))

        tocar(a, "Ver estado de los socios")
        Entorno.esperar { "socios:" in textos(a) }
        assertTrue(textos(a).contains("rol: admin"))
    }

    /** Con la cuenta puesta: un club con cuota y rodadas cobradas, y una rodada suya. Devuelve el id y el título. */
    private fun clubConCobro(): Pair<Int, String> {
        val id = nuevoClub()
        llamar { SocialApi.cobroGuardar(app, id, 3000.0, "ARS", "mes", 1, true, 800.0, it) }
        val titulo = "Rodada " + unico()
        llamar { SocialApi.crearSalida(app, titulo, null, "2030-03-08T15:00:00-03:00", null, null, "publica", null, it) }
        return id to titulo
    }

    @Test
    fun elSocioSeSuscribeVeYCancelaSuSuscripcion() {
        Entorno.nuevaCuenta()
        val (id, _) = clubConCobro()
        Entorno.nuevaCuenta()
        llamar { SocialApi.unirmeClub(app, id, it) }
        val a = cobros(id)
        tocar(a, "Suscribirme a la cuota")
        // Y la recarga que sigue, para que la respuesta que se espera abajo sea la de "Ver mi suscripción".
        Entorno.esperar { "suscripcion:\n  estado: pendiente" in textos(a) && "Cargando los cobros…" !in textos(a) }

        tocar(a, "Ver mi suscripción")
        Entorno.esperar { "Cargando tu suscripción…" !in textos(a) }
        assertTrue(textos(a).contains("suscripcion:\n  estado: pendiente"))

        tocar(a, "Cancelar mi suscripción")
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { "suscripcion:\n  estado: cancelada" in textos(a) }
    }

    @Test
    fun elSocioPagaUnaRodadaYQuedaImpaga() {
        Entorno.nuevaCuenta()
        val (id, titulo) = clubConCobro()
        Entorno.nuevaCuenta()
        llamar { SocialApi.unirmeClub(app, id, it) }
        val a = cobros(id)
        tocar(a, "Pagar: $titulo")
        Entorno.esperar { "pago:" in textos(a) }
        assertTrue(textos(a).contains("estado: pendiente"))
    }

    @Test
    fun loImpagoSigueImpago() {
        val admin = "admin" + unico()
        Entorno.nuevaCuenta(admin)
        val (id, titulo) = clubConCobro()
        Entorno.nuevaCuenta()
        llamar { SocialApi.unirmeClub(app, id, it) }
        val socio = cobros(id)
        tocar(socio, "Suscribirme a la cuota")
        Entorno.esperar { "suscripcion:\n  estado: pendiente" in textos(socio) }
        tocar(socio, "Pagar: $titulo")
        Entorno.esperar { "pago:\n  salida id" in textos(socio) }

        llamar { SocialApi.login(app, "$admin@test.ar", "clave-segura", it) }
        val a = cobros(id)
        tocar(a, "Conectar Mercado Pago")
        Entorno.esperar { shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.contains("/mp/conectar/"))
        Entorno.esperar { "Pidiendo" !in textos(a) }
        tocar(a, "Ver estado de los socios")
        Entorno.esperar { "socios:" in textos(a) }
        val t = textos(a)
        assertTrue(t, t.contains("mp conectado: no") && t.contains("estado: pendiente") && t.contains("al dia: no") && !t.contains("al dia: sí"))
    }
}
