/*
 * Robolectric tests that drive MainActivity through destination search, the route preview,
 * turn-by-turn guidance from a bound NavService, stop lists, loop routes, saving and sharing
 * routes, all against the stub server. Every test starts with abrir, which opens the screen with a
 * fix at INICIO and fills the lateinit fields, so nav and control are usable only after that call.
 * The drawn route is read back from the map's "ruta" GeoJSON source as (lat, lon) pairs and
 * compared with the companion points through cerca, entre and km. Tests inject fixes with
 * Pantalla.fix and poll with Entorno.esperar before asserting. Trip reports are read from
 * SocialPerfil.recorridos under Servidor.candado.
 */
package info.milaren.moteros

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import info.milaren.moteros.nav.NavService
import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.Servidor
import stubserver.SocialPerfil

/** Pantalla principal: búsqueda, previa, navegación con NavService, paradas, vuelta, guardar y compartir la ruta. */
@RunWith(Corredor::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RutaTest {
    /**
     * Runs before every test, so each one starts from whatever state Entorno.preparar sets up.
     */
    @Before fun preparar() { Entorno.preparar() }

    /**
     * A getter rather than a stored value, so each access reads the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned only inside abrir; reading it in a test that never called abrir throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nav: NavService
    /**
     * Kept so a test can deliver newIntent to the already running activity instead of building a
     * second one.
     */
    private lateinit var control: ActivityController<MainActivity>

    /** MainActivity con un fix en [INICIO] y NavService atado. */
    private fun abrir(intent: Intent? = null) = Pantalla.abrir(INICIO, intent).let { (c, n) -> control = c; nav = n; c.get() }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not visible.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** La línea de ruta dibujada en el mapa, como (lat, lon). */
    private fun MainActivity.linea(): List<Pair<Double, Double>> = mapa().let { m ->
        Entorno.esperar { m.style?.getSourceAs<GeoJsonSource>("ruta") != null }
        // Flattens the coordinates of every feature in the source into one list, in feature order,
        // and swaps GeoJSON's (longitude, latitude) order into (lat, lon). A source with no
        // features gives an empty list, which the cancel check in the preview test depends on.
        m.style!!.getSourceAs<GeoJsonSource>("ruta")!!.querySourceFeatures(null)
            .flatMap { (it.geometry() as LineString).coordinates() }.map { it.latitude() to it.longitude() }
    }

    /**
     * Takes the first EditText that vistas yields under v and throws NoSuchElementException if the
     * dialog has none.
     */
    private fun campo(v: View) = vistas(v).filterIsInstance<EditText>().first()
    /**
     * Loads stops through the list dialog, one address per line of texto, then blocks until the
     * status starts with "Cargué", so callers can assert on the result right after.
     */
    private fun lista(a: MainActivity, texto: String) {
        // Opens the list dialog; dialogo then picks it up as the dialog that is showing.
        a.clic(R.id.btnList)
        val d = dialogo()
        campo(d.window!!.decorView).setText(texto)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { a.texto(R.id.txtStatus).startsWith("Cargué") }
    }

    /**
     * Both axes must differ by less than 1e-4 degrees, which is about 11 m in latitude.
     */
    private fun cerca(a: Pair<Double, Double>, b: Pair<Double, Double>) =
        Math.abs(a.first - b.first) < 1e-4 && Math.abs(a.second - b.second) < 1e-4
    /** El punto a la fracción [f] del camino recto de [a] a [b]. */
    private fun entre(a: Pair<Double, Double>, b: Pair<Double, Double>, f: Double) =
        a.first + (b.first - a.first) * f to a.second + (b.second - a.second) * f
    /**
     * Location.distanceBetween writes the ellipsoidal distance in metres into element 0; dividing
     * by 1000 gives km, the unit recorridos reports.
     */
    private fun km(a: Pair<Double, Double>, b: Pair<Double, Double>) =
        FloatArray(1).also { Location.distanceBetween(a.first, a.second, b.first, b.second, it) }[0] / 1000.0
    /** Abre la pantalla y navega a Plaza de Mayo: la pantalla y la línea de la ruta. */
    private fun navegarAPlazaDeMayo(): Pair<MainActivity, List<Pair<Double, Double>>> {
        // Each call opens a fresh screen and replaces the stored controller and service.
        val a = abrir()
        a.elegir("Plaza de Mayo")
        // The line is captured from the preview before navigation starts, so callers get the
        // planned geometry as drawn in the preview.
        val ruta = a.linea()
        a.clic(R.id.btnIniciar)
        // Waiting for isNavigating makes sure later fixes reach an engine that is already guiding.
        Entorno.esperar { nav.isNavigating }
        return a to ruta
    }
    /** Los recorridos que el servidor sustituto guardó para [uid]. */
    private fun recorridos(uid: Int) = synchronized(Servidor.candado) { SocialPerfil.recorridos.filter { it.uid == uid } }

    @Test
    fun buscarMuestraLosDestinosYAvisaCuandoNoHayNinguno() {
        val a = abrir()
        // A known name yields exactly one row and keeps the results card on screen.
        a.buscar("Basílica de Luján")
        assertEquals(1, a.filas().size)
        assertTrue(a.filas()[0].startsWith("Basílica de Luján"))
        assertEquals("Elegí un destino.", a.texto(R.id.txtStatus))
        assertTrue(a.visible(R.id.cardResults))

        // An unknown name empties the results, hides the card and quotes the query in the status.
        a.buscar("Catedral de Atlántida")
        assertEquals("No encontré \"Catedral de Atlántida\".", a.texto(R.id.txtStatus))
        assertFalse(a.visible(R.id.cardResults))
    }

    @Test
    fun laBusquedaJuntaLasDosFuentesSinRepetirLugares() {
        val a = abrir()
        // Senda y Nominatim contestan las dos catedrales de la lista: cuatro respuestas, dos filas.
        a.buscar("Catedral")
        // Four answers collapse to two rows, one for each distinct place.
        assertEquals(2, a.filas().size)
        assertTrue(a.filas().any { it.startsWith("Catedral de La Plata") })
        assertTrue(a.filas().any { it.startsWith("Catedral de Córdoba") })
    }

    @Test
    fun elegirUnDestinoMuestraLaPreviaConAlternativasYReRutea() {
        val a = abrir()
        a.elegir("Basílica de Luján")
        assertTrue(a.visible(R.id.previaPanel))
        // 64.2 km in 43 min is about 90 km/h on the recommended straight.
        assertEquals("43 min", a.texto(R.id.previaTiempo))
        assertTrue(a.texto(R.id.previaSub).startsWith("64,2 km"))
        val alts = a.findViewById<ViewGroup>(R.id.previaAlts)
        assertEquals(3, alts.childCount)
        assertEquals("Recomendada · 43 min", (alts.getChildAt(0) as MaterialButton).text.toString())
        // The recommended route is a straight segment with two points, INICIO and LUJAN.
        assertEquals(2, a.linea().size)
        assertTrue(cerca(INICIO, a.linea().first()) && cerca(LUJAN, a.linea().last()))
        // The second alternative bends once, so its line has three points.
        alts.getChildAt(1).performClick()
        assertEquals(3, a.linea().size)

        // Tierra: la misma recta a la mitad de velocidad.
        a.clic(R.id.btnSupTierra)
        // Doubling 43 min gives 86 min, shown as "1 h 26 min". Polling is needed because the
        // re-route answers asynchronously.
        Entorno.esperar { a.texto(R.id.previaTiempo) == "1 h 26 min" }
        // Con curvas, la recomendada pasa a ser una con giros.
        a.clic(R.id.btnTrazadoCurvas)
        // Waits for the three-point line, which appears only after the re-route with the new trail
        // preference comes back.
        Entorno.esperar { a.linea().size == 3 }
        assertEquals("tierra", a.superficieActual())
        assertEquals("curvas", a.preferirActual())

        // Cancelling hides the preview and empties the route source.
        a.clic(R.id.btnPreviaCancelar)
        assertFalse(a.visible(R.id.previaPanel))
        assertTrue(a.linea().isEmpty())
    }

    @Test
    fun navegarMuestraElPanelConCadaFixYSeDetiene() {
        val a = abrir()
        a.elegir("Basílica de Luján")
        a.findViewById<ViewGroup>(R.id.previaAlts).getChildAt(1).performClick()   // la que dobla en el medio
        val ruta = a.linea()
        a.clic(R.id.btnIniciar)
        Entorno.esperar { nav.isNavigating }
        assertTrue(a.visible(R.id.navPanel))
        assertFalse(a.visible(R.id.idlePanel))
        assertTrue(a.texto(R.id.txtStatus).startsWith("Navegando · "))

        // A mitad del primer tramo, a 54 km/h.
        Pantalla.fix((ruta[0].first + ruta[1].first) / 2 to (ruta[0].second + ruta[1].second) / 2, 54f)
        unSegundo()
        Entorno.esperar { a.texto(R.id.txtSpeed) == "54 km/h" }
        // Before the bend the arrow and street text describe the slight left turn ahead, and the
        // next line already names the arrival.
        assertEquals("↖", a.texto(R.id.txtArrow))
        assertEquals("Doblá levemente a la izquierda", a.texto(R.id.txtStreet))
        assertEquals("Después: Llegaste a destino", a.texto(R.id.txtNext))
        assertTrue(a.texto(R.id.txtMeters).endsWith("km"))
        val eta = a.texto(R.id.txtEta)

        // Pasado el giro: la próxima es la llegada y el ETA baja.
        Pantalla.fix((ruta[1].first * 3 + ruta[2].first) / 4 to (ruta[1].second * 3 + ruta[2].second) / 4, 60f)
        unSegundo()
        Entorno.esperar { a.texto(R.id.txtSpeed) == "60 km/h" }
        assertEquals("↑", a.texto(R.id.txtArrow))
        assertEquals("Llegaste a destino", a.texto(R.id.txtStreet))
        // With arrival as the only maneuver left, nothing follows it, so the next-step text is
        // empty.
        assertEquals("", a.texto(R.id.txtNext))
        // The ETA must change between the two fixes; the test does not check by how much.
        assertTrue(a.texto(R.id.txtEta) != eta)

        // Stopping hides the guidance panel and brings back the idle panel.
        a.clic(R.id.btnStop)
        Entorno.esperar { !a.visible(R.id.navPanel) }
        assertFalse(nav.isNavigating)
        assertTrue(a.visible(R.id.idlePanel))
    }

    @Test
    fun salirseDeLaRutaLaRecalculaDesdeDondeEstoyYSigue() {
        val a = abrir()
        a.elegir("Basílica de Luján")
        a.clic(R.id.btnIniciar)
        Entorno.esperar { nav.isNavigating }
        // Dos fixes a 2 km de la recta: el motor pide recálculo y la ruta nueva sale de ahí.
        val afuera = -34.56 to -58.60
        // The two fixes are 0.0005 degrees apart (about 55 m in latitude), both well off the
        // straight to Luján.
        Pantalla.fix(afuera); Pantalla.fix(afuera.first + 0.0005 to afuera.second)
        // Accepts either fix as the new origin, since the test does not pin down which one
        // triggers the recalculation.
        Entorno.esperar { cerca(a.linea().first(), afuera) || cerca(a.linea().first(), afuera.first + 0.0005 to afuera.second) }
        // The recalculated route still ends at the destination, and guidance carries on without a
        // new press of Iniciar.
        assertTrue(cerca(a.linea().last(), LUJAN))
        assertTrue(nav.isNavigating)
        assertTrue(a.texto(R.id.txtStatus).startsWith("Navegando · "))
    }

    @Test
    fun recalcularLaVueltaPasaPorLasParadasQueFaltanYCierraEnElInicio() {
        val a = abrir()
        // A two-line list gives two stops for the loop.
        lista(a, "Obelisco\nEstación de servicio YPF Costanera")
        a.clic(R.id.btnIniciar)
        Entorno.esperar { a.texto(R.id.txtStatus).startsWith("Orden sugerido") }
        // Dropping the first and last points, both INICIO on a loop, leaves the stops in the order
        // the loop visits them.
        val paradas = a.linea().drop(1).dropLast(1)   // en el orden de la vuelta
        // Fuera de ruta antes de la primera parada: el recálculo sale de ahí, pasa por las dos y vuelve al inicio.
        val afuera = -34.56 to -58.46
        Pantalla.fix(afuera); Pantalla.fix(afuera.first + 0.0005 to afuera.second)
        Entorno.esperar { cerca(a.linea().first(), afuera) || cerca(a.linea().first(), afuera.first + 0.0005 to afuera.second) }
        val nueva = a.linea()
        // Four points: the new origin, the two stops still pending in their loop order, and INICIO
        // to close the loop.
        assertEquals(4, nueva.size)
        assertTrue(cerca(nueva[1], paradas[0]) && cerca(nueva[2], paradas[1]) && cerca(nueva[3], INICIO))
    }

    @Test
    fun conUnRecalculoElRecorridoReportaTodoLoAndado() {
        // A new account, so the recorridos for this uid come from this trip only.
        val yo = Entorno.nuevaCuenta()
        val (a, ruta) = navegarAPlazaDeMayo()
        val fin = ruta.last()
        // Unos 200 m por la recta, dos fixes de costado (fuera de ruta: recalcula desde el segundo) y 200 m por la nueva.
        val p1 = entre(INICIO, fin, 0.04)
        // 0.0018 degrees of latitude is about 0.2 km, far enough off the line to count as leaving
        // the route.
        val p2 = p1.first + 0.0018 to p1.second
        val p3 = p2.first + 0.0018 to p2.second
        Pantalla.fix(p1); Pantalla.fix(p2); Pantalla.fix(p3)
        // Waits until the redrawn route starts at p3, so p4 is measured on the new route.
        Entorno.esperar { cerca(a.linea().first(), p3) }
        val p4 = entre(p3, fin, 0.04)
        Pantalla.fix(p4)
        a.clic(R.id.btnStop)
        // The expected distance sums only the legs p1→p2→p3→p4; the stretch from INICIO to p1 has
        // no fix and is not counted. The tolerance is 0.005 km, i.e. 5 m.
        val andado = listOf(p1, p2, p3, p4).zipWithNext { x, y -> km(x, y) }.sum()
        Entorno.esperar { recorridos(yo).isNotEmpty() }
        assertEquals(andado, recorridos(yo).single().km, 0.005)
    }

    @Test
    fun unViajeConOsmAndDespuesDeOtroReportaSoloLoSuyo() {
        val yo = Entorno.nuevaCuenta()
        // Called before navigation starts, so it is in effect for both trips of this test.
        Dispositivos.osmand()
        val (a, ruta) = navegarAPlazaDeMayo()
        val fin = ruta.last()
        val p1 = entre(INICIO, fin, 0.02)
        val p2 = entre(INICIO, fin, 0.04)
        Pantalla.fix(p1); Pantalla.fix(p2)
        a.clic(R.id.btnStop)
        // The first trip must already be reported before the second one starts.
        Entorno.esperar { recorridos(yo).size == 1 }

        // El segundo viaje, guiado por OsmAnd, son dos fixes a unos 200 m.
        a.elegir("Obelisco")
        // This trip starts from btnNavigate rather than btnIniciar.
        a.clic(R.id.btnNavigate)
        Entorno.esperar { nav.isNavigating }
        val p3 = p2.first + 0.0018 to p2.second
        val p4 = p3.first + 0.0018 to p3.second
        Pantalla.fix(p3); Pantalla.fix(p4)
        a.clic(R.id.btnStop)
        Entorno.esperar { recorridos(yo).size == 2 }
        // The second report must hold only its own p3→p4 leg (about 0.2 km), with nothing carried
        // over from p1 and p2 of the first trip.
        assertEquals(km(p3, p4), recorridos(yo).last().km, 0.005)
    }

    @Test
    fun alLlegarReportaElRecorridoQueApareceEnMisKmYOfreceLaPlaca() {
        val yo = Entorno.nuevaCuenta()
        val (a, ruta) = navegarAPlazaDeMayo()
        // Unos 160 m antes del final (3 % de la recta) y en el final.
        val (fin, ini) = ruta.last() to ruta.first()
        // A fix at 3 % of the way back from the end toward the start, at 30 km/h, then one exactly
        // on the end.
        Pantalla.fix(entre(fin, ini, 0.03), 30f)
        Pantalla.fix(fin, 30f)
        unSegundo()
        // Arrival must end guidance by itself; the test never presses btnStop.
        Entorno.esperar { !nav.isNavigating }
        // Both the "Recorrido terminado" dialog and the "¡Llegaste!" status must be on screen at
        // the same time.
        Entorno.esperar { ShadowDialog.getLatestDialog()?.let { it.isShowing && "Recorrido terminado" in it.textos() } == true &&
            a.texto(R.id.txtStatus) == "¡Llegaste!" }
        assertFalse(a.visible(R.id.navPanel))

        // El recorrido llega a Mis km (que lo pide una vez, al abrir).
        Entorno.esperar { recorridos(yo).isNotEmpty() }
        // MisKmActivity is built only after the trip is stored, because it loads the list a single
        // time when it opens.
        val km = Robolectric.buildActivity(MisKmActivity::class.java).setup().get()
        Entorno.esperar { km.findViewById<TextView>(R.id.txtKmResumen).text.toString() == "1 recorrido" }

        // La placa del recorrido se comparte con el selector del sistema.
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posts to the main looper, so the chooser intent has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun lasParadasSeSumanSeBorranYSeCarganDeUnaLista() {
        val a = abrir()
        a.elegir("Basílica de Luján")
        a.clic(R.id.btnAddStop)
        assertTrue(a.texto(R.id.txtStatus).startsWith("Parada 1: Basílica de Luján"))
        a.elegir("Catedral de La Plata")
        a.clic(R.id.btnAddStop)
        assertTrue(a.texto(R.id.txtStatus).startsWith("Parada 2: Catedral de La Plata"))
        // Each press of btnAddStop appends the currently selected destination, giving two entries.
        assertEquals(2, a.paradasPlaneadasJson().length())
        a.clic(R.id.btnClearStops)
        assertEquals("Sin paradas.", a.texto(R.id.txtStatus))
        // After clearing, the first planned entry is the start point, named "Inicio".
        assertEquals("Inicio", a.paradasPlaneadasJson().getJSONObject(0).getString("nombre"))

        // The trailing newline produces no extra stop: the status counts two.
        lista(a, "Obelisco\nCatedral de Córdoba\n")
        assertEquals("Cargué 2 paradas. Tocá Iniciar para la vuelta.", a.texto(R.id.txtStatus))
        // The preview subtitle joins the stop names with arrows, in list order.
        assertEquals("Obelisco → Catedral de Córdoba", a.texto(R.id.previaSub))
        assertEquals(2, a.linea().size)
    }

    @Test
    fun laListaNombraLasDireccionesQueNoEncontro() {
        val a = abrir()
        lista(a, "Obelisco\nCalle Inventada 123\nCatedral de Córdoba")
        // The status counts only the addresses found and names the one that was skipped.
        assertEquals("Cargué 2 paradas. No encontré: Calle Inventada 123.", a.texto(R.id.txtStatus))
        assertEquals("Obelisco → Catedral de Córdoba", a.texto(R.id.previaSub))
        // The address that was not found is left out, and the found stops keep their order from
        // the list.
        assertEquals(listOf("Obelisco", "Catedral de Córdoba"),
            a.paradasPlaneadasJson().let { j -> List(j.length()) { j.getJSONObject(it).getString("nombre") } })
    }

    @Test
    fun laVueltaPorLasParadasArrancaConElOrdenSugerido() {
        val a = abrir()
        // The stops are given in an order different from the suggested one, so the reordering is
        // visible.
        lista(a, "Catedral de La Plata\nBasílica de Luján\nPlaza de Mayo")
        a.clic(R.id.btnIniciar)
        // Desde acá (1): Plaza de Mayo (4), La Plata (2), Luján (3); cierra en el inicio.
        Entorno.esperar { nav.isNavigating && a.texto(R.id.txtStatus) == "Orden sugerido: 1 → 4 → 2 → 3" }
        assertTrue(a.visible(R.id.navPanel))
        // Five points: the start, the three stops in the suggested order, and the start again.
        assertEquals(5, a.linea().size)
        assertTrue(cerca(a.linea()[1], PLAZA_DE_MAYO))
    }

    @Test
    fun guardarLaRutaPideUnNombre() {
        Entorno.nuevaCuenta()
        val a = abrir()
        a.elegir("Basílica de Luján")
        // Selects mixed surface before saving, which the saved route must keep.
        a.clic(R.id.btnSupMixto)
        a.clic(R.id.btnGuardarRuta)
        val d = dialogo()
        campo(d.window!!.decorView).setText("A Luján")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Entorno.esperar { a.texto(R.id.txtStatus) == "Ruta \"A Luján\" guardada." }
        var rutas: JSONArray? = null
        // Reads the route back through the API; the callback is asynchronous, hence the wait
        // below.
        SocialApi.misRutas(a) { _, r -> rutas = r }
        Entorno.esperar { rutas != null }
        val r = rutas!!.getJSONObject(0)
        assertEquals("A Luján", r.getString("nombre"))
        assertEquals("mixto", r.getString("superficie"))
        // A single destination is stored with two entries in paradas.
        assertEquals(2, r.getJSONArray("paradas").length())
    }

    @Test
    fun compartirLaRutaAUnaRodadaPropia() {
        Entorno.nuevaCuenta()
        val a = abrir()
        a.elegir("Basílica de Luján")
        a.clic(R.id.btnCompartirRuta)
        // A fresh account has no rides yet, so sharing reports that there are none.
        Entorno.esperar { a.texto(R.id.txtStatus).startsWith("No tenés rodadas propias") }

        // nanoTime keeps the title unique among the rides the stub server already holds.
        val titulo = "Rodada a Luján " + System.nanoTime()
        var creada = false
        SocialApi.crearSalida(a, titulo, null, "2030-05-01T09:00:00", null, null, "publica", null) { creada = it.ok }
        Entorno.esperar { creada }
        a.clic(R.id.btnCompartirRuta)
        Entorno.esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        // Position 0 is picked; this fresh account owns only the ride it just created.
        dialogo().listView.performItemClick(null, 0, 0)
        Entorno.esperar { a.texto(R.id.txtStatus).startsWith("Ruta compartida a \"$titulo\"") }
        var salidas: List<Salida>? = null
        SocialApi.feed(a) { _, l -> salidas = l }
        Entorno.esperar { salidas != null }
        val paradas = JSONArray(salidas!!.first { it.titulo == titulo }.rutaParadasJson)
        assertEquals(2, paradas.length())
        // Index 1 of the shared stops is the chosen destination, Luján.
        assertEquals(LUJAN.first, paradas.getJSONObject(1).getDouble("lat"), 1e-4)
    }

    @Test
    fun laRutaDeUnaRodadaSeAbreYArrancaAlCrearYConUnIntentNuevo() {
        Entorno.nuevaCuenta()
        val ctx = RuntimeEnvironment.getApplication()
        // 0 means the callback has not answered yet; the wait below ends once a real id arrives.
        var id = 0
        SocialApi.crearSalida(ctx, "Vuelta por Luján", null, "2030-05-01T09:00:00", null, null, "publica", null) { r ->
            id = r.body!!.getJSONObject("salida").getInt("id")
        }
        Entorno.esperar { id > 0 }
        // Two stops, Luján and Plaza de Mayo, shared with surface "tierra" and preference
        // "curvas".
        val paradas = JSONArray().put(JSONObject().put("lat", LUJAN.first).put("lon", LUJAN.second).put("nombre", "Luján"))
            .put(JSONObject().put("lat", PLAZA_DE_MAYO.first).put("lon", PLAZA_DE_MAYO.second).put("nombre", "Plaza de Mayo"))
        var listo = false
        SocialApi.compartirRutaASalida(ctx, id, paradas, "tierra", "curvas") { listo = it.ok }
        Entorno.esperar { listo }

        // Desde el detalle de la rodada: "Abrir ruta".
        val det = Robolectric.buildActivity(SalidaDetalleActivity::class.java, Intent().putExtra("salida_id", id)).setup().get()
        Entorno.esperar { det.findViewById<View>(R.id.btnDetAbrirRuta).visibility == View.VISIBLE }
        det.findViewById<View>(R.id.btnDetAbrirRuta).performClick()
        // The intent that the detail screen starts is passed on as the intent that opens
        // MainActivity.
        val intent = shadowOf(det).nextStartedActivity
        val a = abrir(intent)
        Entorno.esperar { nav.isNavigating && a.texto(R.id.txtStatus).startsWith("Orden sugerido") }
        assertEquals("tierra", a.superficieActual())
        assertEquals("curvas", a.preferirActual())
        assertEquals(4, a.linea().size)   // inicio, las dos paradas y la vuelta al inicio
        // The stop extra must be gone from the activity's intent once it has been used.
        assertFalse(a.intent.hasExtra("abrir_ruta_paradas"))

        // Con la pantalla ya abierta llega otra rodada, sin preferencia.
        control.newIntent(Intent(app, MainActivity::class.java).putExtra("abrir_ruta_paradas", paradas.toString())
            .putExtra("abrir_ruta_superficie", "mixto"))
        // Checked right after newIntent, before the route answers: the two stops plus the start
        // make three points.
        assertEquals("Calculando la vuelta por 3 puntos…", a.texto(R.id.txtStatus))
        Entorno.esperar { a.texto(R.id.txtStatus).startsWith("Orden sugerido") }
        assertEquals("mixto", a.superficieActual())
        // With no preference extra the preference is reset to null instead of keeping the earlier
        // "curvas".
        assertEquals(null, a.preferirActual())
        assertTrue(nav.isNavigating)
    }

    companion object {
        /**
         * Each constant is a (lat, lon) pair; INICIO is where abrir places the first fix.
         */
        val INICIO = -34.58 to -58.42
        val LUJAN = -34.5637 to -59.1207
        val PLAZA_DE_MAYO = -34.6083 to -58.3722
    }
}
