package info.milaren.moteros

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import info.milaren.moteros.mapa.MapaOffline
import info.milaren.moteros.mapa.MotorRutaOffline
import info.milaren.moteros.nav.Fmt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.RandomAccessFile

/** Mapas offline, preparar un viaje sin señal y el ruteo offline, desde la pantalla principal. */
@RunWith(Corredor::class)
class OfflineTest {
    @Before fun preparar() { Entorno.preparar() }

    private val app get() = RuntimeEnvironment.getApplication()
    private val amba get() = MapaOffline.packPorId("amba")!!
    private lateinit var control: ActivityController<MainActivity>

    /** Red con internet validada (la de Robolectric no trae capacidades). */
    private fun conRed() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }
    private fun sinRed() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
    private fun parte(p: MapaOffline.Pack) = File(p.archivoLocal(app).path + ".part")

    /** Lo que ya se bajó de [p] en una descarga anterior que se cortó: un .part al que le faltan [falta] bytes. */
    private fun cortada(p: MapaOffline.Pack, falta: Long = 1_000_000) = RandomAccessFile(parte(p), "rw").use { it.setLength(p.bytes - falta) }

    /** Termina de bajar [p] como lo hace la app (reanudando su .part). */
    private fun bajar(p: MapaOffline.Pack): Boolean {
        cortada(p)
        var ok: Boolean? = null
        MapaOffline.descargar(app, p, object : MapaOffline.ProgresoDescarga {
            override fun progreso(bajadoMb: Long, totalMb: Long) {}
            override fun terminado(listo: Boolean, mensaje: String) { ok = listo }
        })
        Entorno.esperar { ok != null }
        return ok!!
    }

    /** MainActivity con red, NavService atado, un fix en (lat, lon) y el estilo del mapa cargado. */
    private fun abrir(lat: Double, lon: Double): MainActivity {
        conRed()
        control = Pantalla.abrir(lat to lon).first
        return control.get().also { a -> Entorno.esperar { a.mapa().style != null } }
    }

    private fun MainActivity.estiloCargado() = MainActivity::class.java.getDeclaredField("estiloJson").apply { isAccessible = true }.get(this) as String

    private fun ultimo(): AlertDialog { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() as AlertDialog }
    private fun abierto(cond: (AlertDialog) -> Boolean, maxMs: Long = 10_000): AlertDialog {
        Entorno.esperar(maxMs) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && cond(it) } == true }
        return ultimo()
    }
    /** La fila de un pack en el diálogo de mapas: su estado y su botón de acción (⬇ / 🗑 / Pausar). */
    private fun AlertDialog.fila(p: MapaOffline.Pack): ViewGroup =
        vistas(window!!.decorView).filterIsInstance<TextView>().first { it.text == p.nombre }.parent.parent as ViewGroup
    private fun ViewGroup.estado() = ((getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text.toString()
    private fun ViewGroup.accion(texto: String) = vistas(getChildAt(1)).filterIsInstance<TextView>().first { it.text == texto }

    @Test
    fun losMapasOfflineSeListanSeBajanPausanReanudanYBorran() {
        val a = abrir(-34.6037, -58.3816)
        a.clic(R.id.btnMapasOffline)
        val d = ultimo()
        for (p in MapaOffline.CATALOGO) assertEquals(p.nombre, if (p.esCompleta) "2391 MB · ocupa mucho espacio" else "${p.mb} MB", d.fila(p).estado())
        assertEquals("69 MB", d.fila(amba).estado())

        d.fila(amba).accion("⬇").performClick()
        assertEquals("0 / 69 MB", d.fila(amba).getChildAt(1).let { vistas(it).filterIsInstance<TextView>()[0] }.text.toString())
        // Pausa apenas llegan los primeros bytes (la descarga corre en su hilo).
        val limite = System.currentTimeMillis() + 10_000
        while (parte(amba).length() == 0L && System.currentTimeMillis() < limite) Thread.onSpinWait()
        d.fila(amba).accion("Pausar").performClick()
        Entorno.esperar { d.fila(amba).estado() == "⏸ A medias · ~69 MB" }
        val pausado = parte(amba).length()
        assertTrue(pausado in 1 until amba.bytes)
        assertFalse(amba.archivoLocal(app).exists())

        // Reanuda desde lo bajado, con la barra y los MB en la fila.
        d.fila(amba).accion("⬇").performClick()
        val progreso = ArrayList<String>()
        d.fila(amba).getChildAt(1).let { vistas(it).filterIsInstance<TextView>()[0] }.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable) { progreso.add(e.toString()) }
            override fun beforeTextChanged(t: CharSequence?, i: Int, n: Int, m: Int) {}
            override fun onTextChanged(t: CharSequence?, i: Int, n: Int, m: Int) {}
        })
        Entorno.esperar(60_000) { d.fila(amba).estado() == "✓ Descargado · 69 MB" }
        assertTrue(progreso.toString(), progreso.isNotEmpty() && progreso.all { it.endsWith(" / 69 MB") })
        assertTrue(progreso[0].substringBefore(" /").toLong() >= pausado / 1_000_000 + 2)
        assertEquals(amba.bytes, amba.archivoLocal(app).length())
        assertFalse(parte(amba).exists())

        d.fila(amba).accion("🗑").performClick()
        val borrar = ultimo()
        assertEquals("¿Borrar AMBA / CABA? (libera 69 MB)", borrar.textos().first { it.startsWith("¿Borrar") })
        borrar.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { d.fila(amba).estado() == "69 MB" }
        assertFalse(amba.archivoLocal(app).exists())
    }

    /** Una descarga cortada sigue desde lo bajado con Range: lo que ya estaba no se vuelve a escribir. */
    @Test
    fun unaDescargaCortadaSeReanudaConRange() {
        assertTrue(bajar(amba))
        val f = amba.archivoLocal(app)
        assertEquals(amba.bytes, f.length())
        assertFalse(parte(amba).exists())
        RandomAccessFile(f, "r").use { r ->
            val inicio = ByteArray(4096).also { r.readFully(it) }
            assertTrue(inicio.all { it.toInt() == 0 })   // lo "ya bajado" quedó como estaba
            val cola = ByteArray(4096).also { r.seek(amba.bytes - 4096); r.readFully(it) }
            assertTrue(cola.any { it.toInt() != 0 })   // el resto llegó del servidor
        }
        assertTrue(MapaOffline.estaDescargado(app, amba))
    }

    /** Con red se usa el estilo de siempre aunque haya packs; sin red, el estilo offline de los packs bajados. */
    @Test
    fun sinRedYConUnPackElMapaCargaElEstiloOffline() {
        assertNull(MapaOffline.estiloOfflineSiCorresponde(app, false, null, null))   // sin packs
        assertTrue(bajar(amba))
        conRed()
        assertNull(MapaOffline.estiloOfflineSiCorresponde(app, false, null, null))   // con red
        val a = abrir(-34.6037, -58.3816)
        assertFalse(a.estiloCargado().contains("pmtiles"))

        sinRed()
        control.pause().resume()
        Entorno.esperar { a.estiloCargado().contains("pmtiles") && a.mapa().style?.getLayer("transito-lyr") != null }
        val offline = MapaOffline.estiloOfflineSiCorresponde(a, false, null, null)!!
        assertEquals(offline, a.estiloCargado())
        val estilo = JSONObject(offline)
        assertEquals("pmtiles://" + amba.archivoLocal(app).absolutePath, estilo.getJSONObject("sources").getJSONObject("pm0").getString("url"))
        assertEquals("file://" + File(app.filesDir, "mapas/estilo/sprite").absolutePath, estilo.getString("sprite"))
        assertEquals(listOf("fondo", "agua__0", "calles__0"), List(estilo.getJSONArray("layers").length()) { estilo.getJSONArray("layers").getJSONObject(it).getString("id") })
        for (capa in listOf("ruta-lyr", "transito-lyr", "empresas-lyr")) assertTrue(capa, a.mapa().style!!.getLayer(capa) != null)
    }

    /** Preparar el viaje baja mapa y ruteo; pausado, otro "Preparar" lo retoma y termina. */
    @Test
    fun prepararElViajeOfflineBajaMapaYRuteo() {
        val bsas = MapaOffline.packPorId("buenos-aires")!!
        cortada(bsas, falta = 50_000_000)
        val a = abrir(-37.3217, -59.1332)   // Tandil
        a.buscar("Cerro La Movediza").performItemClick(null, 0, 0)
        val oferta = abierto({ it.textos().contains("Preparar este viaje offline") })
        assertTrue(oferta.textos().contains("Mapa: ~303 MB (Buenos Aires (resto))\nRuteo: ~33 MB (esqueleto nacional + zona)\n" +
            "Total ~336 MB. Mejor por WiFi, antes de salir."))
        oferta.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Pausa en cuanto arranca: le faltan 50 MB, que no alcanzan a bajar.
        ultimo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        abierto({ it.textos().contains("Quedó a medias; volvé a tocar \"Preparar\" y se reanuda.") }).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(MapaOffline.estaDescargado(app, bsas))

        // Otro destino de la zona vuelve a ofrecer "Preparar": sigue desde lo bajado y termina.
        a.buscar("YPF Ruta 2").performItemClick(null, 0, 0)   // Chascomús
        abierto({ it.textos().contains("Preparar este viaje offline") }).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val fin = abierto({ it.textos().any { t -> t.startsWith("Viaje listo") || t.startsWith("Quedó a medias") } }, maxMs = 120_000)
        assertTrue(fin.textos().toString(), fin.textos().contains("Viaje listo: mapa + ruteo offline de este recorrido."))
        assertTrue(MapaOffline.estaDescargado(app, bsas))
        assertTrue(MotorRutaOffline.graphInstalado(app, MotorRutaOffline.ESQUELETO.id))
        assertTrue(MotorRutaOffline.grafoListo(app))
    }

    /** Sin red y con un grafo instalado, la ruta sale del motor local; sus km no llegan (claves en blanco) y leen 0. */
    @Test
    fun sinRedYConGrafoRuteaOfflineYNavega() {
        assertTrue(MotorRutaOffline.descargarEInstalarPack(app, "mar-del-plata") > 0)
        val a = abrir(-38.0033, -57.5419)   // Mar del Plata
        val lista = a.buscar("Cerro La Movediza")
        sinRed()
        lista.performItemClick(null, 0, 0)
        Entorno.esperar { a.texto(R.id.txtStatus).startsWith("Ruta a Cerro La Movediza") }
        assertTrue(a.texto(R.id.previaSub), a.texto(R.id.previaSub).startsWith(Fmt.km(0.0)))
        assertTrue(a.texto(R.id.previaTiempo).contains("h"))
        a.clic(R.id.btnIniciar)
        Entorno.esperar { a.findViewById<View>(R.id.navPanel).visibility == View.VISIBLE }
        assertTrue(a.texto(R.id.txtStatus), a.texto(R.id.txtStatus).startsWith("Navegando · ") && a.texto(R.id.txtStatus).endsWith(Fmt.km(0.0)))
    }
}
