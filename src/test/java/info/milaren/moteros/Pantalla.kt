package info.milaren.moteros

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.nav.NavService
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Lo que comparten las pruebas de la pantalla principal: el GPS de Robolectric y abrirla con NavService atado. */
object Pantalla {
    private val app get() = RuntimeEnvironment.getApplication()
    private var reloj = 1_000_000L

    /** Un fix del GPS por el LocationManager de Robolectric, 2 s después del anterior (con menos de 1 s lo descarta). */
    fun fix(lat: Double, lon: Double, rumbo: Float? = null, kmh: Float? = null) {
        reloj += 2000
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = reloj; elapsedRealtimeNanos = reloj * 1_000_000; accuracy = 5f
            if (rumbo != null) bearing = rumbo
            if (kmh != null) speed = kmh / 3.6f
        })
    }
    fun fix(p: Pair<Double, Double>, kmh: Float? = null) = fix(p.first, p.second, kmh = kmh)

    /** MainActivity (con [intent]) con permiso de ubicación, un fix en [p] y NavService atado por Robolectric. */
    fun abrir(p: Pair<Double, Double>, intent: Intent? = null): Pair<ActivityController<MainActivity>, NavService> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        fix(p)
        val nav = Robolectric.buildService(NavService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NavService::class.java), nav.onBind(null))
        val control = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // La última posición llega antes de que NavService escuche al GPS; un fix de antes se perdería.
        Entorno.esperar { nav.lastFix != null &&
            shadowOf(app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        return control to nav
    }
}

internal fun MainActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()
internal fun MainActivity.clic(id: Int) = findViewById<View>(id).performClick()
internal fun MainActivity.filas(): List<String> =
    findViewById<ListView>(R.id.listResults).adapter.let { ad -> List(ad.count) { ad.getItem(it).toString() } }

/** Busca [q] y devuelve la lista de resultados. */
internal fun MainActivity.buscar(q: String): ListView {
    findViewById<EditText>(R.id.txtSearch).setText(q)
    clic(R.id.btnSearch)
    Entorno.esperar { !texto(R.id.txtStatus).startsWith("Buscando") }
    return findViewById(R.id.listResults)
}

/** Busca [q], toca la primera fila (el destino) y espera la previa. */
internal fun MainActivity.elegir(q: String) {
    buscar(q).performItemClick(null, 0, 0)
    Entorno.esperar { texto(R.id.txtStatus).startsWith("Ruta a") }
}

internal fun MainActivity.mapa(): MapLibreMap {
    var m: MapLibreMap? = null
    findViewById<MapView>(R.id.map).getMapAsync { m = it }
    Entorno.esperar { m != null }
    return m!!
}

/** Un segundo de reloj: el pulso de NavService (panel y placa) va a 1 Hz. */
internal fun unSegundo() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

internal fun dialogo(): AlertDialog { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() as AlertDialog }
internal fun vistas(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())
internal fun Dialog.textos() = vistas(window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
