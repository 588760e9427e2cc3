package info.milaren.moteros.social

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Reporta la ubicacion del telefono al backend cada 6s mientras `debeReportar` devuelva true.
 * Escucha el GPS y, si esta habilitado, tambien el provider de red.
 */
class PosicionReporter(
    private val ctx: Context,
    /** Si devuelve false NO se reporta. */
    private val debeReportar: () -> Boolean,
    /** Se llama con cada ubicacion nueva. */
    private val onFix: ((Location) -> Unit)? = null,
    /** Dependencia de envio inyectable. Si es null se usa SocialApi.reportarPosicion. */
    private val enviar: ((Double, Double, Int?, Int?, () -> Unit) -> Unit)? = null,
) {
    companion object {
        private const val INTERVALO_MS = 6000L
        private const val GPS_MIN_MS = 2000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var corriendo = false

    /**
     * TRUE mientras hay un reporte en vuelo (el envio aun no devolvio). El ciclo de 6s NO
     * dispara otro hasta que termine el actual, asi una respuesta lenta no acumula envios.
     */
    private var enVuelo = false

    private val lm: LocationManager get() = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Volatile
    private var ultima: Location? = null
    fun getUltimaUbicacion(): Location? = ultima

    private val listener = LocationListener { loc ->
        ultima = loc
        onFix?.invoke(loc)
    }

    private val ciclo = object : Runnable {
        override fun run() {
            if (!corriendo) return
            val loc = ultima
            // The tick is skipped with no fix yet, with reporting off, or while a send is pending.
            if (loc != null && debeReportar() && !enVuelo) {
                enVuelo = true
                val curso = if (loc.hasBearing()) loc.bearing.toInt() else null
                // Speed arrives in m/s; times 3.6 gives km/h, e.g. 10 m/s gives 36.
                val velocidad = if (loc.hasSpeed()) (loc.speed * 3.6f).toInt() else null
                // The sender must call this when done, or no further report is ever sent.
                val liberar: () -> Unit = { enVuelo = false }
                enviar?.invoke(loc.latitude, loc.longitude, curso, velocidad, liberar)
                    ?: SocialApi.reportarPosicion(ctx, loc.latitude, loc.longitude, curso, velocidad
                    ) { liberar() }
            }
            // The loop reschedules even when nothing was sent, until stop clears corriendo.
            handler.postDelayed(this, INTERVALO_MS)
        }
    }

    private fun tienePermiso(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun start() {
        // Repeated calls are ignored; without fine location permission nothing starts.
        if (corriendo || !tienePermiso()) return
        corriendo = true
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_MS, 0f, listener)
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_MIN_MS, 0f, listener)
            }
            // The last known GPS fix lets the first tick report early; a fix already received is
            // kept.
            val ult = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (ult != null && ultima == null) ultima = ult
        } catch (_: Exception) { /* sin permiso efectivo o provider caido */ }
        // The loop starts even if registering for updates threw.
        handler.post(ciclo)
    }

    fun stop() {
        corriendo = false
        handler.removeCallbacks(ciclo)
        // Both providers share one listener, so this stops both.
        try { lm.removeUpdates(listener) } catch (_: Exception) { /* ya estaba detenido */ }
    }
}
