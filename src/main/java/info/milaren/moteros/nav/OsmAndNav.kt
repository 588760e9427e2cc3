/*
 * Binds to OsmAnd's AIDL service, forwards navigation, search and multi-stop route requests to it,
 * and reports progress to a Listener as status text. connect() only starts the bind; once the
 * system calls onServiceConnected, the interface is stored in api and subscribeNav registers the
 * shared callback, keeping the returned id in navCallbackId. That callback object turns maneuver
 * updates and search results into Listener calls. navigateTo, search and calculateRouteThrough
 * need api to be set and report a status before returning false without it. disconnect
 * unsubscribes with the stored id, unbinds, and resets both fields.
 */
package info.milaren.moteros.nav

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import net.osmand.aidlapi.IOsmAndAidlCallback
import net.osmand.aidlapi.IOsmAndAidlInterface
import net.osmand.aidlapi.calculateroute.CalculateRouteParams
import net.osmand.aidlapi.gpx.AGpxBitmap
import net.osmand.aidlapi.logcat.OnLogcatMessageParams
import net.osmand.aidlapi.map.ALatLon
import net.osmand.aidlapi.navigation.ADirectionInfo
import net.osmand.aidlapi.navigation.ANavigationUpdateParams
import net.osmand.aidlapi.navigation.NavigateParams
import net.osmand.aidlapi.navigation.OnVoiceNavigationParams
import net.osmand.aidlapi.search.SearchParams
import net.osmand.aidlapi.search.SearchResult
import java.util.Locale

/**
 * Se conecta al Service AIDL de OsmAnd como app externa y expone:
 *  - navigateTo(name, lat, lon): arranca la navegación.
 *  - search(query, lat, lon): búsqueda por texto cerca de un punto.
 *  - calculateRouteThrough(start, stops): ruta con paradas intermedias.
 *  - stream de la maniobra actual (tipo de giro, distancia al giro, lado).
 */
class OsmAndNav(private val ctx: Context, private val listener: Listener) {

    /**
     * onManeuver and onSearchResults are called from OsmAnd's binder callback, so they can arrive
     * on a binder thread instead of the main thread.
     */
    interface Listener {
        fun onStatus(msg: String)
        fun onManeuver(turnType: Int, distanceTo: Int, leftSide: Boolean)
        fun onSearchResults(places: List<Place>)
    }

    companion object {
        private const val TAG = "OsmAndNav"
        private const val BIND_ACTION = "net.osmand.aidl.OsmandAidlServiceV2"
        private const val PROFILE = "car"
        /**
         * These packages are tried in this order, and the first one that both resolves the service
         * and accepts the bind is used.
         */
        private val PACKAGES = listOf("net.osmand.plus", "net.osmand", "net.osmand.dev")
    }

    /**
     * This is null until onServiceConnected runs and is cleared again by onServiceDisconnected or
     * disconnect. Every request method checks it first.
     */
    private var api: IOsmAndAidlInterface? = null
    /**
     * The value -1 means there is no subscription. disconnect only sends an unsubscribe when the
     * id is positive.
     */
    private var navCallbackId: Long = -1L

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            api = IOsmAndAidlInterface.Stub.asInterface(service)
            listener.onStatus("Conectado a ${name?.packageName}. Suscribiendo a navegación...")
            // Subscribing only happens here because subscribeNav returns without doing anything
            // while api is still null.
            subscribeNav()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            api = null
            // The subscription id belonged to the lost connection, so it is reset to keep
            // disconnect from trying to unsubscribe with it.
            navCallbackId = -1L
            listener.onStatus("OsmAnd desconectado.")
        }
    }

    /** Callback por el que OsmAnd nos avisa de la maniobra actual y de los resultados de búsqueda. */
    private val callback = object : IOsmAndAidlCallback.Stub() {
        override fun updateNavigationInfo(directionInfo: ADirectionInfo?) {
            // Null updates are dropped and the listener is not called for them.
            if (directionInfo == null) return
            listener.onManeuver(
                turnType = directionInfo.turnType,
                distanceTo = directionInfo.distanceTo,
                leftSide = directionInfo.isLeftSide
            )
        }
        override fun onSearchComplete(resultSet: MutableList<SearchResult>?) {
            // El nombre se arma con getLocalName()/getLocalTypeName(); si queda vacío, se usan las coordenadas.
            val results = resultSet?.mapNotNull { result ->
                val nombre = buildString {
                    append(result.localName.orEmpty())
                    val tipo = result.localTypeName
                    if (!tipo.isNullOrBlank()) {
                        // The separator is added only after a name, so a result that has only a
                        // type starts with no dot.
                        if (isNotEmpty()) append("  ·  ")
                        append(tipo)
                    }
                }.ifBlank { null } ?: "%.5f, %.5f".format(Locale.US, result.latitude, result.longitude)
                Place(nombre, result.latitude, result.longitude, "OsmAnd")
            } ?: emptyList()
            listener.onSearchResults(results)
        }
        // The remaining callback methods are required by the interface and ignore their events.
        override fun onUpdate() {}
        override fun onKeyEvent(params: KeyEvent?) {}
        override fun onAppInitialized() {}
        override fun onContextMenuButtonClicked(buttonId: Int, pointId: String, layerId: String) {}
        override fun onLogcatMessage(params: OnLogcatMessageParams?) {}
        override fun onVoiceRouterNotify(params: OnVoiceNavigationParams?) {}
        override fun onGpxBitmapCreated(bitmap: AGpxBitmap?) {}
    }

    /**
     * A true result only means the bind request was accepted. The connection itself arrives later
     * through onServiceConnected.
     */
    fun connect(): Boolean {
        for (pkg in PACKAGES) {
            val intent = Intent(BIND_ACTION).apply { setPackage(pkg) }
            // The resolveService check skips packages that are not installed before a bind is
            // tried.
            val resolved = ctx.packageManager.resolveService(intent, 0)
            if (resolved != null && ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                listener.onStatus("Bindeando a $pkg ...")
                return true
            }
        }
        listener.onStatus("No encontré OsmAnd instalado (net.osmand / .plus / .dev).")
        return false
    }

    private fun subscribeNav() {
        val aidl = api ?: return
        try {
            val params = ANavigationUpdateParams().apply { setSubscribeToUpdates(true) }
            // The id is kept so that disconnect can cancel this same subscription.
            navCallbackId = aidl.registerForNavigationUpdates(params, callback)
            listener.onStatus("Suscripto (callbackId=$navCallbackId).")
        } catch (e: Exception) {
            Log.e(TAG, "registerForNavigationUpdates falló", e)
            listener.onStatus("Error al suscribir: ${e.message}")
        }
    }

    /**
     * Arranca la navegación en OsmAnd hacia (destLat, destLon).
     * Si [start] viene null, se manda 0.0, 0.0 como inicio.
     */
    fun navigateTo(
        destName: String,
        destLat: Double,
        destLon: Double,
        start: Pair<Double, Double>? = null
    ): Boolean {
        // run returns from navigateTo itself, so no call is made while the service is not
        // connected.
        val aidl = api ?: run {
            listener.onStatus("No estoy conectado a OsmAnd todavía. Tocá conectar primero.")
            return false
        }
        return try {
            val ok = aidl.navigate(
                NavigateParams(
                    null,
                    start?.first ?: 0.0,
                    start?.second ?: 0.0,
                    destName,
                    destLat,
                    destLon,
                    PROFILE,
                    true,
                    true
                )
            )
            // takeIf gives null when ok is false, so the elvis operator picks the rejection
            // message.
            listener.onStatus("Navegando a $destName...".takeIf { ok } ?: "OsmAnd rechazó navigate().")
            ok
        } catch (e: Exception) {
            Log.e(TAG, "navigate() falló", e)
            listener.onStatus("Error al arrancar navegación: ${e.message}")
            false
        }
    }

    /**
     * Busca por texto, centrando la búsqueda cerca de (lat, lon). Devuelve si OsmAnd aceptó
     * la búsqueda; los resultados llegan por [IOsmAndAidlCallback.onSearchComplete]
     * (ver `callback` más arriba) y se le pasan a [Listener.onSearchResults].
     */
    fun search(query: String, lat: Double, lon: Double): Boolean {
        val aidl = api ?: run {
            listener.onStatus("No estoy conectado a OsmAnd todavía (abrí OsmAnd una vez).")
            return false
        }
        return try {
            // Only acceptance of the search is returned here. The results come later through
            // callback.onSearchComplete.
            val ok = aidl.search(SearchParams(query, 3, lat, lon, 1, 10), callback)
            if (!ok) listener.onStatus("OsmAnd no aceptó la búsqueda.")
            ok
        } catch (e: Exception) {
            Log.e(TAG, "search() falló", e)
            listener.onStatus("Error al buscar: ${e.message}")
            false
        }
    }

    /**
     * Arma una ruta con paradas intermedias: la última parada es el destino y las demás
     * van como puntos intermedios con su nombre.
     *
     *   `start` null → no se manda punto de inicio.
     *   `start` con valor → se manda como inicio con el nombre "Inicio".
     */
    fun calculateRouteThrough(start: Pair<Double, Double>?, stops: List<Triple<Double, Double, String>>): Boolean {
        val aidl = api ?: run {
            listener.onStatus("No estoy conectado a OsmAnd todavía (abrí OsmAnd una vez).")
            return false
        }
        // An empty stop list returns false without sending any status message.
        if (stops.isEmpty()) return false
        return try {
            val from = start?.let { ALatLon(it.first, it.second) }
            // Example: with stops A, B, C the destination is C, named with C's own name, and A and
            // B become intermediates with their names in order. A single stop gives empty
            // intermediate lists.
            val to = stops.last().let { ALatLon(it.first, it.second) }
            val intermediates = stops.dropLast(1).map { ALatLon(it.first, it.second) }
            val names = stops.dropLast(1).map { it.third }
            val ok = aidl.calculateRoute(
                CalculateRouteParams(
                    from,
                    if (from != null) "Inicio" else null,
                    to,
                    stops.last().third,
                    intermediates,
                    names
                )
            )
            listener.onStatus(
                if (ok) "Ruta con ${stops.size} parada(s) enviada a OsmAnd."
                else "OsmAnd rechazó la ruta."
            )
            ok
        } catch (e: Exception) {
            Log.e(TAG, "calculateRoute() falló", e)
            listener.onStatus("Error al armar la ruta: ${e.message}")
            false
        }
    }

    fun disconnect() {
        val aidl = api
        // An unsubscribe is only sent when a subscription id was obtained while connected.
        if (aidl != null && navCallbackId > 0) {
            try {
                val unreg = ANavigationUpdateParams().apply {
                    setSubscribeToUpdates(false); setCallbackId(navCallbackId)
                }
                // Unsubscribing reuses the same registration call, now with subscribing turned off
                // and the stored callback id.
                aidl.registerForNavigationUpdates(unreg, callback)
            } catch (_: Exception) {}
        }
        // unbindService throws when nothing is bound. Catching it lets disconnect be called even
        // when connect never succeeded.
        try { ctx.unbindService(connection) } catch (_: Exception) {}
        // Clearing api makes isConnected false and makes the request methods refuse until the next
        // connection.
        api = null
        navCallbackId = -1L
    }

    /**
     * This only shows whether the interface is set. It does not show whether the navigation
     * subscription succeeded.
     */
    val isConnected: Boolean get() = api != null
}
