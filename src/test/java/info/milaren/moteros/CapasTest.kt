package info.milaren.moteros

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.clima.ClimaManager
import info.milaren.moteros.empresas.EmpresasManager
import info.milaren.moteros.nav.NavService
import info.milaren.moteros.social.SocialApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubserver.SocialLugares
import stubserver.SocialMuro

/** Pantalla principal: el clima, los negocios y los reportes de tránsito sobre el mapa. */
@RunWith(Corredor::class)
class CapasTest {
    @Before fun preparar() { Entorno.preparar() }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var nav: NavService

    /** MainActivity con NavService atado, ubicada en (lat, lon), con el mapa centrado ahí y su estilo cargado. */
    private fun abrir(lat: Double, lon: Double): MainActivity {
        val (c, n) = Pantalla.abrir(lat to lon); nav = n; val a = c.get()
        Entorno.esperar { a.mapa().style != null }
        Pantalla.fix(lat, lon)
        Entorno.esperar { a.mapa().cameraPosition.zoom == 14.0 }
        // Mientras esa cámara pide los negocios cercanos, un refrescarYa no pide nada: se espera la respuesta.
        val empresas = MainActivity::class.java.getDeclaredField("empresas").apply { isAccessible = true }.get(a)
        val pidiendo = EmpresasManager::class.java.getDeclaredField("pidiendo").apply { isAccessible = true }
        Entorno.esperar { !pidiendo.getBoolean(empresas) }
        return a
    }

    private fun MainActivity.rasgos(fuente: String): List<Feature> =
        mapa().style?.getSourceAs<GeoJsonSource>(fuente)?.querySourceFeatures(null) ?: emptyList()
    private fun MainActivity.estado() = texto(R.id.txtStatus)
    private fun MainActivity.esperarEstado(t: String) = Entorno.esperar { estado().startsWith(t) }

    /** Un toque con el dedo sobre el punto del mapa. */
    private fun MainActivity.tocar(lat: Double, lon: Double) {
        val p = mapa().projection.toScreenLocation(LatLng(lat, lon))
        val v = findViewById<MapView>(R.id.map); val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x, p.y, 0))
    }

    /** Espera a que se abra un diálogo que cumpla [cond] y lo devuelve. */
    private fun abierto(cond: (AlertDialog) -> Boolean = { true }): AlertDialog {
        Entorno.esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && cond(it) } == true }
        return dialogo()
    }
    private fun AlertDialog.vista(texto: String) = vistas(window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == texto }
    private fun AlertDialog.item(texto: String) {
        val i = (0 until listView.adapter.count).first { listView.adapter.getItem(it).toString().contains(texto) }
        listView.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** Los botones del diálogo responden por el looper principal. */
    private fun AlertDialog.boton(b: Int) { getButton(b).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** Un negocio de otro motero (cuenta nueva), con teléfono y WhatsApp; deja la sesión en una cuenta nueva mía. */
    private fun negocioAjeno(nombre: String, lat: Double, lon: Double, promo: String? = null): Int {
        Entorno.nuevaCuenta()
        var id = 0
        SocialApi.crearEmpresa(app, nombre, "taller", lat, lon, "Av. Siempreviva 742", "Service de motos", "+54 11 4444-5555",
            "+54 9 11 1234-5678", "Lun a Vie 9 a 18", null) { r, e -> check(r.ok); id = e!!.id }
        Entorno.esperar { id > 0 }
        if (promo != null) { var ok = false; SocialApi.agregarPromo(app, id, promo, null, null) { ok = it.ok }; Entorno.esperar { ok } }
        Entorno.nuevaCuenta()
        return id
    }

    @Test
    fun elChipDelClimaYSuDetalle() {
        val a = abrir(-34.6037, -58.3816)
        val chip = a.findViewById<TextView>(R.id.txtClima)
        Entorno.esperar { chip.text.toString() == "21° ☀" }
        chip.performClick()
        val panel = a.findViewById<View>(R.id.climaPanel)
        Entorno.esperar { panel.visibility == View.VISIBLE }
        assertEquals("21° ☀ Despejado · sensación 21°", a.findViewById<TextView>(R.id.climaSensacion).text.toString())
        assertEquals("Viento 12 km/h · ráfagas 22 km/h", a.findViewById<TextView>(R.id.climaViento).text.toString())
        assertEquals("Lluvia: 0%", a.findViewById<TextView>(R.id.climaLluvia).text.toString())
        val horas = a.findViewById<ViewGroup>(R.id.climaHoras)
        assertEquals(6, horas.childCount)
        assertTrue((horas.getChildAt(1) as TextView).text.endsWith("\n22°\n0%"))
        chip.performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun laPreviaAvisaLluviaEnLaRuta() {
        val a = abrir(-34.6037, -58.3816)
        a.buscar("Catedral de Córdoba").performItemClick(null, 0, 0)
        val sub = a.findViewById<TextView>(R.id.previaSub)
        Entorno.esperar { sub.text.contains("🌧") }
        assertTrue(sub.text.toString(), Regex(" · 🌧 (Vas a agarrar lluvia|Lluvia en ~\\d+ min)$").containsMatchIn(sub.text))
    }

    /** La lluvia cuenta solo dentro de la ventana (~1 h 35): Córdoba llueve en la próxima hora; Buenos Aires, recién en 16 h. */
    @Test
    fun laLluviaCuentaSoloDentroDeLaVentana() {
        var cordoba: ClimaManager.AvisoLluvia? = null; var listo = 0
        ClimaManager.lluviaEnRuta(-31.4167, -64.1833) { cordoba = it; listo++ }
        var baires: ClimaManager.AvisoLluvia? = ClimaManager.AvisoLluvia(-1)
        ClimaManager.lluviaEnRuta(-34.6083, -58.3722, -34.5637, -59.1207) { baires = it; listo++ }
        Entorno.esperar { listo == 2 }
        assertTrue(cordoba!!.enMin in 0..60)
        assertNull(baires)
    }

    @Test
    fun sumarUnNegocioEnMiPosicionConSuCategoria() {
        Entorno.nuevaCuenta()
        val a = abrir(-34.5500, -58.4600)
        a.clic(R.id.btnSumarNegocio)
        val d = dialogo()
        val campos = vistas(d.window!!.decorView).filterIsInstance<EditText>()
        d.boton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Ponele un nombre", campos[0].error.toString())
        assertTrue(d.isShowing)
        campos[0].setText("Gomería El Rayo")
        campos[2].setText("+54 11 5555-0000")
        vistas(d.window!!.decorView).filterIsInstance<Spinner>().single().setSelection(SocialApi.EMPRESA_CATEGORIAS.indexOf("gomeria"))
        d.boton(AlertDialog.BUTTON_POSITIVE)
        a.esperarEstado("Listo. Tu negocio ya está en el mapa.")
        assertEquals("Negocio publicado 🏍", ShadowToast.getTextOfLatestToast())
        Entorno.esperar { a.rasgos("empresas").any { it.getStringProperty("label") == "Gomería El Rayo" } }
        val pin = a.rasgos("empresas").first { it.getStringProperty("label") == "Gomería El Rayo" }
        assertEquals("s3nda-emp-gomeria", pin.getStringProperty("icono"))
        val e = SocialLugares.empresas[pin.getStringProperty("id").toInt()]!!
        assertEquals(-34.55 to -58.46, e.lat to e.lon)
        assertEquals("gomeria" to "+54 11 5555-0000", e.categoria to e.telefono)
    }

    @Test
    fun tocarUnPinAbreSuFichaConPromosYContacto() {
        negocioAjeno("Taller Los Pistones", -34.5000, -58.5000, promo = "10% en service para la comunidad")
        val a = abrir(-34.5010, -58.5000)
        Entorno.esperar { a.rasgos("empresas").any { it.getStringProperty("label").contains("10% en service") } }
        a.tocar(-34.5000, -58.5000)
        val ficha = abierto()
        val txt = ficha.textos().joinToString("\n")
        assertTrue(txt, txt.contains("🔧  Taller Los Pistones") && txt.contains("📍 Av. Siempreviva 742") &&
            txt.contains("🕒 Lun a Vie 9 a 18") && txt.contains("•  10% en service para la comunidad") && txt.contains("☆ Sé el primero en opinar"))
        ficha.boton(AlertDialog.BUTTON_NEUTRAL)
        dialogo().item("Llamar")
        val llamar = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+54 11 4444-5555", llamar.action to llamar.data.toString())
        ficha.boton(AlertDialog.BUTTON_NEUTRAL)
        dialogo().item("WhatsApp")
        val wa = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://wa.me/5491112345678", wa.action to wa.data.toString())
    }

    @Test
    fun misNegociosAgreganYBorranPromosYElNegocio() {
        Entorno.nuevaCuenta()
        var id = 0
        SocialApi.crearEmpresa(app, "Café de la Ruta", "cafe_moto", -34.4500, -58.5500, null, null, null, null, null, null) { r, e -> check(r.ok); id = e!!.id }
        Entorno.esperar { id > 0 }
        val a = abrir(-34.4500, -58.5500)
        fun acciones(op: String) {
            a.clic(R.id.btnMisNegocios)
            abierto { it.textos().contains("Mis negocios") }
            dialogo().item("Café de la Ruta")
            dialogo().item(op)
        }
        acciones("Agregar promo")
        vistas(dialogo().window!!.decorView).filterIsInstance<EditText>().single().setText("Café gratis con el casco")
        dialogo().boton(AlertDialog.BUTTON_POSITIVE)
        a.esperarEstado("Promo publicada.")
        Entorno.esperar { a.rasgos("empresas").any { it.getStringProperty("label") == "🏷 Café gratis con el casco" } }
        acciones("Borrar promo")
        dialogo().item("Café gratis con el casco")
        a.esperarEstado("Promo borrada.")
        assertTrue(SocialLugares.empresas[id]!!.promos.isEmpty())
        acciones("Borrar negocio")
        dialogo().boton(AlertDialog.BUTTON_POSITIVE)
        a.esperarEstado("Negocio borrado.")
        assertNull(SocialLugares.empresas[id])
        a.clic(R.id.btnMisNegocios)
        abierto { it.textos().contains("Todavía no cargaste ningún negocio.") }
    }

    @Test
    fun puntuarEditarYBorrarMiResena() {
        val id = negocioAjeno("Lavadero La Espuma", -34.4000, -58.6000)
        val a = abrir(-34.4000, -58.6000)
        Entorno.esperar { a.rasgos("empresas").isNotEmpty() }
        fun resenas(): AlertDialog {
            a.tocar(-34.4000, -58.6000)
            abierto { it.textos().contains("🔧  Lavadero La Espuma") }
            dialogo().boton(AlertDialog.BUTTON_POSITIVE)
            abierto { d -> d.textos().any { it.startsWith("Reseñas · ") } }
            return dialogo()
        }
        fun puntuar(estrellas: Int, texto: String) {
            val d = dialogo()
            vistas(d.window!!.decorView).filterIsInstance<TextView>().filter { it.text == "☆" || it.text == "★" }[estrellas - 1].performClick()
            vistas(d.window!!.decorView).filterIsInstance<EditText>().single().setText(texto)
            d.boton(AlertDialog.BUTTON_POSITIVE)
            abierto { ShadowToast.getTextOfLatestToast() == "¡Gracias por tu reseña! 🏍" && it != d }
        }
        var d = resenas()
        assertEquals("Puntuar este lugar", d.getButton(AlertDialog.BUTTON_POSITIVE).text)
        d.boton(AlertDialog.BUTTON_POSITIVE)
        puntuar(4, "Impecable")
        assertTrue(dialogo().textos().containsAll(listOf("★ 4,0  ·  1 reseña", "Impecable")))
        dialogo().boton(AlertDialog.BUTTON_POSITIVE)   // Editar mi reseña
        assertTrue(dialogo().textos().contains("Editar mi reseña"))
        puntuar(2, "Me rayaron la moto")
        d = dialogo()
        assertTrue(d.textos().containsAll(listOf("★ 2,0  ·  1 reseña", "Me rayaron la moto")))
        assertEquals(1, SocialLugares.resenas.values.count { it.empresaId == id })
        d.vista("Borrar mi reseña").performClick()
        dialogo().boton(AlertDialog.BUTTON_POSITIVE)
        abierto { it.textos().contains("☆ Sé el primero en opinar") }
        assertEquals(0, SocialLugares.resenas.values.count { it.empresaId == id })
        assertEquals("Puntuar este lugar", resenas().getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun reportarUnNegocioYUnaResena() {
        val id = negocioAjeno("Repuestos Trucho", -34.3500, -58.6500)
        var resena = 0
        SocialApi.guardarResena(app, id, 1, "Reseña falsa") { r, e, _ -> check(r.ok); resena = e!!.id }
        Entorno.esperar { resena > 0 }
        Entorno.nuevaCuenta()
        val a = abrir(-34.3500, -58.6500)
        Entorno.esperar { a.rasgos("empresas").isNotEmpty() }
        a.tocar(-34.3500, -58.6500)
        abierto { it.textos().any { it.contains("Repuestos Trucho") } }
        val ficha = dialogo()
        ficha.boton(AlertDialog.BUTTON_NEUTRAL)
        dialogo().item("Reportar negocio")
        dialogo().item("Datos falsos")
        a.esperarEstado("Gracias, lo reportamos.")
        ficha.boton(AlertDialog.BUTTON_POSITIVE)
        abierto { it.textos().contains("Reseña falsa") }
        dialogo().vista("Reportar").performClick()
        dialogo().item("Spam")
        a.esperarEstado("Gracias, la revisamos.")
        val mios = SocialMuro.reportes.filter { it.objetoId == id || it.objetoId == resena }.map { Triple(it.tipo, it.objetoId, it.motivo) }
        assertEquals(listOf(Triple("empresa", id, "Datos falsos"), Triple("resena", resena, "spam")), mios)
    }

    @Test
    fun informarEnMiPosicionLosSeisTipos() {
        Entorno.nuevaCuenta()
        val a = abrir(-34.3000, -58.7000)
        a.clic(R.id.btnInformar)
        val d = dialogo()
        assertEquals(listOf("🚧  Corte", "🏗  Obra", "👮  Control", "💥  Accidente", "🕳  Pozo", "⚠  Peligro"),
            List(d.listView.adapter.count) { d.listView.adapter.getItem(it).toString() })
        d.item("Pozo")
        a.esperarEstado("Listo. Avisaste pozo. ¡Gracias!")
        assertEquals("🕳 Pozo informado", ShadowToast.getTextOfLatestToast())
        Entorno.esperar { a.rasgos("transito").any { it.getStringProperty("tipo") == "pozo" } }
        val t = SocialLugares.transito.values.last()
        assertEquals(Triple("pozo", -34.3, -58.7), Triple(t.tipo, t.lat, t.lon))
    }

    @Test
    fun losReportesCercanosSeVenYSeConfirmanODescartan() {
        Entorno.nuevaCuenta()
        var ok = false
        SocialApi.transitoReportar(app, "control", -34.2500, -58.7500, "Control de papeles") { ok = it.ok }
        Entorno.esperar { ok }
        Entorno.nuevaCuenta()
        val a = abrir(-34.2520, -58.7500)
        Entorno.esperar { a.rasgos("transito").any { it.getStringProperty("tipo") == "control" } }
        val t = SocialLugares.transito.values.last()
        a.tocar(-34.2500, -58.7500)
        abierto()
        assertTrue(dialogo().textos().containsAll(listOf("👮  Control")))
        assertTrue(dialogo().textos().any { it.startsWith("Recién  ·  a 222 m\n\nControl de papeles\n\nReportado por ") })
        val antes = a.rasgos("transito").first()
        dialogo().boton(AlertDialog.BUTTON_POSITIVE)
        a.esperarEstado("Gracias. Confirmaste que control sigue ahí.")
        assertEquals(1, t.confirmaciones.size)
        Entorno.esperar { a.rasgos("transito").first() !== antes }   // el refresco que sigue a la confirmación
        a.tocar(-34.2500, -58.7500)
        abierto { it.textos().any { it.contains("👍 1   👎 0") } }
        dialogo().boton(AlertDialog.BUTTON_NEGATIVE)
        a.esperarEstado("Gracias. Avisaste que ya no está.")
        assertEquals(0 to 1, t.confirmaciones.size to t.descartes.size)
    }

    /** Andando hacia un reporte (rumbo y velocidad del GPS) se anuncia por voz una sola vez. */
    @Test
    fun andandoHaciaUnReporteSeAnunciaUnaVez() {
        Entorno.nuevaCuenta()
        var ok = false
        SocialApi.transitoReportar(app, "accidente", -34.2000, -58.8000, null) { ok = it.ok }
        Entorno.esperar { ok }
        Entorno.nuevaCuenta()
        val a = abrir(-34.2100, -58.8000)   // ~1,1 km al sur: fuera del radio de aviso
        Entorno.esperar { a.rasgos("transito").any { it.getStringProperty("tipo") == "accidente" } }
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        Pantalla.fix(-34.2027, -58.8000, rumbo = 0f, kmh = 3f)   // parado: no avisa
        Pantalla.fix(-34.2027, -58.8000, rumbo = 180f, kmh = 40f)   // se aleja: no avisa
        Entorno.esperar { nav.lastFix?.bearing == 180f }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(voz.lastSpokenText)
        Pantalla.fix(-34.2027, -58.8000, rumbo = 5f, kmh = 40f)
        Entorno.esperar { voz.lastSpokenText != null }
        assertEquals("Accidente a 300 metros", voz.lastSpokenText)
        assertEquals("💥 Accidente a 300 m", a.estado())
        voz.clearLastSpokenText()
        Pantalla.fix(-34.2015, -58.8000, rumbo = 0f, kmh = 40f)
        Entorno.esperar { nav.lastFix?.latitude == -34.2015 }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(voz.lastSpokenText)
    }
}
