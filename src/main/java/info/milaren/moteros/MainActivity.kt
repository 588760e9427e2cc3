/*
 * Runs the main map screen. It binds to NavService, queues work in alConectar until the binder
 * arrives, then sends it route starts, stops and board control, and gets fixes and nav state back
 * through the NavService.Listener callbacks. Search merges SendaClient, NominatimGeocoder and
 * OsmAnd results; picking one sets destino and asks rutear for alternatives shown in the preview,
 * while Iniciar starts the chosen route or, when stops exist, a multi-stop trip from
 * SendaClient.vueltaMoto. rutaActiva and paradasPendientes drive re-routing and are kept across
 * recreation in the saved Bundle. It also runs SOS polling while resumed, emergency contacts, live
 * sharing with companions, weather, traffic and business layers, and map style changes.
 */
package info.milaren.moteros

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.text.InputType
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import info.milaren.moteros.clima.ClimaManager
import info.milaren.moteros.empresas.EmpresasManager
import info.milaren.moteros.mapa.MapaOffline
import info.milaren.moteros.mapa.MotorRutaOffline
import info.milaren.moteros.nav.BleLink
import info.milaren.moteros.nav.CompanerosNav
import info.milaren.moteros.nav.Fmt
import info.milaren.moteros.nav.NavPayload
import info.milaren.moteros.nav.NavService
import info.milaren.moteros.nav.NominatimGeocoder
import info.milaren.moteros.nav.OsmAndNav
import info.milaren.moteros.nav.Place
import info.milaren.moteros.nav.SendaClient
import info.milaren.moteros.nav.TiraCompaneros
import info.milaren.moteros.nav.TurnType
import info.milaren.moteros.share.ShareImagen
import info.milaren.moteros.social.ContactoEmergencia
import info.milaren.moteros.social.PosicionReporter
import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.SosActiva
import info.milaren.moteros.social.SosAlerta
import info.milaren.moteros.transito.TransitoManager
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pantalla principal: el mapa, la búsqueda de destino con la previa de rutas, la navegación por
 * NavService, las paradas y la vuelta, guardar y compartir la ruta, la Comunidad y el tema.
 */
class MainActivity : AppCompatActivity(), NavService.Listener {

    /**
     * Public, shared status line; search, routing, SOS, board and companion callbacks all write
     * their latest message here.
     */
    lateinit var txtStatus: TextView
    private lateinit var mapView: MapView
    /**
     * Null until getMapAsync delivers the map; every use goes through map?., so calls made earlier
     * do nothing.
     */
    private var map: MapLibreMap? = null

    private lateinit var txtSearch: EditText
    private lateinit var cardResults: View
    private lateinit var listResults: ListView
    private lateinit var previaPanel: View
    private lateinit var previaTiempo: TextView
    private lateinit var previaSub: TextView
    private lateinit var previaAlts: ViewGroup
    private lateinit var toggleSuperficie: MaterialButtonToggleGroup
    private lateinit var toggleCurvas: MaterialButtonToggleGroup
    private lateinit var navPanel: View
    private lateinit var idlePanel: View
    private lateinit var navBanner: TextView
    private lateinit var txtArrow: TextView
    private lateinit var txtMeters: TextView
    private lateinit var txtStreet: TextView
    private lateinit var txtNext: TextView
    private lateinit var txtEta: TextView
    private lateinit var txtEtaSub: TextView
    private lateinit var txtSpeed: TextView
    private lateinit var adapterRes: ArrayAdapter<String>

    private var navService: NavService? = null
    /** Lo que quedó esperando a que NavService se conecte (por ejemplo, una ruta abierta al arrancar). */
    private val alConectar = ArrayList<() -> Unit>()
    /**
     * The only path by which navService gets set; everything that needs the service before then is
     * queued in alConectar.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder that is not a NavService.LocalBinder is ignored, and navService stays null.
            val s = (binder as? NavService.LocalBinder)?.service ?: return
            navService = s
            s.setListener(this@MainActivity)
            // Si el servicio siguió navegando con la Activity muerta, vuelvo al panel de navegación.
            if (s.isNavigating) mostrarNav(true)
            // The queue is copied and cleared before it runs, so a queued action that adds to
            // alConectar does not change the list while it is being iterated.
            val pendientes = alConectar.toList(); alConectar.clear(); pendientes.forEach { it() }
        }
        // From then on, beginSenda and prenderPlaca queue their work again instead of calling the
        // service.
        override fun onServiceDisconnected(name: ComponentName?) { navService = null }
    }

    private val resultados = ArrayList<Place>()
    /**
     * Search generation counter: each buscar bumps it, and replies tagged with an older number are
     * dropped.
     */
    private var busquedaN = 0
    private var destino: Place? = null
    /** Paradas planeadas (en orden de lista). */
    private val paradas = ArrayList<Place>()
    /**
     * Index 0 is shown as "Recomendada", and elegirAlternativa indexes into this list.
     */
    private var alternativas: List<SendaClient.Route> = emptyList()
    /**
     * The route that Iniciar starts when there are no stops; null after cerrarPrevia.
     */
    private var rutaElegida: SendaClient.Route? = null
    /** Polilínea de la navegación en curso (lat, lon): la uso para recalcular hacia su final. */
    private var rutaActiva: List<Pair<Double, Double>> = emptyList()
    /** Paradas de la vuelta en curso que todavía no pasé, en su orden: el recálculo pasa por ellas. */
    private var paradasPendientes: List<Pair<Double, Double>> = emptyList()
    /**
     * Last polyline passed to dibujarRuta, kept so it can be redrawn after a style reload.
     */
    private var lineaMapa: List<Pair<Double, Double>> = emptyList()
    /**
     * Start time of the trip in epoch milliseconds, or 0 when none is running; recalculations keep
     * it, and onNavEnded resets it.
     */
    private var inicioNav = 0L
    /**
     * Blocks overlapping re-route requests until the current rutearPor reply arrives.
     */
    private var recalculando = false
    /**
     * Set by the first detenerNav of a trip, and cleared again when a route starts.
     */
    private var deteniendo = false
    /**
     * Set on the first fix, so the camera jumps and the weather loads only once per Activity
     * instance.
     */
    private var centrado = false

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var txtClima: TextView
    private lateinit var climaPanel: View
    private lateinit var climaSensacion: TextView
    private lateinit var climaViento: TextView
    private lateinit var climaLluvia: TextView
    private lateinit var climaHoras: ViewGroup
    private lateinit var empresas: EmpresasManager
    private lateinit var transito: TransitoManager
    private var tts: TextToSpeech? = null
    /** El estilo cargado: en onResume lo vuelvo a elegir (con o sin red) y solo recargo si cambió. */
    private var estiloJson: String? = null
    /**
     * Rain warning text for the current preview, appended to previaSub; reset every time a new
     * preview is shown.
     */
    private var avisoLluvia = ""
    /**
     * The destination for which the offline trip preparation was last offered, so it is offered
     * once per destination.
     */
    private var ofrecidoPara: Place? = null

    private lateinit var sosPanel: View
    private lateinit var txtSosActivo: TextView
    private lateinit var txtSosActivoSub: TextView
    private lateinit var btnEnVivo: MaterialButton
    private lateinit var chipRodadaVivo: TextView
    private lateinit var cardRodadaVivo: View
    private lateinit var txtRodadaDist: TextView
    private lateinit var txtRodadaSub: TextView
    private lateinit var compartir: CompartirController
    private lateinit var companeros: CompanerosNav
    private lateinit var reporter: PosicionReporter
    /** En vivo con los compañeros (radar) y compartir con la rodada: cualquiera reporta mi posición. */
    private var enVivo = false
    /**
     * Set by activarGrupo; it keeps the reporter running even after live mode is turned off.
     */
    private var compartiendoGrupo = false

    private lateinit var tglBle: CompoundButton
    private lateinit var txtBleLink: TextView
    private lateinit var dotPlaca: View
    private lateinit var osmand: OsmAndNav
    /** Toqué navegar con OsmAnd antes de que terminara de conectar: sigo al conectar. */
    private var osmandPendiente = false

    /** Polleo de SOS entrantes: corre mientras la pantalla está al frente. */
    var sosPollCorriendo = false
    /** Id de mi SOS activo (el polleo no me avisa el mío). */
    var miSosId: String? = null
    /** SOS entrantes ya avisados: cada uno suena una sola vez. */
    val sosEntrantesAvisados: MutableSet<String> = HashSet()
    /**
     * Reschedules itself every SOS_POLL_MS while sosPollCorriendo is true. Without a token it
     * skips the request but keeps the loop going.
     */
    private val sosPoll = object : Runnable {
        override fun run() {
            if (!sosPollCorriendo) return
            if (SocialApi.hayToken(this@MainActivity)) SocialApi.sosActivas(this@MainActivity, SosPollRespuesta(this@MainActivity))
            handler.postDelayed(this, SOS_POLL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be set up before inflating a layout that contains a MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)

        txtStatus = findViewById(R.id.txtStatus)
        txtSearch = findViewById(R.id.txtSearch)
        cardResults = findViewById(R.id.cardResults)
        listResults = findViewById(R.id.listResults)
        previaPanel = findViewById(R.id.previaPanel)
        previaTiempo = findViewById(R.id.previaTiempo)
        previaSub = findViewById(R.id.previaSub)
        previaAlts = findViewById(R.id.previaAlts)
        toggleSuperficie = findViewById(R.id.toggleSuperficie)
        toggleCurvas = findViewById(R.id.toggleCurvas)
        navPanel = findViewById(R.id.navPanel)
        idlePanel = findViewById(R.id.idlePanel)
        navBanner = findViewById(R.id.navBanner)
        txtArrow = findViewById(R.id.txtArrow)
        txtMeters = findViewById(R.id.txtMeters)
        txtStreet = findViewById(R.id.txtStreet)
        txtNext = findViewById(R.id.txtNext)
        txtEta = findViewById(R.id.txtEta)
        txtEtaSub = findViewById(R.id.txtEtaSub)
        txtSpeed = findViewById(R.id.txtSpeed)

        mapView = findViewById(R.id.map)
        // MapView needs each lifecycle call forwarded; this and the overrides below do that.
        mapView.onCreate(savedInstanceState)

        // ── Búsqueda ──
        adapterRes = ArrayAdapter(this, R.layout.item_result_row, ArrayList<String>())
        listResults.adapter = adapterRes
        // getOrNull ignores a tap on a row that no longer matches resultados.
        listResults.setOnItemClickListener { _, _, i, _ -> resultados.getOrNull(i)?.let { elegirDestino(it) } }
        clic(R.id.btnSearch) { buscar() }
        // Only the keyboard search action runs buscar; other actions are left to the default
        // handling.
        txtSearch.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEARCH) { buscar(); true } else false
        }

        // ── Previa, opciones de ruta y navegación ──
        if (toggleSuperficie.checkedButtonId == View.NO_ID) toggleSuperficie.check(R.id.btnSupAsfalto)
        // Defaults to asphalt and the direct route when the layout or restored state left nothing
        // checked.
        if (toggleCurvas.checkedButtonId == View.NO_ID) toggleCurvas.check(R.id.btnTrazadoDirecto)
        // The toggle groups report both the checked and the unchecked button; only the checked
        // event re-routes, and only while a preview for a destination is shown.
        val reRutear = MaterialButtonToggleGroup.OnButtonCheckedListener { _, _, checked ->
            if (checked && previaPanel.visibility == View.VISIBLE && destino != null) calcularPrevia()
        }
        toggleSuperficie.addOnButtonCheckedListener(reRutear)
        toggleCurvas.addOnButtonCheckedListener(reRutear)
        clic(R.id.btnPreviaCancelar) { cerrarPrevia() }
        clic(R.id.btnIniciar) { iniciar() }
        clic(R.id.btnStop) { detenerNav() }
        clic(R.id.btnAddStop) { agregarParada() }
        // Clearing the stops also closes an open preview when no destination is chosen.
        clic(R.id.btnClearStops) { paradas.clear(); txtStatus.text = "Sin paradas."; if (destino == null) cerrarPrevia() }
        clic(R.id.btnList) { dialogoLista() }
        clic(R.id.btnGuardarRuta) { guardarRuta() }
        clic(R.id.btnCompartirRuta) { compartirRuta() }

        // ── SOS, contactos, compartir ubicación y compañeros en vivo ──
        sosPanel = findViewById(R.id.sosPanel)
        txtSosActivo = findViewById(R.id.txtSosActivo)
        txtSosActivoSub = findViewById(R.id.txtSosActivoSub)
        chipRodadaVivo = findViewById(R.id.chipRodadaVivo)
        cardRodadaVivo = findViewById(R.id.cardRodadaVivo)
        txtRodadaDist = findViewById(R.id.txtRodadaDist)
        txtRodadaSub = findViewById(R.id.txtRodadaSub)
        clic(R.id.btnSos) { confirmarSos() }
        clic(R.id.btnSosResolver) { cerrarSos(resuelto = true) }
        clic(R.id.btnSosCancelar) { cerrarSos(resuelto = false) }
        clic(R.id.btnContactosEmergencia) { dialogoContactos() }
        // onGrupo runs when sharing with the ride is picked in that controller's panel.
        compartir = CompartirController(this, findViewById(R.id.chipCompartiendo), onGrupo = { activarGrupo() })
        clic(R.id.btnCompartirUbicacion) { compartir.abrirPanel(null) }
        // The lambda is read again on each check, so the reporter follows later changes to enVivo
        // and compartiendoGrupo.
        reporter = PosicionReporter(this, { enVivo || compartiendoGrupo })
        val tira = findViewById<TiraCompaneros>(R.id.tiraCompaneros)
        tira.onTocar = { p -> txtStatus.text = "${p.alias} · ${p.distanciaTexto}" }
        // The style and my heading are passed as lambdas, read when needed; the heading is null
        // while the last fix has no bearing.
        companeros = CompanerosNav(this, { map?.style }, tira,
            miRumbo = { ubicacionActual()?.takeIf { it.hasBearing() }?.bearing?.toInt() },
            onConteo = { n ->
                chipRodadaVivo.text = if (n == 1) "1 compañero" else "$n compañeros"
                chipRodadaVivo.visibility = View.VISIBLE
            },
            onBloqueado = { radarBloqueado() },
            onResumen = { r -> mostrarResumen(r) })
        btnEnVivo = findViewById(R.id.btnEnVivo)
        btnEnVivo.addOnCheckedChangeListener { _, on -> if (on) activarEnVivo() else desactivarEnVivo() }

        clic(R.id.btnComunidad) { startActivity(Intent(this, ComunidadActivity::class.java)) }

        val toggleTema = findViewById<MaterialButtonToggleGroup>(R.id.toggleTema)
        // The stored theme sets the initial check; anything other than CLARO or OSCURO selects the
        // system option.
        toggleTema.check(when (TemaPrefs.leer(this)) {
            TemaPrefs.CLARO -> R.id.btnTemaClaro
            TemaPrefs.OSCURO -> R.id.btnTemaOscuro
            else -> R.id.btnTemaSistema
        })
        toggleTema.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            val valor = when (id) {
                R.id.btnTemaClaro -> TemaPrefs.CLARO
                R.id.btnTemaOscuro -> TemaPrefs.OSCURO
                else -> TemaPrefs.SISTEMA
            }
            // Writes only when the picked value differs from the stored one, so the initial check
            // above does not store anything.
            if (valor != TemaPrefs.leer(this)) TemaPrefs.fijar(this, valor)
        }

        // ── Clima, negocios, tránsito y mapas offline ──
        txtClima = findViewById(R.id.txtClima)
        climaPanel = findViewById(R.id.climaPanel)
        climaSensacion = findViewById(R.id.climaSensacion)
        climaViento = findViewById(R.id.climaViento)
        climaLluvia = findViewById(R.id.climaLluvia)
        climaHoras = findViewById(R.id.climaHoras)
        txtClima.setOnClickListener { if (climaPanel.visibility == View.VISIBLE) climaPanel.visibility = View.GONE else mostrarClimaDetalle() }
        climaPanel.setOnClickListener { climaPanel.visibility = View.GONE }
        // The language is set only after the engine reports SUCCESS, and any failure setting it is
        // swallowed.
        tts = TextToSpeech(this) { st -> if (st == TextToSpeech.SUCCESS) try { tts?.language = Locale("es", "AR") } catch (_: Exception) {} }
        // Both managers get lambdas for the map, style and fix, so they always read current values
        // rather than copies taken at creation.
        empresas = EmpresasManager(this, { map }, { map?.style }, { ubicacionActual() }, { txtStatus.text = it })
        transito = TransitoManager(this, { map }, { map?.style }, { ubicacionActual() }, { txtStatus.text = it }, { hablar(it) })
        clic(R.id.btnSumarNegocio) { empresas.mostrarAlta() }
        clic(R.id.btnMisNegocios) { empresas.mostrarMisNegocios() }
        clic(R.id.btnInformar) { transito.mostrarSelector() }
        clic(R.id.btnMapasOffline) { MapaOffline.mostrarDialogoDescarga(this) }

        // ── Placa (BLE) y OsmAnd ──
        tglBle = findViewById(R.id.tglBle)
        txtBleLink = findViewById(R.id.txtBleLink)
        dotPlaca = findViewById(R.id.dotPlaca)
        // The board switch directly starts or stops the board link through NavService.
        tglBle.setOnCheckedChangeListener { _, on -> if (on) prenderPlaca() else apagarPlaca() }
        // Listener callbacks are marshalled onto the UI thread before touching views or the
        // service.
        osmand = OsmAndNav(this, object : OsmAndNav.Listener {
            override fun onStatus(msg: String) = runOnUiThread {
                txtStatus.text = msg
                // A navigation that was requested while the link was still connecting is started
                // once the link is connected.
                if (osmandPendiente && osmand.isConnected) { osmandPendiente = false; navegarConOsmAnd() }
            }
            override fun onManeuver(turnType: Int, distanceTo: Int, leftSide: Boolean) = runOnUiThread {
                // The maneuver is passed to NavService and also shown in the nav panel fields.
                navService?.setExternalManeuver(turnType, distanceTo)
                txtArrow.text = TurnType.flecha(turnType)
                txtMeters.text = Fmt.distancia(distanceTo)
                txtStreet.text = TurnType.nombre(turnType)
            }
            override fun onSearchResults(places: List<Place>) = runOnUiThread { agregarResultados(places) }
        })
        clic(R.id.btnNavigate) { navegarConOsmAnd() }

        // The route and pending stops come back before binding, so a running trip can still be
        // re-routed after recreation.
        savedInstanceState?.pares("ruta_activa")?.let { rutaActiva = it }
        savedInstanceState?.pares("paradas_pendientes")?.let { paradasPendientes = it }
        // Binding alone creates the service; it is started as a foreground service only when a
        // route or the board is turned on.
        bindService(Intent(this, NavService::class.java), conn, BIND_AUTO_CREATE)
        if (!tienePermiso(Manifest.permission.ACCESS_FINE_LOCATION))
            // The answer arrives in onRequestPermissionsResult with REQ_UBIC.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_UBIC)
        mapView.getMapAsync { m ->
            map = m
            // Un toque en el mapa: primero los reportes de tránsito, después los negocios.
            m.addOnMapClickListener { ll -> transito.onMapClick(ll) || empresas.onMapClick(ll) }
            // Each time the camera stops moving, the business layer gets a chance to refresh.
            m.addOnCameraIdleListener { empresas.onCameraIdle() }
            // The first style load happens here, once map is set.
            cargarEstilo()
        }
        // Handles a route sent in the launching Intent, for example from a ride's details.
        abrirRutaDeIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Kept as the current Intent so later reads see this one.
        setIntent(intent)
        // La notificación de NavService llega sin extras: no toca la navegación en curso.
        abrirRutaDeIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled permission dialog gives an empty result, which counts as denied.
        val ok = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // On denial the board switch is unchecked, which also runs apagarPlaca through its
        // listener.
        if (requestCode == REQ_BLE) {
            if (ok) prenderPlaca()
            else { tglBle.isChecked = false; txtBleLink.text = "Sin permiso de Bluetooth" }
        }
        if (requestCode == REQ_UBIC) {
            // Re-engancho el listener para que el servicio vuelva a pedir el GPS, ahora con permiso.
            if (ok) navService?.let { it.setListener(null); it.setListener(this) }
            else txtStatus.text = "Sin permiso de ubicación no puedo ubicarte ni navegar."
        }
    }

    /**
     * True only when the permission is currently granted.
     */
    private fun tienePermiso(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Shorthand for attaching a click action to a view by id.
     */
    private fun clic(id: Int, f: () -> Unit) = findViewById<View>(id).setOnClickListener { f() }

    /**
     * True when the current configuration is in night mode; passed to the offline style and to
     * NavService.
     */
    private fun noche() =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Último fix: el del servicio de navegación o, si todavía no hay, el último conocido. */
    @SuppressLint("MissingPermission")
    private fun ubicacionActual(): Location? = navService?.lastFix ?: try {
        // Any exception, such as missing location permission, gives null. GPS is tried before the
        // network provider.
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) { null }

    // ───────────────────────── mapa ─────────────────────────

    /** Estilo offline (packs descargados y sin red) o el liso de siempre. */
    private fun cargarEstilo() {
        val m = map ?: return
        val fix = ubicacionActual()
        // With no fix, the coordinates are passed as null; when no offline style applies, the
        // plain ESTILO_BASE is used.
        val json = MapaOffline.estiloOfflineSiCorresponde(this, noche(), fix?.latitude, fix?.longitude) ?: ESTILO_BASE
        // Plain string equality: the same JSON does not reload, so the layers already installed
        // stay.
        if (json == estiloJson) return
        estiloJson = json
        m.setStyle(Style.Builder().fromJson(json)) { st -> alCargarEstilo(st) }
    }

    /** En cada estilo nuevo: mi línea de ruta y las capas de tránsito, negocios y compañeros. */
    private fun alCargarEstilo(st: Style) {
        // Both checks guard against adding a source or layer that the style already has.
        if (st.getSource(SRC_RUTA) == null) st.addSource(GeoJsonSource(SRC_RUTA, FeatureCollection.fromFeatures(emptyList())))
        if (st.getLayer(LYR_RUTA) == null) st.addLayer(LineLayer(LYR_RUTA, SRC_RUTA).withProperties(
            PropertyFactory.lineColor("#FFB01E"), PropertyFactory.lineWidth(6f)))
        transito.instalarEnEstilo(st)
        empresas.instalarEnEstilo(st)
        companeros.instalarEnEstilo(st)
        // A freshly loaded style has an empty route source, so the last line is pushed into it
        // again.
        dibujarRuta(lineaMapa)
    }

    private fun dibujarRuta(pts: List<Pair<Double, Double>>) {
        lineaMapa = pts
        // Fewer than two points clears the line. Pairs are (lat, lon), while GeoJSON points take
        // longitude first, hence the swap.
        val fc = if (pts.size < 2) FeatureCollection.fromFeatures(emptyList())
        else FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.second, it.first) })))
        // With no map or style yet nothing is drawn, but lineaMapa is already stored, so
        // alCargarEstilo draws it later.
        map?.style?.getSourceAs<GeoJsonSource>(SRC_RUTA)?.setGeoJson(fc)
    }

    // ───────────────────────── búsqueda ─────────────────────────

    private fun buscar() {
        val q = txtSearch.text.toString().trim()
        if (q.isEmpty()) return
        // n is captured by juntar, so a newer search makes these replies stale.
        val n = ++busquedaN
        // Old results are cleared at once, which also hides the result card.
        resultados.clear(); mostrarResultados()
        txtStatus.text = "Buscando \"$q\"…"
        val fix = ubicacionActual()
        // Counts the two sources whose replies close the search; the final status text appears
        // after both answer.
        var pendientes = 2
        val juntar: (List<Place>) -> Unit = { pl ->
            if (n == busquedaN) {
                agregarResultados(pl)
                if (--pendientes == 0) txtStatus.text =
                    if (resultados.isEmpty()) "No encontré \"$q\"." else "Elegí un destino."
            }
        }
        SendaClient.buscar(q, fix?.latitude, fix?.longitude, juntar)
        // Asks for at most 8 places.
        NominatimGeocoder.search(q, 8, juntar)
        // Los de OsmAnd llegan aparte (onSearchResults) y se suman sin repetir.
        if (osmand.isConnected && fix != null) osmand.search(q, fix.latitude, fix.longitude)
    }

    /** Suma lugares a la lista sin repetir (misma clave de coordenadas). */
    private fun agregarResultados(pl: List<Place>) {
        // distinctBy keeps the first entry for each key, so results already listed win over later
        // duplicates.
        val todos = (resultados + pl).distinctBy(DestinoClave)
        resultados.clear(); resultados.addAll(todos)
        mostrarResultados()
    }

    private fun mostrarResultados() {
        // The adapter is rebuilt from resultados, so list positions match resultados indexes for
        // the click handler.
        adapterRes.clear(); adapterRes.addAll(resultados.map { it.name })
        cardResults.visibility = if (resultados.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Hides the result list and starts the route preview to the chosen place.
     */
    private fun elegirDestino(p: Place) {
        destino = p
        cardResults.visibility = View.GONE
        calcularPrevia()
    }

    // ───────────────────────── previa ─────────────────────────

    fun superficieActual(): String = when (toggleSuperficie.checkedButtonId) {
        R.id.btnSupMixto -> "mixto"
        R.id.btnSupTierra -> "tierra"
        else -> "asfalto"
    }

    /**
     * null means no preference is sent for the route shape.
     */
    fun preferirActual(): String? = if (toggleCurvas.checkedButtonId == R.id.btnTrazadoCurvas) "curvas" else null

    private fun rutear(fix: Location, toLat: Double, toLon: Double, cb: (List<SendaClient.Route>) -> Unit) {
        // Sin red y con grafo instalado, rutea el motor local.
        if (!MapaOffline.hayRed(this) && MotorRutaOffline.grafoListo(this))
            // The offline engine gets only the surface: no shape preference and no heading.
            SendaClient.rutaMotoOffline(this, fix.latitude, fix.longitude, toLat, toLon, superficieActual(), cb)
        else SendaClient.rutaMotoAlternativas(fix.latitude, fix.longitude, toLat, toLon,
            superficie = superficieActual(), preferir = preferirActual(),
            rumbo = if (fix.hasBearing()) fix.bearing else null, onResult = cb)
    }

    /** Rutea de [desde] por [puntos] en orden, un tramo por punto, y los pega en una sola ruta (null si falla uno). */
    private fun rutearPor(desde: Location, puntos: List<Pair<Double, Double>>, hecha: SendaClient.Route? = null, cb: (SendaClient.Route?) -> Unit) {
        // When no points remain, the joined route is returned; an empty list on the first call
        // gives null.
        val p = puntos.firstOrNull() ?: return cb(hecha)
        rutear(desde, p.first, p.second) { rutas ->
            val r = rutas.firstOrNull() ?: return@rutear cb(null)
            val junta = hecha?.let { SendaClient.Route(it.points + r.points.drop(1), it.maneuvers + r.maneuvers, it.km + r.km, it.minutos + r.minutos) } ?: r
            // The next leg starts from a synthetic Location at this stop, without a bearing.
            rutearPor(Location("parada").apply { latitude = p.first; longitude = p.second }, puntos.drop(1), junta, cb)
        }
    }

    private fun calcularPrevia() {
        val d = destino ?: return
        // Without a fix nothing is requested, and the preview stays as it was.
        val fix = ubicacionActual() ?: run { txtStatus.text = "Todavía no tengo tu ubicación."; return }
        txtStatus.text = "Calculando la ruta a ${d.name}…"
        // The reply is dropped if another destination was chosen or the Activity was destroyed in
        // the meantime.
        rutear(fix, d.lat, d.lon) { rutas -> if (destino == d && !isDestroyed) mostrarPrevia(d, rutas) }
    }

    private fun mostrarPrevia(d: Place, rutas: List<SendaClient.Route>) {
        // An empty result leaves the earlier preview untouched and only reports it.
        if (rutas.isEmpty()) { txtStatus.text = "No encontré una ruta a ${d.name}."; return }
        alternativas = rutas
        previaAlts.removeAllViews()
        // Choice buttons appear only when there are at least two routes; labels give the travel
        // time.
        if (rutas.size > 1) rutas.forEachIndexed { i, r ->
            previaAlts.addView(MaterialButton(this).apply {
                text = (if (i == 0) "Recomendada" else "Alternativa $i") + " · ${Fmt.tiempo(r.minutos)}"
                setOnClickListener { elegirAlternativa(i) }
            })
        }
        // Cleared before elegirAlternativa(0), so the new preview does not show the previous
        // destination's rain warning.
        avisoLluvia = ""
        elegirAlternativa(0)
        previaPanel.visibility = View.VISIBLE
        // Middle point by index: 101 points give index 50; an empty route gives null coordinates.
        val mid = rutas[0].points.getOrNull(rutas[0].points.size / 2)
        // The rain check is asynchronous; its text is appended only if the destination is
        // unchanged, and later alternative switches keep it through avisoLluvia.
        ClimaManager.lluviaEnRuta(d.lat, d.lon, mid?.first, mid?.second) { aviso ->
            if (aviso != null && destino == d) { avisoLluvia = " · " + aviso.texto; previaSub.append(avisoLluvia) }
        }
        // Offered once per destination, using the recommended route's points.
        if (ofrecidoPara != d) { ofrecidoPara = d; MapaOffline.ofrecerPrepararViaje(this, rutas[0].points) }
        txtStatus.text = "Ruta a ${d.name}" + if (paradas.isEmpty()) "" else " (+${paradas.size} paradas)"
    }

    /**
     * An index outside alternativas is ignored.
     */
    private fun elegirAlternativa(i: Int) {
        val r = alternativas.getOrNull(i) ?: return
        rutaElegida = r
        previaTiempo.text = Fmt.tiempo(r.minutos)
        // The curve count uses Argentine formatting with one decimal, so 3.14 shows as "3,1
        // curvas/km"; a route without a curve count adds nothing.
        previaSub.text = Fmt.km(r.km) + (r.curvasPorKm?.let { " · " + String.format(Locale("es", "AR"), "%.1f curvas/km", it) } ?: "") + avisoLluvia
        dibujarRuta(r.points)
    }

    /**
     * The map line is kept while NavService is navigating, since it then shows the active route.
     */
    private fun cerrarPrevia() {
        destino = null; rutaElegida = null; alternativas = emptyList()
        previaPanel.visibility = View.GONE
        // The line is cleared only when no navigation is running.
        if (navService?.isNavigating != true) dibujarRuta(emptyList())
    }

    // ───────────────────────── paradas y vuelta ─────────────────────────

    private fun agregarParada() {
        // A stop can only be added from a chosen destination.
        val d = destino ?: run { txtStatus.text = "Buscá un lugar y elegilo para sumarlo como parada."; return }
        // A place with the same key as an existing stop is not added again; the message still
        // reports the current count.
        if (paradas.none { DestinoClave(it) == DestinoClave(d) }) paradas.add(d)
        txtStatus.text = "Parada ${paradas.size}: ${d.name}. Buscá la próxima o tocá Iniciar para la vuelta."
    }

    /** Paradas + destino elegido; con un solo punto (o para salir ya) arranca desde mi ubicación. */
    private fun paradasPlaneadas(desdeAca: Boolean = false): List<Place> {
        // Example: stops [A] with destination B give [A, B]; no stops with destination B gives
        // [B], which becomes [Inicio, B] when a fix exists. Without a fix the list stays as it is.
        val l = ArrayList(paradas)
        destino?.let { d -> if (l.none { DestinoClave(it) == DestinoClave(d) }) l.add(d) }
        if (l.size == 1 || desdeAca) ubicacionActual()?.let { l.add(0, Place("Inicio", it.latitude, it.longitude, "GPS")) }
        return l
    }

    /** Las paradas planeadas como `[{"lat","lon","nombre"}]` (el mismo formato que abre una rodada). */
    fun paradasPlaneadasJson(): JSONArray = JSONArray().apply {
        // Each stop becomes an object with lat, lon and nombre, in planned order.
        for (p in paradasPlaneadas()) put(JSONObject().put("lat", p.lat).put("lon", p.lon).put("nombre", p.name))
    }

    private fun iniciarVuelta() {
        // Sale desde donde estoy: si no, el motor me da por fuera de ruta apenas arranco.
        val pts = paradasPlaneadas(desdeAca = true).map { it.lat to it.lon }
        // Fails when there is no fix and only one place, or nothing is planned.
        if (pts.size < 2) { txtStatus.text = "Necesito al menos dos puntos para armar la vuelta."; return }
        txtStatus.text = "Calculando la vuelta por ${pts.size} puntos…"
        SendaClient.vueltaMoto(pts, superficie = superficieActual(), preferir = preferirActual()) { v ->
            if (isDestroyed) return@vueltaMoto
            if (v == null) { txtStatus.text = "No pude calcular la vuelta."; return@vueltaMoto }
            paradasPendientes = v.paradas.drop(1)   // la primera es el inicio, donde estoy
            // The trip's order, joined with arrows through NumeroOrden, and a Route built from the
            // trip's points, maneuvers, km and minutes are handed to EjecutarVueltaRuta.
            EjecutarVueltaRuta(this, v.orden.joinToString(" → ", transform = NumeroOrden))(
                SendaClient.Route(v.points, v.maneuvers, v.km, v.minutos))
        }
    }

    private fun dialogoLista() {
        // One address per line, at least four lines tall.
        val et = EditText(this).apply { hint = getString(R.string.lista_hint); minLines = 4 }
        AlertDialog.Builder(this)
            .setTitle(R.string.lista_titulo)
            .setMessage(R.string.lista_sub)
            .setView(et)
            .setPositiveButton("Buscar") { _, _ ->
                val lineas = et.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
                // Blank lines are dropped, so a list of only blank lines does nothing.
                if (lineas.isEmpty()) return@setPositiveButton
                txtStatus.text = "Buscando ${lineas.size} direcciones…"
                // Geocoding starts at index 0 with empty lists for found coordinates and failed
                // lines.
                geocodificarListaPaso(lineas = lineas, coords = ArrayList(), activity = this, fallidas = ArrayList(), i = 0)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Fin de la lista: las encontradas pasan a ser las paradas; las que fallaron se nombran. */
    private fun listaGeocodificada(lineas: List<String>, coords: List<Pair<Double, Double>>, fallidas: List<String>) {
        // Names are the lines that did not fail, matched to coords by index; any coordinate
        // without a name gets "Parada k+1".
        val nombres = lineas.filter { it !in fallidas }
        // The list replaces all previous stops and the chosen destination.
        paradas.clear(); destino = null
        coords.forEachIndexed { k, c -> paradas.add(Place(nombres.getOrElse(k) { "Parada ${k + 1}" }, c.first, c.second, "Lista")) }
        // Draws straight segments between the stops, not a road route; Iniciar later computes the
        // real trip.
        dibujarRuta(coords)
        txtStatus.text = "Cargué ${paradas.size} paradas." +
            (if (fallidas.isEmpty()) " Tocá Iniciar para la vuelta." else " No encontré: ${fallidas.joinToString(", ")}.")
        // Reuses the preview panel as a list summary with no alternative buttons.
        if (paradas.isNotEmpty()) {
            previaTiempo.text = "${paradas.size} paradas"
            previaSub.text = paradas.joinToString(" → ") { it.name }
            previaAlts.removeAllViews()
            previaPanel.visibility = View.VISIBLE
        }
    }

    /** Extras de SalidaDetalle: paradas de la rodada (y superficie/preferencia si las tiene). */
    private fun abrirRutaDeIntent(i: Intent?) {
        // Only acts when the stops extra is present, so other Intents leave navigation alone.
        val txt = i?.getStringExtra("abrir_ruta_paradas") ?: return
        val sup = i.getStringExtra("abrir_ruta_superficie")
        val pref = i.getStringExtra("abrir_ruta_preferir")
        // Consumo los extras: si la Activity se recrea (cambio de tema) no reabre la ruta.
        i.removeExtra("abrir_ruta_paradas"); i.removeExtra("abrir_ruta_superficie"); i.removeExtra("abrir_ruta_preferir")
        // Invalid JSON gives no stops; iniciarVuelta then reports that it needs at least two
        // points.
        val arr = try { JSONArray(txt) } catch (_: Exception) { null }
        paradas.clear(); destino = null
        for (k in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(k) ?: continue
            // NaN marks a missing or non-numeric coordinate, and such entries are skipped.
            val la = o.optDouble("lat", Double.NaN); val lo = o.optDouble("lon", Double.NaN)
            if (!la.isNaN() && !lo.isNaN()) paradas.add(Place(o.optString("nombre").ifBlank { "Parada ${k + 1}" }, la, lo, "Rodada"))
        }
        // Unknown or missing values select asphalt and the direct route. destino was just cleared,
        // so the toggle listener does not re-route.
        toggleSuperficie.check(when (sup) { "mixto" -> R.id.btnSupMixto; "tierra" -> R.id.btnSupTierra; else -> R.id.btnSupAsfalto })
        toggleCurvas.check(if (pref == "curvas") R.id.btnTrazadoCurvas else R.id.btnTrazadoDirecto)
        iniciarVuelta()
    }

    // ───────────────────────── navegación ─────────────────────────

    private fun iniciar() {
        // Stops take priority: with any stop planned, Iniciar always builds a multi-stop trip.
        if (paradas.isNotEmpty()) { iniciarVuelta(); return }
        val r = rutaElegida ?: run { txtStatus.text = "Elegí un destino primero."; return }
        // A single-destination trip has no intermediate stops to keep during recalculation.
        paradasPendientes = emptyList()
        beginSenda(r.points, r.maneuvers, r.minutos, r.km, "${Fmt.tiempo(r.minutos)} · ${Fmt.km(r.km)}")
    }

    /** Arranca la navegación de Senda con la ruta ya calculada. */
    fun beginSenda(points: List<Pair<Double, Double>>, maneuvers: List<SendaClient.Maneuver>, minutos: Int, km: Double, resumen: String) {
        // Called both for a new trip and from onRecalcularRuta, so the same trip can pass through
        // here several times.
        val s = navService ?: run {
            // El servicio todavía no se conectó: arranco apenas esté.
            alConectar.add { beginSenda(points, maneuvers, minutos, km, resumen) }
            txtStatus.text = "Preparando la navegación…"
            return
        }
        // The route's last point is what a later recalculation aims for.
        rutaActiva = points
        deteniendo = false
        dibujarRuta(points)
        // The service is started in the foreground before the route is handed to it.
        ContextCompat.startForegroundService(this, Intent(this, NavService::class.java))
        s.startRoute(points, maneuvers, minutos, km, noche())
        // Kept across recalculations, so the trip length counts from the first start.
        if (inicioNav == 0L) inicioNav = System.currentTimeMillis()
        mostrarNav(true)
        txtStatus.text = "Navegando · $resumen"
    }

    /**
     * Switches between the navigation and idle panels; the banner starts hidden until a nav state
     * asks for it.
     */
    private fun mostrarNav(on: Boolean) {
        navPanel.visibility = if (on) View.VISIBLE else View.GONE
        idlePanel.visibility = if (on) View.GONE else View.VISIBLE
        if (on) { previaPanel.visibility = View.GONE; cardResults.visibility = View.GONE }
        navBanner.visibility = View.GONE
    }

    /**
     * Does nothing without a service, when already stopping, or when no route is running.
     */
    private fun detenerNav() {
        val s = navService ?: return
        // Un solo stopRoute por viaje: si no, onNavEnded reporta dos veces.
        if (deteniendo || !s.isNavigating) return
        deteniendo = true
        rutaActiva = emptyList()
        s.stopRoute()
        // With the board switch on, the service keeps running for the board link.
        if (!tglBle.isChecked) stopService(Intent(this, NavService::class.java))
    }

    /**
     * Called for every location fix from NavService.
     */
    override fun onFix(loc: Location) {
        if (!centrado) {
            centrado = true
            // The first fix centers the map at zoom 14 and loads the weather chip.
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 14.0))
            refrescarClima()
        }
        transito.revisarProximidad(loc)
        // Una parada queda pasada cuando un fix llega cerca: el recálculo ya no vuelve a ella.
        paradasPendientes = paradasPendientes.filterNot { p ->
            FloatArray(1).also { Location.distanceBetween(loc.latitude, loc.longitude, p.first, p.second, it) }[0] <= LLEGADA_M }
    }

    /**
     * Speed is always shown; the rest only while the F_NAV bit is set.
     */
    override fun onNavState(state: NavPayload, nextStreet: String) {
        // state es una copia del estado del motor, tomada en su hilo en cada vuelta del pump.
        txtSpeed.text = "${state.speedKmh} km/h"
        if (state.flags and F_NAV == 0) return
        txtArrow.text = TurnType.flecha(state.maneuver)
        txtMeters.text = Fmt.distancia(state.distToM)
        txtStreet.text = state.street.ifBlank { TurnType.nombre(state.maneuver) }
        txtNext.text = if (nextStreet.isBlank()) "" else "Después: $nextStreet"
        txtEta.text = Fmt.tiempo(state.etaMin)
        txtEtaSub.text = "${Fmt.distancia(state.distTotalM.toDouble())} · ${state.progress}%"
        // F_RECALC takes priority in the banner text over F_ALERT.
        val recalc = state.flags and F_RECALC != 0
        navBanner.visibility = if (recalc || state.flags and F_ALERT != 0) View.VISIBLE else View.GONE
        navBanner.text = if (recalc) "Recalculando la ruta…" else "Atención: ${TurnType.nombre(state.maneuver)}"
        // Llegada: recorrida toda la ruta de Senda.
        if (rutaActiva.isNotEmpty() && state.progress >= 99 && state.distTotalM <= LLEGADA_M) {
            // Arrival needs a route in rutaActiva, progress of at least 99% and at most LLEGADA_M
            // metres left; an OsmAnd trip has an empty rutaActiva and never hits this.
            txtStatus.text = "¡Llegaste!"
            detenerNav()
        }
    }

    /**
     * The when covers every BleLink.Estado, giving each one a label and a dot color.
     */
    override fun onBleStatus(estado: BleLink.Estado, mensaje: String) {
        val (texto, color) = when (estado) {
            BleLink.Estado.CONECTADA -> "Placa conectada" to R.color.link_ok
            BleLink.Estado.BUSCANDO -> "Buscando la placa…" to R.color.link_wait
            BleLink.Estado.NO_ENCONTRADA -> "Placa no encontrada" to R.color.link_lost
            BleLink.Estado.DESCONECTADA -> "Placa desconectada" to R.color.link_lost
            BleLink.Estado.BT_APAGADO -> "Bluetooth apagado" to R.color.link_off
            BleLink.Estado.SIN_PERMISO -> "Sin permiso de Bluetooth" to R.color.link_off
            BleLink.Estado.SIN_BLE -> "Sin Bluetooth LE" to R.color.link_off
        }
        txtBleLink.text = texto
        dotPlaca.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
        txtStatus.text = mensaje
    }

    /**
     * Needs a fix and a route in rutaActiva, so an OsmAnd trip is never recalculated here.
     */
    override fun onRecalcularRuta() {
        val fix = ubicacionActual() ?: return
        val fin = rutaActiva.lastOrNull() ?: return
        // Only one recalculation at a time; further requests are dropped until the reply.
        if (recalculando) return
        recalculando = true
        navBanner.visibility = View.VISIBLE; navBanner.text = "Recalculando la ruta…"
        // Example: with pending [P2] and final point F, the new route goes fix→P2→F.
        rutearPor(fix, paradasPendientes + fin) { r ->
            recalculando = false
            // A result that arrives after navigation stopped, or a failed leg, is discarded; the
            // flag is cleared either way.
            if (r != null && navService?.isNavigating == true)
                beginSenda(r.points, r.maneuvers, r.minutos, r.km, "${Fmt.tiempo(r.minutos)} · ${Fmt.km(r.km)}")
        }
    }

    /**
     * Called when NavService ends a trip, whether it was stopped by the user or reached its
     * arrival.
     */
    override fun onNavEnded(kmReal: Double, trace: List<DoubleArray>) {
        // If no start time was recorded, the trip is reported with a duration of 0.
        val ini = inicioNav.takeIf { it > 0 } ?: System.currentTimeMillis()
        val fin = System.currentTimeMillis()
        inicioNav = 0L; rutaActiva = emptyList()
        mostrarNav(false)
        dibujarRuta(emptyList())
        // Local time without a zone; Locale.US keeps the digits ASCII.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // Duration is sent in whole seconds, and the trip is reported even if the Activity is
        // finishing.
        SocialApi.reportarRecorrido(this, kmReal, ((fin - ini) / 1000).toInt(), iso.format(Date(ini)), iso.format(Date(fin)), NavFinalizadaNoOp)
        // Only the share dialog is skipped when the Activity is finishing.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Recorrido terminado")
            .setMessage("Hiciste ${Fmt.km(kmReal)}. ¿Compartís la placa del recorrido?")
            .setPositiveButton("Compartir") { _, _ ->
                // La traza viene lon,lat; la placa quiere pares lat/lon.
                val bmp = ShareImagen.placaRecorrido(this, trace.map { it[1] to it[0] }, kmReal,
                    SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "AR")).format(Date(fin)), null)
                // Errors and progress from sharing go to the status line.
                ShareImagen.compartir(this, bmp, "recorrido") { txtStatus.text = it }
            }
            .setNegativeButton("Ahora no", null)
            .show()
    }

    // ───────────────────────── placa (BLE) ─────────────────────────

    private fun prenderPlaca() {
        // Scan and connect permissions are only requested from Android 12 (S) on; earlier versions
        // need none here.
        val faltan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).filterNot { tienePermiso(it) }
        else emptyList()
        // The answer comes back as REQ_BLE, which calls this again or unchecks the switch.
        if (faltan.isNotEmpty()) { ActivityCompat.requestPermissions(this, faltan.toTypedArray(), REQ_BLE); return }
        // Without the service yet, the whole method runs again once it connects.
        val s = navService ?: run { alConectar.add { prenderPlaca() }; return }
        ContextCompat.startForegroundService(this, Intent(this, NavService::class.java))
        s.setPlaca(true)
    }

    /**
     * Turns the board off and resets the link label and dot.
     */
    private fun apagarPlaca() {
        navService?.setPlaca(false)
        txtBleLink.text = "Placa apagada"
        dotPlaca.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.link_off))
        // The service is stopped only when no route is running.
        if (navService?.isNavigating != true) stopService(Intent(this, NavService::class.java))
    }

    // ───────────────────────── OsmAnd ─────────────────────────

    /** Navega con OsmAnd al destino (o por las paradas) y le pasa las maniobras a NavService. */
    private fun navegarConOsmAnd() {
        // Stops plus destination, without duplicates, in list order; the last one is the target.
        val stops = (paradas + listOfNotNull(destino)).distinctBy(DestinoClave)
        if (stops.isEmpty()) { txtStatus.text = "Elegí un destino primero."; return }
        // If a connection attempt starts, the navigation is resumed from onStatus once the link
        // connects.
        if (!osmand.isConnected) { osmandPendiente = osmand.connect(); return }
        val inicio = ubicacionActual()?.let { it.latitude to it.longitude }
        val d = stops.last()
        // With several stops the whole list is sent as a route; with one, a plain navigation to
        // it, both starting from the current fix when known.
        val ok = if (stops.size > 1) osmand.calculateRouteThrough(inicio, stops.map { Triple(it.lat, it.lon, it.name) })
            else osmand.navigateTo(d.name, d.lat, d.lon, inicio)
        val s = navService
        // If the request failed or the service is not bound, the nav panel is not shown.
        if (!ok || s == null) return
        ContextCompat.startForegroundService(this, Intent(this, NavService::class.java))
        s.startOsmAnd(noche())
        // Cleared so arrival detection and recalculation, which depend on a route in rutaActiva,
        // stay off for this trip.
        rutaActiva = emptyList(); deteniendo = false
        if (inicioNav == 0L) inicioNav = System.currentTimeMillis()
        mostrarNav(true)
    }

    // ───────────────────────── guardar y compartir la ruta ─────────────────────────

    private fun guardarRuta() {
        // A single destination counts when a fix exists, since paradasPlaneadas then adds the
        // starting point.
        if (paradasPlaneadas().size < 2) { txtStatus.text = "Elegí un destino o cargá paradas primero."; return }
        val et = EditText(this).apply { hint = "Nombre de la ruta" }
        AlertDialog.Builder(this)
            .setTitle("Guardar ruta")
            .setView(et)
            .setPositiveButton("Guardar") { _, _ ->
                val nombre = et.text.toString().trim().ifBlank { "Mi ruta" }
                // Sends the planned stops as JSON with the current surface and preference; the
                // reply goes to GuardarRutaRespuesta.
                SocialApi.guardarRuta(this, nombre, paradasPlaneadasJson(), superficieActual(), preferirActual(),
                    GuardarRutaRespuesta(this, nombre))
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Same two-point requirement as guardarRuta.
     */
    private fun compartirRuta() {
        if (paradasPlaneadas().size < 2) { txtStatus.text = "Elegí un destino o cargá paradas primero."; return }
        txtStatus.text = "Buscando tus rodadas…"
        // The user's id is fetched first; an id missing or not positive shows the error text
        // instead of loading the feed.
        SocialApi.me(this) { r ->
            val miId = r.body?.optJSONObject("usuario")?.optInt("id", -1) ?: -1
            if (!r.ok || miId <= 0) txtStatus.text = SocialApi.mensajeAmable(r)
            else SocialApi.feed(this, CompartirRutaSalidas(this, miId))
        }
    }

    // ───────────────────────── clima ─────────────────────────

    private fun refrescarClima() {
        // Without a fix the weather chip keeps its old text.
        val f = ubicacionActual() ?: return
        // A null reply leaves the chip unchanged.
        ClimaManager.actual(f.latitude, f.longitude) { c -> if (c != null) txtClima.text = c.chip }
    }

    private fun mostrarClimaDetalle() {
        val f = ubicacionActual() ?: run { txtStatus.text = "Todavía no tengo tu ubicación para el clima."; return }
        ClimaManager.detalle(f.latitude, f.longitude) { d ->
            if (d == null) { txtStatus.text = "No pude leer el clima."; return@detalle }
            climaSensacion.text = "${d.temperaturaC}° ${d.icono} ${d.descripcion} · sensación ${d.sensacionC}°"
            climaViento.text = "Viento ${d.vientoKmh} km/h · ráfagas ${d.rafagaKmh} km/h"
            climaLluvia.text = "Lluvia: ${d.probLluviaPct}%"
            climaHoras.removeAllViews()
            // At most six hourly columns, each showing hour, icon, temperature and rain chance.
            for (h in d.horas.take(6)) climaHoras.addView(TextView(this).apply {
                text = "${h.horaLabel}\n${h.icono}\n${h.temperaturaC}°\n${h.probLluviaPct}%"
                gravity = Gravity.CENTER; setPadding(16, 8, 16, 8)
            })
            climaPanel.visibility = View.VISIBLE
        }
    }

    private fun hablar(texto: String) {
        // QUEUE_ADD plays after whatever is already being spoken; speech errors are swallowed.
        try { tts?.speak(texto, TextToSpeech.QUEUE_ADD, null, "aviso") } catch (_: Exception) {}
    }

    // ───────────────────────── SOS y contactos de emergencia ─────────────────────────

    private fun confirmarSos() {
        AlertDialog.Builder(this)
            .setTitle("🆘 Pedir ayuda")
            .setMessage("Aviso a los moteros cerca y a tus contactos de emergencia, con tu ubicación en vivo. ¿Disparo el SOS?")
            .setPositiveButton("Disparar SOS") { _, _ -> dispararSos() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun dispararSos() {
        // Without a fix no alert is sent.
        val fix = ubicacionActual() ?: run { txtStatus.text = "Todavía no tengo tu ubicación para el SOS."; return }
        txtStatus.text = "Disparando el SOS…"
        // The panel and contact warning only follow a successful reply that includes the alert.
        SocialApi.sosActivar(this, fix.latitude, fix.longitude, null) { r, alerta, _ ->
            if (!r.ok || alerta == null) { txtStatus.text = SocialApi.mensajeAmable(r); return@sosActivar }
            mostrarSos(alerta)
            txtStatus.text = "SOS activo. Avisando a tus contactos…"
            // Sharing the live position for the SOS goes through the controller, which hands off
            // to DispararSosAvisar.
            compartir.compartirParaSos(DispararSosAvisar(this, fix))
        }
    }

    /** Manda a cada contacto de emergencia la posición y el link vivo (si lo hay), por SMS. */
    fun avisarContactos(lat: Double, lon: Double, url: String?) {
        // The message carries the coordinates in a map link and, when url is not null, a second
        // line with the live link.
        val texto = "🆘 Necesito ayuda. Estoy acá: https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon" +
            (url?.let { "\nSeguime en vivo: $it" } ?: "")
        // A failed request or an empty list falls back to a share chooser, so the text can still
        // be sent by hand.
        SocialApi.contactosEmergencia(this) { r, lista ->
            if (!r.ok || lista.isEmpty()) {
                // Sin contactos cargados: que elija a quién mandarlo.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, texto), "Avisar mi SOS"))
                return@contactosEmergencia
            }
            // One SMS compose intent per contact; a contact whose intent fails is skipped
            // silently.
            for (c in lista) try {
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(c.telefono))).putExtra("sms_body", texto))
            } catch (_: Exception) {}
            // The count is the size of the list, whether or not each intent opened.
            txtStatus.text = "Avisé a ${lista.size} contacto(s) de emergencia."
        }
    }

    /**
     * Passing null hides the panel and clears miSosId.
     */
    private fun mostrarSos(a: SosAlerta?) {
        miSosId = a?.id
        // El mío no suena nunca, tampoco por un polleo que salió antes de resolverlo (cuando miSosId ya es null).
        a?.id?.let { sosEntrantesAvisados.add(it) }
        sosPanel.visibility = if (a != null) View.VISIBLE else View.GONE
        if (a == null) return
        txtSosActivo.text = "🆘 SOS activo"
        // T is turned into a space and the first 16 characters are kept, which for an ISO
        // timestamp is the date with hours and minutes.
        txtSosActivoSub.text = (a.creadaEn?.let { "Desde ${it.replace('T', ' ').take(16)} · " } ?: "") +
            "los moteros cerca y tus contactos lo ven."
    }

    /**
     * Without an active SOS of mine, the buttons do nothing.
     */
    private fun cerrarSos(resuelto: Boolean) {
        val id = miSosId ?: return
        val cb: (SocialApi.Resp) -> Unit = { r ->
            if (r.ok) { mostrarSos(null); txtStatus.text = if (resuelto) "SOS resuelto. ¡Qué bueno!" else "SOS cancelado." }
            else txtStatus.text = SocialApi.mensajeAmable(r)
        }
        // Both calls share the callback; only the endpoint and the success text differ.
        if (resuelto) SocialApi.sosResolver(this, id, cb) else SocialApi.sosCancelar(this, id, cb)
    }

    /** SOS de otro motero (SosPollRespuesta ya filtró el mío y los repetidos). */
    fun alertarSosEntrante(a: SosActiva) {
        // The alert is also left in the status line after the dialog closes.
        txtStatus.text = "🆘 ${a.autorNombre} pide ayuda ${a.distanciaTexto()}"
        AlertDialog.Builder(this)
            .setTitle("🆘 ${a.autorNombre} pide ayuda")
            .setMessage(a.distanciaTexto() + (a.relacion?.let { " · $it" } ?: "") + (a.mensaje?.let { "\n$it" } ?: ""))
            .setPositiveButton("Ver en el mapa") { _, _ ->
                if (!a.lat.isNaN() && !a.lon.isNaN())
                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(a.lat, a.lon), 15.0))
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * Reloaded on each opening and after every add or delete, so the list always comes from the
     * server.
     */
    private fun dialogoContactos() {
        SocialApi.contactosEmergencia(this) { r, lista ->
            if (!r.ok) { Toast.makeText(this, SocialApi.mensajeAmable(r), Toast.LENGTH_LONG).show(); return@contactosEmergencia }
            val b = AlertDialog.Builder(this).setTitle("Contactos de emergencia")
            // An empty list shows an explanation; otherwise each row can be tapped to confirm
            // deleting that contact.
            if (lista.isEmpty()) b.setMessage("Todavía no cargaste contactos. Reciben tu SOS (hasta 5).")
            else b.setItems(lista.map { c -> "${c.nombre} · ${c.telefono}" + (c.relacion?.let { " ($it)" } ?: "") }
                .toTypedArray<CharSequence>()) { _, i -> confirmarBorrarContacto(lista[i]) }
            b.setPositiveButton("Agregar") { _, _ -> dialogoAgregarContacto() }
                .setNegativeButton("Cerrar", null)
                .show()
        }
    }

    /**
     * The fields are sent trimmed; a blank relation is sent as an empty string.
     */
    private fun dialogoAgregarContacto() {
        val nombre = EditText(this).apply { hint = "Nombre" }
        val tel = EditText(this).apply { hint = "Teléfono"; inputType = InputType.TYPE_CLASS_PHONE }
        val rel = EditText(this).apply { hint = "Relación (opcional)" }
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(nombre); addView(tel); addView(rel)
        }
        AlertDialog.Builder(this)
            .setTitle("Nuevo contacto de emergencia")
            .setView(caja)
            .setPositiveButton("Guardar") { _, _ ->
                SocialApi.agregarContactoEmergencia(this, nombre.text.toString().trim(), tel.text.toString().trim(),
                    rel.text.toString().trim()) { r ->
                    if (r.ok) dialogoContactos()
                    else Toast.makeText(this, SocialApi.mensajeAmable(r), Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * A confirmed delete reopens the list so it shows the updated contacts.
     */
    private fun confirmarBorrarContacto(c: ContactoEmergencia) {
        AlertDialog.Builder(this)
            .setTitle("Borrar contacto")
            .setMessage("¿Borro a ${c.nombre} de tus contactos de emergencia?")
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarContactoEmergencia(this, c.id) { r ->
                    if (r.ok) dialogoContactos()
                    else Toast.makeText(this, SocialApi.mensajeAmable(r), Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ───────────────────────── compartir ubicación y compañeros en vivo ─────────────────────────

    /** "Con la rodada": prendo compartir con el grupo y reporto mi posición. */
    private fun activarGrupo() {
        compartiendoGrupo = true
        SocialApi.setPrivacidad(this, true, null, ActivarEnVivoConNoOp)
        reporter.start()
        txtStatus.text = "Compartís tu ubicación con la rodada."
    }

    /**
     * enVivo is set before the reply, so the reporter lambda already sees it true.
     */
    private fun activarEnVivo() {
        enVivo = true
        txtStatus.text = "Prendiendo el radar…"
        SocialApi.setPrivacidad(this, null, true) { r, p ->
            ActivarEnVivoNoOp(r, p)
            // Consulto el radar recién con el mío prendido: antes respondería radar_apagado.
            if (!enVivo) return@setPrivacidad
            // Unchecking the toggle on failure also runs desactivarEnVivo through its listener.
            if (!r.ok) { txtStatus.text = SocialApi.mensajeAmable(r); btnEnVivo.isChecked = false; return@setPrivacidad }
            reporter.start()
            companeros.start()
            txtStatus.text = "En vivo con tus compañeros."
        }
    }

    /**
     * The guard makes the toggle listener and radarBloqueado safe to trigger more than once.
     */
    private fun desactivarEnVivo() {
        if (!enVivo) return
        enVivo = false
        companeros.stop()
        // The reporter keeps running while sharing with the ride is on.
        if (!compartiendoGrupo) reporter.stop()
        chipRodadaVivo.visibility = View.GONE
        cardRodadaVivo.visibility = View.GONE
        SocialApi.setPrivacidad(this, null, false, DesactivarEnVivoNoOp)
    }

    /**
     * Unchecking the toggle turns live mode off before offering the privacy screen.
     */
    private fun radarBloqueado() {
        btnEnVivo.isChecked = false
        AlertDialog.Builder(this)
            .setTitle("Tu radar está apagado")
            .setMessage("Para ver a tus compañeros en el mapa tenés que ser visible en el radar.")
            .setPositiveButton("Abrir privacidad") { _, _ -> startActivity(Intent(this, PrivacidadActivity::class.java)) }
            .setNegativeButton("Ahora no", null)
            .show()
    }

    /**
     * With nobody nearby the card is hidden. Ahead is shown first, then the closest; without a
     * heading it only gives a total.
     */
    private fun mostrarResumen(r: CompanerosNav.Resumen) {
        cardRodadaVivo.visibility = if (r.nTotal > 0) View.VISIBLE else View.GONE
        txtRodadaDist.text = r.distTextoAdelante?.let { "Adelante a $it" } ?: r.distTextoCercano?.let { "El más cerca a $it" } ?: ""
        txtRodadaSub.text = if (r.hayRumbo) "${r.nAdelante} adelante · ${r.nTotal - r.nAdelante} atrás"
            else "${r.nTotal} cerca (sin rumbo todavía)"
    }

    // ───────────────────────── ciclo de vida ─────────────────────────

    override fun onStart() { super.onStart(); mapView.onStart(); transito.start() }
    /**
     * On each resume the style is chosen again, since network or offline packs may have changed,
     * and SOS polling restarts.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        compartir.reconciliar()
        cargarEstilo()
        refrescarClima()
        sosPollCorriendo = true
        handler.removeCallbacks(sosPoll)
        // El polleo arranca cuando ya sé cuál es mi SOS: antes, el mío sonaría como entrante.
        if (SocialApi.hayToken(this)) SocialApi.sosMia(this) { r, a ->
            if (r.ok) mostrarSos(a)
            // onPause may have run before this reply, so the loop only starts if polling is still
            // on.
            if (sosPollCorriendo) { handler.removeCallbacks(sosPoll); handler.post(sosPoll) }
        } else handler.post(sosPoll)
    }
    /**
     * Stops polling so no SOS request runs while the screen is not in front.
     */
    override fun onPause() {
        sosPollCorriendo = false
        handler.removeCallbacks(sosPoll)
        mapView.onPause()
        super.onPause()
    }
    /**
     * Traffic updates stop while the screen is not visible.
     */
    override fun onStop() { transito.stop(); mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    /**
     * Saves the map state and the two point lists that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
        outState.ponerPares("ruta_activa", rutaActiva)
        outState.ponerPares("paradas_pendientes", paradasPendientes)
    }
    /** Puntos (lat, lon) guardados planos en el estado: lat0, lon0, lat1, lon1… */
    private fun Bundle.ponerPares(clave: String, l: List<Pair<Double, Double>>) =
        putDoubleArray(clave, l.flatMap { listOf(it.first, it.second) }.toDoubleArray())
    /**
     * Rebuilds pairs from a flat array; [a, b, c, d] gives [(a, b), (c, d)], and an odd trailing
     * value is dropped.
     */
    private fun Bundle.pares(clave: String) = getDoubleArray(clave)?.let { a -> List(a.size / 2) { a[2 * it] to a[2 * it + 1] } }
    /**
     * The listener is detached first, so the service stops calling into this Activity; an unbind
     * error is swallowed.
     */
    override fun onDestroy() {
        navService?.setListener(null)
        try { unbindService(conn) } catch (_: Exception) {}
        companeros.stop()
        reporter.stop()
        osmand.disconnect()
        handler.removeCallbacksAndMessages(null)
        tts?.shutdown()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Constants for map ids, request codes, timing, distances and nav flag bits, plus the step
     * that drives list geocoding.
     */
    companion object {
        /** Estilo liso de fondo (el código no trae un estilo online). */
        private const val ESTILO_BASE =
            """{"version":8,"sources":{},"layers":[{"id":"fondo","type":"background","paint":{"background-color":"#e8e4d8"}}]}"""
        /**
         * Shared by the GeoJSON source and the line layer that draws the route.
         */
        private const val SRC_RUTA = "ruta"
        private const val LYR_RUTA = "ruta-lyr"
        /**
         * Request codes for the location and Bluetooth prompts, told apart in
         * onRequestPermissionsResult.
         */
        private const val REQ_UBIC = 701
        private const val REQ_BLE = 702
        /**
         * SOS polling interval in milliseconds: 30 seconds.
         */
        private const val SOS_POLL_MS = 30_000L
        /**
         * Metres: counts as arrival at the end of the route and marks a pending stop as passed.
         */
        private const val LLEGADA_M = 25
        // bits de NavPayload.flags
        private const val F_NAV = 1
        private const val F_RECALC = 2
        private const val F_ALERT = 4

        /** Geocodifica la lista de direcciones de a una línea (la sigue GeocodificarPaso). */
        fun geocodificarListaPaso(lineas: List<String>, coords: ArrayList<Pair<Double, Double>>, activity: MainActivity, fallidas: ArrayList<String>, i: Int) {
            // Stops the chain as soon as the Activity is finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) return
            // Looks up one result per line; past the last index, the collected coordinates and
            // failures go to listaGeocodificada.
            if (i < lineas.size) NominatimGeocoder.search(lineas[i], 1, GeocodificarPaso(coords, fallidas, lineas, i, activity))
            else activity.listaGeocodificada(lineas, coords, fallidas)
        }
    }
}
