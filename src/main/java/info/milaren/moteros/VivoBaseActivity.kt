/*
 * Runs the shared live mode: an OSM map showing the user's own position, position reporting
 * through PosicionReporter, a layer of markers plus a list of companions, a banner for privacy or
 * retry, and the location permission flow. On each onResume it reads privacy from the server,
 * stores compartirGrupo and radarVisible, and then hands control to the subclass through
 * onPrivacidadCargada. The subclass calls arrancarVivo, which checks the permission, starts the
 * reporter and a Handler loop on the main thread that calls tick every pollIntervalMs. The
 * subclass renders results with mostrarRiders, contar and estado, and onPause stops both the loop
 * and the reporter.
 */
package info.milaren.moteros

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import info.milaren.moteros.nav.MotoMarker
import info.milaren.moteros.nav.RiderMarker
import info.milaren.moteros.social.PosicionReporter
import info.milaren.moteros.social.RiderVivo
import info.milaren.moteros.social.SocialApi

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Base comun del modo vivo: mapa OSM con la motito propia, reporte de posicion con PosicionReporter,
 * una capa de marcadores de los compañeros, banner de privacidad y manejo de permisos. Cada subclase
 * pone su recurso de layout, su polleo y lo que hace cuando se carga la privacidad.
 */
abstract class VivoBaseActivity : AppCompatActivity() {

    protected lateinit var map: MapView
    protected lateinit var reporter: PosicionReporter

    protected lateinit var txtConteo: TextView
    private lateinit var txtEstado: TextView
    private lateinit var contRiders: LinearLayout
    private lateinit var banner: View
    private lateinit var txtBannerMsg: TextView
    private lateinit var btnBannerAccion: MaterialButton

    private lateinit var riderIcon: BitmapDrawable
    private val riderMarkers = mutableListOf<Marker>()
    private var myOverlay: MyLocationNewOverlay? = null
    /**
     * Marked volatile because the reporter's predicate reads it. PosicionReporter reports only
     * while this flag or radarVisible is true.
     */
    @Volatile protected var compartirGrupo: Boolean = false
    @Volatile protected var radarVisible: Boolean = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards the polling loop so that repeated arrancarVivo calls never post a second copy of
     * loop. detenerVivo resets it so that a pending run exits.
     */
    private var enLoop = false
    /**
     * Request code that onRequestPermissionsResult matches so it can resume arrancarVivo after the
     * dialog.
     */
    private val REQ_UBIC = 710

    protected abstract fun layoutRes(): Int
    /** Un ciclo de lectura; se llama cada pollIntervalMs() mientras el vivo esta andando. */
    protected abstract fun tick()
    protected abstract fun onPrivacidadCargada()
    /**
     * Subclasses may override this; by default a new tick starts about 5 seconds after the
     * previous tick returns.
     */
    protected open fun pollIntervalMs(): Long = 5000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid configuration is loaded before setContentView inflates the MapView. The user
        // agent is set to the package name because OSM tile servers expect an identifying user
        // agent.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        setContentView(layoutRes())
        SocialApi.init(this)

        map = findViewById(R.id.vivoMap)
        banner = findViewById(R.id.vivoBanner)
        txtBannerMsg = findViewById(R.id.txtVivoBannerMsg)
        btnBannerAccion = findViewById(R.id.btnVivoBannerAccion)
        txtEstado = findViewById(R.id.txtVivoEstado)
        txtConteo = findViewById(R.id.txtVivoConteo)
        contRiders = findViewById(R.id.contVivoRiders)

        setupMap()
        // Created after setupMap, so the first GPS fix can animate a map that already exists.
        reporter = PosicionReporter(this, { compartirGrupo || radarVisible }, { alPrimerFix(it) })
    }

    private fun setupMap() {
        map.setTileSource(TileSourceFactory.MAPNIK)   // OSM libre
        map.setMultiTouchControls(true)
        map.controller.setZoom(14.0)
        map.controller.setCenter(GeoPoint(-34.6037, -58.3816)) // fallback hasta el primer fix
        map.overlayManager.tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS) // colores invertidos

        val density = resources.displayMetrics.density
        val myLoc = MyLocationNewOverlay(GpsMyLocationProvider(this), map).apply {
            setDirectionIcon(MotoMarker.bitmap(density))
            setDirectionAnchor(0.5f, 0.5f)
            setPersonIcon(MotoMarker.bitmapStill(density))
            setPersonAnchor(0.5f, 0.5f)
        }
        // Enabled here so the map shows the user before live mode starts. arrancarVivo enables it
        // again after the permission is granted.
        myLoc.enableMyLocation()
        myOverlay = myLoc
        map.overlays.add(myLoc)

        // A single drawable is built once and shared by every rider marker.
        riderIcon = BitmapDrawable(resources, RiderMarker.bitmap(density))
    }

    /**
     * Because privacy is re-read on every resume, a change made in PrivacidadActivity takes effect
     * when the user comes back.
     */
    override fun onResume() { super.onResume(); map.onResume(); refrescarPrivacidad() }
    override fun onPause() { super.onPause(); map.onPause(); detenerVivo() }
    override fun onDestroy() { super.onDestroy(); reporter.stop(); handler.removeCallbacksAndMessages(null) }

    /** Lee privacidad del server. Si sale bien la guarda y avisa a la subclase; si no, banner para
     *  reintentar. */
    private fun refrescarPrivacidad() {
        estado("Cargando…")
        // Both flags are stored before onPrivacidadCargada runs, so the subclass decision and the
        // reporter predicate see the new values.
        SocialApi.privacidad(this) { r, p ->
            if (r.ok) {
                compartirGrupo = p.compartirGrupo
                radarVisible = p.radarVisible
                estado(null)
                onPrivacidadCargada()
            } else { estado(null); mostrarBannerReintentar(SocialApi.mensajeAmable(r)) }
        }
    }

    /** Arranca el reporte GPS + el polleo. Pide el permiso de ubicacion si no lo tiene. */
    protected fun arrancarVivo() {
        ocultarBanner()
        if (!tienePermisoUbicacion()) {
            // The method returns without starting anything. The permission result calls
            // arrancarVivo again if the user grants access.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_UBIC)
            return
        }
        myOverlay?.enableMyLocation()
        reporter.start()
        // handler.post runs the first tick right away instead of waiting one interval.
        if (!enLoop) { enLoop = true; handler.post(loop) }
    }

    protected fun detenerVivo() { enLoop = false; handler.removeCallbacks(loop); reporter.stop() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_UBIC) {
            // Only grantResults[0] is checked, which matches ACCESS_FINE_LOCATION because it is
            // requested first. An empty array from a cancelled dialog falls to the message.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) arrancarVivo()
            else estado("Sin permiso de ubicación no puedo mostrarte el vivo ni ubicarte en el mapa.")
        }
    }

    private fun tienePermisoUbicacion() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Shared by alPrimerFix and mostrarRiders, so the map auto-centers at most once per activity,
     * from whichever source comes first.
     */
    private var centrado = false
    private fun alPrimerFix(loc: android.location.Location) {
        if (centrado) return
        centrado = true
        // The animation is posted to the UI thread, and any exception from the map controller is
        // ignored.
        runOnUiThread { try { map.controller.animateTo(GeoPoint(loc.latitude, loc.longitude)) } catch (_: Exception) {} }
    }

    // --- polleo compartido ---
    private val loop = object : Runnable { override fun run() {
        // A run that was already queued before detenerVivo ends here without rescheduling.
        if (!enLoop) return
        tick()
        handler.postDelayed(this, pollIntervalMs())
    } }

    // --- helpers para la subclase ---
    /** Pinta los riders como marcadores + la lista debajo. centro: se usa para centrar el mapa la
     *  primera vez, si todavia no se centro. vacioMsg si no hay ninguno. */
    protected fun mostrarRiders(riders: List<RiderVivo>, centro: GeoPoint? = null, vacioMsg: String) {
        // Markers from the previous tick are removed first, so each call redraws the set from
        // scratch.
        riderMarkers.forEach { map.overlays.remove(it) }
        riderMarkers.clear()
        // Riders that fail RiderVivo.validas get no marker, but the list below still uses the
        // unfiltered input. For example, 3 riders with 1 invalid give 2 markers and 3 rows, and
        // the empty message appears only when the input list is empty.
        riders.filter { RiderVivo.validas(it) }.forEach { r ->
            val m = Marker(map).apply {
                position = GeoPoint(r.lat, r.lon)
                setAnchor(0.5f, 0.5f)        // rota alrededor de su centro
                icon = riderIcon
                // The heading is negated before it is applied, so a rumbo of 90 gives a marker
                // rotation of -90.
                rotation = -r.rumbo.toFloat() // gira con el rumbo
                title = r.username
                snippet = "${r.moto}  ·  ${r.distanciaTexto()} ${r.flecha()}"
            }
            map.overlays.add(m); riderMarkers.add(m)
        }
        // The centro argument is used only when neither an earlier fix nor an earlier call has
        // centered the map.
        if (!centrado && centro != null) { centrado = true; try { map.controller.animateTo(centro) } catch (_: Exception) {} }
        map.invalidate()

        contRiders.removeAllViews()
        if (riders.isEmpty()) agregarFila(vacioMsg, atenuado = true)
        else riders.forEach { agregarFila(it.lineaLista(), false) }
    }

    private fun agregarFila(texto: String, atenuado: Boolean) {
        val tv = TextView(this).apply {
            // Muted color and the smaller 15f size are used for the empty-state row. Normal rows
            // use on_dark at 17f.
            text = texto; setTextColor(resources.getColor(if (atenuado) R.color.on_dark_muted else R.color.on_dark, theme))
            textSize = if (atenuado) 15f else 17f; setPadding(0, 14, 0, 14)
        }
        contRiders.addView(tv)
    }

    /** "N compañeros en vivo": 1 → singular, resto → plural. */
    protected fun contar(n: Int, singular: String, plural: String) {
        // Every n other than 1, including 0, uses the plural; for example, n=0 gives "0 compañeros
        // en vivo".
        txtConteo.text = if (n == 1) "1 $singular" else "$n $plural"
    }

    protected fun mostrarBannerPrivacidad(msg: String) {
        // The loop and reporter are stopped and the old markers cleared, so nothing stale stays on
        // screen behind the privacy notice.
        detenerVivo(); limpiarRiders()
        banner.visibility = View.VISIBLE
        txtBannerMsg.text = msg
        btnBannerAccion.text = "Abrir privacidad"
        btnBannerAccion.setOnClickListener { startActivity(Intent(this, PrivacidadActivity::class.java)) }
    }
    protected fun ocultarBanner() { banner.visibility = View.GONE }
    protected fun mostrarBannerReintentar(msg: String) {
        banner.visibility = View.VISIBLE
        txtBannerMsg.text = msg
        btnBannerAccion.text = "Reintentar"
        // Retry hides the banner and repeats the privacy read, which shows "Cargando…" again.
        btnBannerAccion.setOnClickListener { ocultarBanner(); refrescarPrivacidad() }
    }

    private fun limpiarRiders() {
        riderMarkers.forEach { map.overlays.remove(it) }; riderMarkers.clear()
        contRiders.removeAllViews(); txtConteo.text = ""; map.invalidate()
    }

    protected fun estado(msg: String?) {
        // A null message hides the status line instead of showing empty text.
        if (msg == null) { txtEstado.visibility = View.GONE; return }
        txtEstado.visibility = View.VISIBLE; txtEstado.text = msg
    }

    /**
     * Returns null until the reporter has received a location.
     */
    protected fun miUbicacion(): android.location.Location? = reporter.getUltimaUbicacion()
}
