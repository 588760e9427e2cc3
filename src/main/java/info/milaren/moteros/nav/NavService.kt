package info.milaren.moteros.nav

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.app.NotificationCompat
import info.milaren.moteros.MainActivity
import info.milaren.moteros.R
import java.util.Locale

/**
 * Servicio de navegación de S3NDA. Es dueño de:
 *  - el GPS (alimenta a la app y al motor),
 *  - el BleLink (le empuja el estado de navegación a la placa),
 *  - el TTS del celular,
 *  - el motor de navegación (siguiente maniobra / off-route / recálculo).
 *
 * Foreground service para que Android no me mate el proceso mientras estoy
 * navegando o con la placa viva. Es sticky: el Activity me bindea y me usa.
 *
 * flags: b0 nav activa · b1 recalculando · b2 llegada o lejos de la ruta ·
 *        b3 modo noche.
 */
class NavService : Service() {

    // ── Binder (el Activity me usa así) ──────────────────────────────────────
    inner class LocalBinder : Binder() { val service: NavService get() = this@NavService }
    private val binder = LocalBinder()
    override fun onBind(intent: Intent?): IBinder = binder

    // ── Callbacks hacia la Activity ──────────────────────────────────────────
    interface Listener {
        fun onFix(loc: Location)
        fun onNavState(state: NavPayload, nextStreet: String)
        fun onBleStatus(estado: BleLink.Estado, mensaje: String)
        /** El motor se dio cuenta de que te fuiste de ruta y pide recálculo. */
        fun onRecalcularRuta()
        /** Terminó (o paré) la navegación: km reales y el recorrido. */
        fun onNavEnded(kmReal: Double, trace: List<DoubleArray>)   // trace = lon,lat encadenados
    }
    /**
     * The volatile fields are written on the engine thread and read from the main thread.
     */
    @Volatile private var listener: Listener? = null

    // ── Hilo del motor (todo acá, nada toca la UI directo) ───────────────────
    private lateinit var engineThread: HandlerThread
    private lateinit var engine: Handler          // GPS + pump van por acá
    private val mainHandler = Handler(Looper.getMainLooper())  // callbacks de vuelta a la UI

    // ── GPS ──────────────────────────────────────────────────────────────────
    private var gpsOn = false
    @Volatile var lastFix: Location? = null        // la app consulta el último fix acá
        private set
    private val gpsListener = LocationListener { loc -> onFix(loc) }

    // ── BLE ──────────────────────────────────────────────────────────────────
    private var ble: BleLink? = null
    private var placaOn = false                    // el usuario pidió la placa
    private var night = false                      // paleta invertida → b3

    // ── Motor de navegación (estado) ─────────────────────────────────────────
    @Volatile private var navigating = false
    private var sendaManeuvers: List<SendaClient.Maneuver> = emptyList()
    private var nextManeuverIdx = 0
    private var routeTotalKm = 0.0
    private var routeTotalMin = 0
    private var kmRealM = 0.0
    private var lastOdoFix: Location? = null
    private val rodadaTrace = ArrayList<DoubleArray>()
    private var spokenManeuverIdx = -1             // última maniobra ya anunciada
    private val state = NavPayload()

    // ── Simulador ────────────────────────────────────────────────────────────
    @Volatile private var simulando = false
    private var simPath: List<Pair<Double, Double>> = emptyList()
    private var simDistM = 0.0
    private var simVelMs = 15.0 // 54 km/h; simularRuta lo cambia según la velocidad pedida

    // ── TTS ──────────────────────────────────────────────────────────────────
    private var tts: TextToSpeech? = null
    private var ttsReady = false

    // ── Notificación / foreground ────────────────────────────────────────────
    @Volatile private var started = false

    override fun onCreate() {
        super.onCreate()
        engineThread = HandlerThread("nav-engine").apply { start() }
        engine = Handler(engineThread.looper)
        // TTS acá mismo: lo inicializo una sola vez para toda la vida del servicio.
        tts = TextToSpeech(this) { st ->
            if (st == TextToSpeech.SUCCESS) {
                // An exception from setting the locale is ignored, and ttsReady is still set.
                try { tts?.language = Locale("es", "AR") } catch (_: Exception) {}
                ttsReady = true
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sticky: ancla el foreground desde el arranque.
        ensureForeground()
        // START_STICKY asks the system to recreate the service after killing it, and
        // onStartCommand then re-enters foreground.
        return START_STICKY
    }

    private fun ensureForeground() {
        if (started) return
        crearCanal()
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIF_ID, notificacion(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else
                startForeground(NOTIF_ID, notificacion())
            // started flips only after startForeground succeeds. A failed attempt is retried on
            // the next onStartCommand, and GPS is not started from here.
            started = true
            // El GPS arranca en el hilo del motor.
            engine.post { arrancarGps() }
        } catch (e: Exception) {
            // Si no puedo entrar en foreground, lo registro y sigo sin crashear.
            Log.w(TAG, "No pude entrar en foreground: ${e.message}")
        }
    }

    // ── API que usa la Activity ──────────────────────────────────────────────

    fun setListener(l: Listener?) {
        listener = l
        // Conectó una cara → anclo el GPS.
        // Desconectó → suelto el GPS si no hay navegación ni placa.
        engine.post {
            if (l != null) arrancarGps()
            else if (!navigating && !placaOn) pararGps()   // no le quito el GPS a la nav
        }
    }

    /**
     * Flujo principal. La Activity ya calculó la ruta con SendaClient y me pasa
     * los puntos + las maniobras.
     */
    fun startRoute(
        points: List<Pair<Double, Double>>,
        maneuvers: List<SendaClient.Maneuver>,
        minutos: Int, km: Double, nightMode: Boolean
    ) {
        engine.post {
            arrancarGps()   // lo arranco si el service arrancó sin cara
            sendaManeuvers = maneuvers
            prepararRuta(points, maneuvers)
            nextManeuverIdx = if (maneuvers.size > 1) 1 else 0   // salteo la maniobra de salida
            spokenManeuverIdx = -1
            routeTotalMin = minutos
            routeTotalKm = km
            night = nightMode
            // Un recálculo llega con la navegación en curso: el viaje sigue con sus km y su traza.
            if (!navigating) { kmRealM = 0.0; lastOdoFix = null; rodadaTrace.clear() }
            navigating = true
            state.flags = (if (night) F_NIGHT else 0) or F_NAV_ACTIVE
            // Anuncio la primera maniobra al arrancar
            maneuvers.getOrNull(nextManeuverIdx)?.let { hablar(it.voz); spokenManeuverIdx = nextManeuverIdx }
            // Si ya tenía fix, calculo el estado de entrada sin re-anunciar
            lastFix?.let { recomputar(it, hablarSiCorresponde = false) }
            arrancarPump()
            actualizarNotif()
        }
    }

    /**
     * Arranca la navegación guiada por OsmAnd: no hay ruta local; la maniobra y la
     * distancia llegan por setExternalManeuver y el pump se las empuja a la placa.
     * Acá solo prendo los flags + el pump.
     */
    fun startOsmAnd(nightMode: Boolean) {
        engine.post {
            arrancarGps()   // ver nota en startRoute
            // With no maneuvers recomputar returns at once, so GPS fixes do not overwrite what
            // setExternalManeuver sets.
            sendaManeuvers = emptyList()   // modo externo: no recalculo yo, OsmAnd decide
            night = nightMode
            // Como en startRoute: un viaje nuevo arranca con el odómetro y la traza en cero.
            if (!navigating) { kmRealM = 0.0; lastOdoFix = null; rodadaTrace.clear() }
            navigating = true
            state.flags = F_NAV_ACTIVE or (if (night) F_NIGHT else 0)
            arrancarPump()
            actualizarNotif()
        }
    }

    /**
     * SIMULADOR. Igual que startRoute pero en vez del GPS real me muevo yo por los
     * puntos de la ruta a una velocidad fija: cada tick meto un fix simulado por el
     * MISMO onFix que usa el GPS real, así el motor, el panel y el pump corren
     * iguales a cuando vas manejando.
     */
    fun simularRuta(points: List<Pair<Double, Double>>, maneuvers: List<SendaClient.Maneuver>,
                    minutos: Int, km: Double, nightMode: Boolean, velKmh: Int) {
        engine.post {
            pararGps() // no quiero el GPS real pisándome los fixes simulados
            sendaManeuvers = maneuvers
            prepararRuta(points, maneuvers)
            nextManeuverIdx = if (maneuvers.size > 1) 1 else 0
            spokenManeuverIdx = -1
            routeTotalMin = minutos; routeTotalKm = km
            night = nightMode
            kmRealM = 0.0; lastOdoFix = null
            rodadaTrace.clear()
            navigating = true
            state.flags = (if (night) F_NIGHT else 0) or F_NAV_ACTIVE
            maneuvers.getOrNull(nextManeuverIdx)?.let { hablar(it.voz); spokenManeuverIdx = nextManeuverIdx }
            simPath = points
            simDistM = 0.0
            // Clamped to 10..160 km/h, about 2.8 to 44.4 m/s.
            simVelMs = velKmh.coerceIn(10, 160) / 3.6
            simulando = true
            arrancarPump()
            actualizarNotif()
            // The first tick is queued behind this block, so it runs after all route state is set.
            // A tick still queued from an earlier simulation is dropped, so only one chain runs.
            engine.removeCallbacks(simStep)
            engine.post(simStep)
        }
    }

    /** Tick del simulador: cada ~1 s avanza simVelMs metros sobre la polilínea y
     *  me lo mando como un fix (el mismo camino que el GPS real). Al pasarme del
     *  final aviso y dejo de simular. */
    private val simStep: Runnable = object : Runnable {
        override fun run() {
            if (!simulando) return
            val pt = puntoSimulado(simPath, simDistM)
            if (pt == null) {
                hablar("Simulación terminada.")
                simulando = false
                arrancarGps()   // simularRuta lo había parado: vuelve el GPS real
                return   // no programo más ticks
            }
            onFix(pt)
            // One tick lasts PUMP_MS (1 s), so the path advances simVelMs metres per tick, e.g. 15
            // m at 54 km/h.
            simDistM += simVelMs * 1.0
            engine.postDelayed(this, PUMP_MS)
        }
    }

    /** Punto de la polilínea a `distM` metros del inicio, con velocidad/rumbo del
     *  segmento — el fix simulado. null si ya recorrí toda la ruta. */
    private fun puntoSimulado(path: List<Pair<Double, Double>>, distM: Double): Location? {
        // A path of fewer than two points yields no fix, so simStep ends on its first tick.
        // Zero-length segments are skipped so frac never divides by zero. Past the total length
        // the loop falls through to null.
        if (path.size < 2) return null
        var rest = distM
        val out = FloatArray(1)
        for (i in 0 until path.size - 1) {
            val a = path[i]; val b = path[i + 1]
            Location.distanceBetween(a.first, a.second, b.first, b.second, out)
            val segLen = out[0].toDouble()
            if (segLen <= 0.0) continue
            if (rest <= segLen) {
                val frac = rest / segLen
                // Position is interpolated linearly in lat/lon, while the split point comes from
                // the geodesic segLen.
                val lat = a.first + (b.first - a.first) * frac
                val lon = a.second + (b.second - a.second) * frac
                val loc = Location("sim")
                loc.latitude = lat; loc.longitude = lon
                loc.speed = simVelMs.toFloat()        // m/s, como el GPS real
                loc.bearing = rumbo(a.first, a.second, b.first, b.second)
                loc.accuracy = 5f
                loc.time = System.currentTimeMillis()
                loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                return loc
            }
            rest -= segLen
        }
        return null
    }

    /** Rumbo (grados, 0=N) de a → b. */
    private fun rumbo(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val dLon = Math.toRadians(lon2 - lon1)
        val y = Math.sin(dLon) * Math.cos(Math.toRadians(lat2))
        val x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) -
                Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(dLon)
        // atan2 gives −180..180; adding 360 and taking the remainder maps it to 0..360.
        return (((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0)).toFloat()
    }

    /** Maniobra + distancia que manda OsmAnd. No toco nada más: el pump, a 1 Hz,
     *  lee estos campos y se los empuja a la placa. */
    fun setExternalManeuver(turnType: Int, distanceTo: Int) {
        engine.post {
            if (!navigating) return@post   // no pisar si la nav se cerró entre medio
            state.maneuver = turnType
            state.distToM = distanceTo
            // F_ALERT follows the current maneuver, as recomputar does for a local route.
            state.flags = if (turnType == TurnType.OFFR) state.flags or F_ALERT else state.flags and F_ALERT.inv()
        }
    }

    fun stopRoute() {
        engine.post {
            navigating = false
            if (simulando) arrancarGps()   // el simulador lo había parado; salirForegroundSiOcioso lo suelta sin cara
            simulando = false
            sendaManeuvers = emptyList()
            spokenManeuverIdx = -1
            state.flags = 0; state.maneuver = 0; state.distToM = 0
            state.progress = 0; state.etaMin = 0; state.distTotalM = 0; state.street = ""
            // limpio la pantalla de la placa antes de soltar
            ble?.writeNavState(state)
            val km = kmRealM / 1000.0
            // The copy is taken on the engine thread, so the list handed to the main thread is not
            // changed when a later route clears rodadaTrace.
            val trace = ArrayList(rodadaTrace)
            mainHandler.post { listener?.onNavEnded(km, trace) }
            detenerPumpSiCorresponde()
            actualizarNotif()
            salirForegroundSiOcioso()
        }
    }

    val isNavigating: Boolean get() = navigating

    fun setPlaca(on: Boolean) {
        engine.post {
            placaOn = on
            if (on) {
                arrancarGps()  // garantizo GPS aunque el service arrancó sin cara
                if (ble == null) {
                    ble = BleLink(applicationContext).also { link ->
                        link.listener = object : BleLink.Listener {
                            override fun onBleStatus(estado: BleLink.Estado, mensaje: String) {
                                mainHandler.post { listener?.onBleStatus(estado, mensaje) }
                            }
                        }
                    }
                }
                // The pump starts only if BleLink.start returned true.
                if (ble?.start() == true) arrancarPump()
            } else {
                ble?.stop()
                detenerPumpSiCorresponde()
                salirForegroundSiOcioso()
            }
        }
    }

    fun setNight(on: Boolean) {
        engine.post {
            night = on
            // En modo externo recomputar no reescribe los flags: el bit de noche se cambia acá.
            if (navigating) state.flags = if (on) state.flags or F_NIGHT else state.flags and F_NIGHT.inv()
        }
    }

    // ── GPS ──────────────────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    private fun arrancarGps() {
        if (gpsOn) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // gpsOn is set before the requests; a request that throws (e.g. no permission yet) clears
        // it, so the next call tries again. Without a LocationManager the flag stays false.
        gpsOn = true
        // Seed con la última posición conocida: la del GPS si no tengo ninguna, y
        // la de la red si es más reciente que la que tengo.
        try {
            val gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (gps != null && lastFix == null) lastFix = gps
            val red = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (red != null) {
                val prev = lastFix
                // The network location replaces the seed only when its timestamp is newer.
                if (prev == null || red.time > prev.time) lastFix = red
            }
        } catch (_: Exception) {}
        // Updates a 1 Hz por el hilo del motor, de cada proveedor habilitado.
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                // Both providers feed the same listener on the engine looper, so onFix runs on the
                // engine thread and may receive GPS and network fixes interleaved.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, PUMP_MS, 0f, gpsListener, engineThread.looper)
        } catch (_: Exception) { gpsOn = false }
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, PUMP_MS, 0f, gpsListener, engineThread.looper)
        } catch (_: Exception) { gpsOn = false }
    }

    private fun pararGps() {
        gpsOn = false
        try { (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(gpsListener) }
        catch (_: Exception) {}
    }

    private fun onFix(loc: Location) {
        lastFix = loc
        // Converts m/s to km/h, truncated: 15 m/s gives 54.
        if (loc.hasSpeed()) state.speedKmh = (loc.speed * 3.6f).toInt()
        if (loc.hasBearing()) state.bearing = loc.bearing.toInt()

        if (navigating) {
            acumularOdometro(loc)
            recomputar(loc, hablarSiCorresponde = true)
        }
        // Le cuento a la Activity
        mainHandler.post { listener?.onFix(loc) }
    }

    // ── Odómetro real del viaje ──────────────────────────────────────────────
    private fun acumularOdometro(loc: Location) {
        val prev = lastOdoFix
        if (prev != null) {
            val d = prev.distanceTo(loc)
            val acc = !loc.hasAccuracy() || loc.accuracy <= 50f
            // Steps under 1.5 m and over 250 m are dropped, as are fixes reporting accuracy worse
            // than 50 m; fixes without accuracy are accepted.
            if (d in 1.5f..250f && acc) {
                kmRealM += d
                // Stored as lon,lat, the order onNavEnded expects.
                rodadaTrace.add(doubleArrayOf(loc.longitude, loc.latitude))
            }
        }
        // This also moves to a rejected fix, so the next step is measured from it.
        lastOdoFix = loc
    }

    // ── Motor: progreso sobre la polilínea + maniobra + recálculo ─────────────
    private val RECALC_COOLDOWN_MS = 5_000L     // no pido recálculo más de 1 vez cada 5 s
    private var ultimoRecalcMs = 0L

    // Polilínea de la ruta como (lat,lon) + arreglo de distancia acumulada al
    // inicio de cada punto. `manAlong[i]` = distancia-a-lo-largo donde cae la
    // maniobra i sobre esa polilínea. `lastProgM` = última posición sobre la
    // ruta (monótona). `offScore` = puntaje de off-route (0..8).
    private var routePts: List<Pair<Double, Double>> = emptyList()
    private var cumDist = DoubleArray(0)
    private var routeLenM = 0.0
    private var manAlong = DoubleArray(0)
    private var lastProgM = 0.0
    private var lastAlongRaw = 0.0          // a-lo-largo del fix previo
    private var offScore = 0
    private var recalcPedido = false

    private fun prepararRuta(points: List<Pair<Double, Double>>, maneuvers: List<SendaClient.Maneuver>) {
        routePts = points
        cumDist = DoubleArray(points.size)
        val tmp = FloatArray(1)
        for (i in 1 until points.size) {
            Location.distanceBetween(points[i-1].first, points[i-1].second,
                                     points[i].first, points[i].second, tmp)
            // cumDist[0] stays 0 and cumDist[i] is the length from the first point to point i, so
            // routeLenM is the last entry.
            cumDist[i] = cumDist[i-1] + tmp[0]
        }
        routeLenM = if (points.isNotEmpty()) cumDist[points.size-1] else 0.0
        // ubico cada maniobra sobre la polilínea por su punto más cercano
        manAlong = DoubleArray(maneuvers.size)
        for (m in maneuvers.indices) {
            var best = Double.MAX_VALUE; var bestI = 0
            for (i in points.indices) {
                Location.distanceBetween(maneuvers[m].lat, maneuvers[m].lon,
                                         points[i].first, points[i].second, tmp)
                if (tmp[0] < best) { best = tmp[0].toDouble(); bestI = i }
            }
            // Each maneuver is pinned to the cumulative distance of its nearest vertex, not to a
            // projection onto a segment. With no points every entry is 0.
            manAlong[m] = if (points.isNotEmpty()) cumDist[bestI] else 0.0
        }
        // Resetting these per route keeps the score, the stalled baseline and the monotonic
        // progress of a previous route from carrying over.
        lastProgM = 0.0; lastAlongRaw = 0.0; offScore = 0; recalcPedido = false
        ultimoRecalcMs = 0L
    }

    /** Proyecta (lat,lon) a la polilínea. Devuelve (a-lo-largo en m, distancia
     *  perpendicular en m, rumbo del segmento en grados). dist = "qué tan lejos
     *  de la ruta me fui". */
    private fun proyectar(loc: Location): Triple<Double, Double, Float> {
        // With fewer than two points there is no segment, so this returns the last progress and
        // zero offset.
        if (routePts.size < 2) return Triple(lastProgM, 0.0, 0f)
        var best = Double.MAX_VALUE; var bestAlong = 0.0; var bestSeg = 0
        val n = routePts.size - 1
        for (i in 0 until n) {
            val ax = routePts[i].second; val ay = routePts[i].first
            val bx = routePts[i+1].second; val by = routePts[i+1].first
            val px = loc.longitude; val py = loc.latitude
            // proyección sobre el segmento en un plano local (metros)
            val mLat = 111320.0
            val mLon = 111320.0 * Math.cos(Math.toRadians(ay))
            val abx = (bx - ax) * mLon; val aby = (by - ay) * mLat
            val apx = (px - ax) * mLon; val apy = (py - ay) * mLat
            val ab2 = abx*abx + aby*aby
            val t = if (ab2 <= 0.0) 0.0 else ((apx*abx + apy*aby) / ab2).coerceIn(0.0, 1.0)
            val d = Math.hypot(apx - abx * t, apy - aby * t)
            // Interpolating cumDist with t puts the along-route position in the same metres as
            // manAlong and routeLenM.
            if (d < best) { best = d; bestAlong = cumDist[i] + t*(cumDist[i+1]-cumDist[i]); bestSeg = i }
        }
        val segHeading = rumbo(routePts[bestSeg].first, routePts[bestSeg].second,
                               routePts[bestSeg+1].first, routePts[bestSeg+1].second)
        return Triple(bestAlong, best, segHeading)
    }

    /**
     * Calcula cuál es la siguiente maniobra A LO LARGO de la ruta, proyecta la
     * posición, pide recálculo si me fui de ruta y anuncia la maniobra cuando
     * entro en su ventana.
     *
     * Umbral de off-route ADAPTATIVO por velocidad:
     *   margen = 28 m + 2.2 s · velocidad.
     */
    private fun recomputar(loc: Location, hablarSiCorresponde: Boolean) {
        if (sendaManeuvers.isEmpty() || routePts.size < 2) return
        val (along, dist, segHeading) = proyectar(loc)
        // progreso monótono (no me dejo saltar hacia atrás por ruido GPS)
        val progM = maxOf(along, lastProgM)
        lastProgM = progM

        // La siguiente = primera maniobra cuyo punto sobre la ruta todavía no pasé
        // (con 10 m de margen); nunca retrocede.
        var nextIdx = nextManeuverIdx.coerceIn(0, sendaManeuvers.size - 1)
        var idx = nextIdx
        // Example: with manAlong [0, 400, 900] and progM 395, index 1 counts as passed (400 − 10 =
        // 390 ≤ 395) and the next one becomes 2. The loop starts from the stored index and stops
        // at the last maneuver, so nextIdx is always a valid index.
        while (idx < sendaManeuvers.size - 1 && progM >= (manAlong.getOrElse(idx) { 0.0 } - 10.0)) idx++
        nextIdx = idx
        nextManeuverIdx = nextIdx
        val manPtAlong = manAlong.getOrElse(nextIdx) { 0.0 }
        // dist_to_m = distancia A LO LARGO de la ruta
        val distM = kotlin.math.max(0.0, manPtAlong - progM)
        val next = sendaManeuvers[nextIdx]
        state.maneuver = next.turnType
        state.distToM = distM.toInt()
        // nombre de la calle donde te toca la siguiente maniobra
        state.street = next.street
        // progreso de la ruta
        val frac = if (routeLenM > 0) (progM / routeLenM).coerceIn(0.0, 1.0) else 1.0
        state.progress = (frac * 100).toInt().coerceIn(0, 100)
        // ETA: el tiempo hasta el destino sale de cuánto de la ruta me FALTA
        // (fracción sobre el largo de la polilínea).
        state.etaMin = (routeTotalMin * (1.0 - frac)).toInt()
        state.distTotalM = (routeLenM - progM).coerceAtLeast(0.0).toLong()

        // flags: nav activa + noche; b2 si es la maniobra OFFR o me alejé más de 45 m de la ruta
        var f = F_NAV_ACTIVE or (if (night) F_NIGHT else 0)
        // This 45 m check is fixed and independent of margen.
        if (next.turnType == TurnType.OFFR || dist > 45.0) f = f or F_ALERT
        state.flags = f

        // ── detección de OFF-ROUTE ──────────────────────────────────────────
        val speedMs = if (loc.hasSpeed()) loc.speed else 0f
        // At 20 m/s (72 km/h) margen is 28 + 44 = 72 m. Standing still or without speed it is 28
        // m.
        val margen = 28.0 + 2.2 * speedMs      // adaptativo por velocidad
        // si voy andando pero avancé sobre la ruta menos del 35 % de lo esperado,
        // es evidencia de que no sigo la senda
        val avanceEsperado = speedMs * (PUMP_MS / 1000.0)
        // Measured against the raw projection of the previous fix, not the monotonic progM, so
        // moving backwards along the route gives a negative advance and counts as stalled.
        val avance = along - lastAlongRaw
        lastAlongRaw = along
        val estancado = speedMs > 2.2f && avance < avanceEsperado * 0.35
        // diferencia entre el rumbo del GPS y el del segmento
        val difRumbo = if (loc.hasBearing() && speedMs > 2.2f)
            Math.abs(difAng(loc.bearing, segHeading)) else 0f

        // The score grows by 2 when the fix is beyond 2.5 × margen (180 m at 20 m/s). It grows by
        // 1 only when the fix is beyond margen and the heading differs by more than 50° or
        // progress stalled. Any other fix takes 1 off, down to 0.
        val lejos = when {
            dist > margen * 2.5   -> 2                       // muy lejos: cuenta doble
            dist > margen && (difRumbo > 50f || estancado) -> 1  // lejos con evidencia → +1
            else ->                  0                       // cerca: no suma
        }
        offScore = if (lejos > 0) (offScore + lejos) else (offScore - 1)
        offScore = offScore.coerceIn(0, 8)
        // de vuelta cerca de la ruta: limpio el puntaje y el pedido de recálculo
        if (dist < margen * 0.6) { offScore = 0; recalcPedido = false }

        val now = System.currentTimeMillis()
        // At 1 Hz a score of 4 takes two very-far fixes or four far-with-evidence fixes. The 5 s
        // cooldown then limits repeats of onRecalcularRuta while the score stays high.
        if (offScore >= 4 && now - ultimoRecalcMs > RECALC_COOLDOWN_MS) {
            recalcPedido = true
            ultimoRecalcMs = now
            mainHandler.post { listener?.onRecalcularRuta() }
        }
        // recalcPedido stays true across fixes until the fix comes back within 0.6 × margen or
        // prepararRuta runs. Until then the recalculating bit, the zero distance and the blank
        // street persist, and TTS stays quiet.
        if (recalcPedido) {
            state.flags = state.flags or F_RECALC
            state.distToM = 0
            state.street = ""
        }
        // ─────────────────────────────────────────────────────────────────────

        // TTS: anuncio cuando entro en la ventana de la maniobra (no mientras recalculo)
        if (hablarSiCorresponde && !recalcPedido && nextIdx != spokenManeuverIdx
            && distM <= SPEAK_DIST_M) {
            hablar(next.voz)
            spokenManeuverIdx = nextIdx
        }
    }

    private fun difAng(a: Float, b: Float): Float {
        // The result lies in −180..180. For example, heading 350 against segment 10 gives 340,
        // which folds to −20.
        var d = (a - b) % 360f
        if (d < -180f) d += 360f
        if (d > 180f) d -= 360f
        return d
    }

    // ── Distancia haversine en metros ────────────────────────────────────────
    private fun distMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat/2)*Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon/2)*Math.sin(dLon/2)
        return 2*r*Math.asin(Math.min(1.0, Math.sqrt(a)))
    }

    // ── Pump (estado hacia la placa + refresco de la UI a 1 Hz) ───────────────
    private val pump: Runnable = object : Runnable {
        override fun run() {
            // Refresco de velocidad/heading siempre (aunque no haya nav)
            lastFix?.let {
                if (it.hasSpeed()) state.speedKmh = (it.speed * 3.6f).toInt()
                if (it.hasBearing()) state.bearing = it.bearing.toInt()
            }
            ble?.writeNavState(state)
            // Refresco de la UI también fuera de navegación, así sigue mostrando
            // velocidad/rumbo aunque no haya ruta.
            val nextStreet = sendaManeuvers.getOrNull(nextManeuverIdx + 1)?.street ?: ""
            // Una copia: el hilo principal la lee mientras el motor sigue escribiendo el estado.
            val copia = state.copy()
            mainHandler.post { listener?.onNavState(copia, nextStreet) }
            engine.postDelayed(this, PUMP_MS)
        }
    }

    private fun arrancarPump() {
        // El pump no depende de `navigating`: corre mientras haya navegación o placa.
        if (pumping) return
        pumping = true
        // removeCallbacks before post keeps a single pump chain. Each run reposts itself every
        // PUMP_MS until detenerPumpSiCorresponde removes it.
        engine.removeCallbacks(pump)
        engine.post(pump)
    }
    private var pumping = false

    private fun detenerPumpSiCorresponde() {
        // Sin navegación y sin placa, no tiene sentido seguir a 1 Hz.
        if (!navigating && !placaOn) {
            pumping = false
            engine.removeCallbacks(pump)
        }
    }

    /** Lo corro solo cuando ya no hay navegación NI placa; libero el foreground y,
     *  si no hay cara, el GPS. */
    private fun salirForegroundSiOcioso() {
        if (navigating || placaOn) return
        // STOP_FOREGROUND_REMOVE also removes the notification. started goes false so
        // actualizarNotif stops reposting it.
        if (started) { stopForeground(STOP_FOREGROUND_REMOVE); started = false }
        if (listener == null) pararGps()
    }

    // ── TTS ──────────────────────────────────────────────────────────────────
    // (el init del TTS vive en onCreate). Acá solo hablo; si todavía no terminó
    // de arrancar, lo salto en vez de crashear.
    private fun hablar(texto: String) {
        if (!ttsReady || texto.isBlank()) return
        // QUEUE_FLUSH cuts off any announcement still being spoken.
        try { tts?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "nav") } catch (_: Exception) {}
    }

    // ── Notificación ─────────────────────────────────────────────────────────
    private fun crearCanal() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL_ID) != null) return
        nm.createNotificationChannel(NotificationChannel(CANAL_ID, "Navegación",
            NotificationManager.IMPORTANCE_LOW).apply {
            description = "Mantiene la navegación viva con la pantalla apagada."
            setShowBadge(false)
        })
    }

    private fun notificacion(): Notification {
        val texto = when {
            navigating -> "Navegando" + if (placaOn) " · placa" else ""
            placaOn    -> "Placa conectada"
            else       -> "Listo"
        }
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingFlags())
        return NotificationCompat.Builder(this, CANAL_ID)
            .setSmallIcon(R.drawable.ic_community)
            .setContentTitle("S3NDA")
            .setContentText(texto)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            .build()
    }

    private fun pendingFlags() = PendingIntent.FLAG_UPDATE_CURRENT or
        /**
         * FLAG_IMMUTABLE exists from API 23; older versions get FLAG_UPDATE_CURRENT alone.
         */
        if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0

    private fun actualizarNotif() {
        if (!started) return  // no hay foreground que actualizar
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, notificacion())
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        engine.removeCallbacks(pump)
        pararGps()
        ble?.stop()
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        tts = null
        // quitSafely lets messages already due finish and drops delayed ones, such as pending pump
        // or sim ticks.
        if (::engineThread.isInitialized) engineThread.quitSafely()
    }

    companion object {
        private const val TAG = "NavService"
        private const val CANAL_ID = "s3nda_navegacion"
        private const val NOTIF_ID = 4130

        private const val PUMP_MS = 1000L          // 1 Hz → estado a la placa

        private const val SPEAK_DIST_M = 130.0     // anuncio de la maniobra dentro de 130 m
        private const val MANEUVER_REACHED_M = 25.0

        // bits de state.flags
        private const val F_NAV_ACTIVE = 1
        private const val F_RECALC = 2
        private const val F_ALERT = 4
        private const val F_NIGHT = 8
    }
}
