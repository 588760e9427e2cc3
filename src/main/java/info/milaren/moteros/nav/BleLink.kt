package info.milaren.moteros.nav

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Enlace BLE con la placa de navegación. Los UUIDs deben coincidir con
 * los del firmware de la placa.
 */
class BleLink(private val ctx: Context) {

    /**
     * Receives every status change, always on the main thread.
     */
    interface Listener {
        fun onBleStatus(estado: Estado, mensaje: String)
    }

    /** Estados que la Activity traduce a la UI. Todo es best-effort:
     *  cualquier error deja la navegación corriendo en el celular. */
    enum class Estado {
        BUSCANDO, CONECTADA, NO_ENCONTRADA, BT_APAGADO, SIN_PERMISO, SIN_BLE, DESCONECTADA
    }

    var listener: Listener? = null

    private val main = Handler(Looper.getMainLooper())
    private val btManager: BluetoothManager? by lazy {
        ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }

    private var wantConnection = false
    private var ready = false
    private var gatt: BluetoothGatt? = null
    private var navChar: BluetoothGattCharacteristic? = null

    private var scanning = false
    private var directAttempt = false
    private var hadConnection = false
    private val scanStartTimes = ArrayDeque<Long>()
    // Dispositivos que se conectaron sin la característica de la placa: el escaneo ya no los toma.
    private val descartados = HashSet<String>()

    companion object {
        private const val TAG = "BleLink"
        // MAC de la placa guardada: con ella se conecta por dirección, sin escanear.
        private const val PREFS = "ble_placa"
        private const val KEY_MAC = "mac"
        private const val DIRECT_TIMEOUT_MS = 8000L
        // Sin MAC guardada se cae a escaneo, acotado en el tiempo.
        private const val SCAN_TIMEOUT_MS = 12000L
        // Android limita los escaneos a 5 cada 30 s.
        private const val SCAN_WINDOW_MS = 30_000L
        private const val MAX_SCANS_IN_WINDOW = 5
        // Servicio de la placa.
        val SVC_UUID: UUID      = UUID.fromString("6d617a7a-0001-4a9e-b075-564943544f52")
        val AVISO_UUID: UUID    = UUID.fromString("6d617a7a-0002-4a9e-b075-564943544f52")
        val NAV_STATE_UUID: UUID = UUID.fromString("6d617a7a-0003-4a9e-b075-564943544f52")
        val INFO_UUID: UUID     = UUID.fromString("6d617a7a-0005-4a9e-b075-564943544f52")
    }

    private val prefs: SharedPreferences by lazy {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    private fun savedMac(): String? = prefs.getString(KEY_MAC, null)
    private fun saveMac(mac: String?) { if (mac != null) prefs.edit().putString(KEY_MAC, mac).apply() }

    private val scanner get() = btManager?.adapter?.bluetoothLeScanner

    /**
     * Below API 31 no runtime Bluetooth permission is checked here.
     */
    private fun tienePermisos(): Boolean = if (Build.VERSION.SDK_INT >= 31) {
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    } else true

    /**
     * GATT and scan callbacks arrive off the main thread; posting keeps listener calls on the main
     * looper.
     */
    private fun aviso(estado: Estado, msg: String) {
        Log.d(TAG, "$estado: $msg")
        main.post { listener?.onBleStatus(estado, msg) }
    }

    /** Arranca la conexión. Devuelve false si no hay nada que hacer. */
    fun start(): Boolean {
        val adapter = btManager?.adapter
        if (adapter == null) {
            aviso(Estado.SIN_BLE, "Este teléfono no tiene Bluetooth LE. La navegación sigue en el celular.")
            return false
        }
        if (!tienePermisos()) {
            aviso(Estado.SIN_PERMISO, "Falta el permiso de Bluetooth. La navegación sigue en el celular.")
            return false
        }
        if (!adapter.isEnabled) {
            aviso(Estado.BT_APAGADO, "Prendé el Bluetooth para usar la placa. La navegación sigue en el celular.")
            return false
        }
        // Set before connecting: startScan and the reconnect paths bail out when it is false.
        wantConnection = true
        // Camino rápido: MAC ya conocida -> conexión por dirección, SIN scan.
        val cached = savedMac()
        if (cached != null) {
            connectDirect(cached, autoConnect = false)
            return true
        }
        return startScan()
    }

    /** Conexión por dirección, SIN escaneo;
     *  autoConnect difiere la conexión al hardware. */
    private fun connectDirect(mac: String, autoConnect: Boolean): Boolean {
        val adapter = btManager?.adapter ?: return false
        val device = try {
            adapter.getRemoteDevice(mac)
        } catch (e: Exception) {
            // MAC guardada inválida: descartar y escanear.
            Log.w(TAG, "MAC guardada inválida ($mac): ${e.message}")
            // Removes the unparseable MAC so later starts don't try it again.
            prefs.edit().remove(KEY_MAC).apply()
            return startScan()
        }
        // Releases any previous connection, so at most one BluetoothGatt is held.
        closeGatt()
        directAttempt = true
        aviso(Estado.BUSCANDO, if (autoConnect) "Esperando que la placa vuelva..." else "Reconectando a la placa guardada...")
        gatt = device.connectGatt(ctx, autoConnect, gattCb)
        // With autoConnect the wait has no deadline, so only the direct attempt gets the timeout.
        if (!autoConnect) {
            main.removeCallbacks(directTimeout)
            main.postDelayed(directTimeout, DIRECT_TIMEOUT_MS)
        }
        return true
    }

    // La MAC guardada no respondió a tiempo: caer a escaneo para redescubrirla.
    private val directTimeout = Runnable {
        // Does nothing if stop() ran or the link is already ready.
        if (!ready && wantConnection) {
            Log.i(TAG, "Conexión directa por MAC no respondió a tiempo; caigo a escaneo.")
            // Closes the pending connection, else the scan ignores every result while gatt is set.
            closeGatt()
            startScan()
        }
    }

    private val scanRetry = Runnable { startScan() }

    private fun startScan(): Boolean {
        if (!wantConnection) return false
        val s = scanner ?: run {
            aviso(Estado.SIN_BLE, "No pude usar el Bluetooth. La navegación sigue en el celular.")
            return false
        }
        // Cota por throttle de la plataforma: purgar marcas > 30 s y, si ya
        // hay 5 scans en los últimos 30 s, esperar a que la más vieja caiga
        // de la ventana antes de reintentar.
        val now = System.currentTimeMillis()
        // Drops start times older than the window. A mark exactly 30 000 ms old is kept, because
        // the test is strict.
        while (scanStartTimes.isNotEmpty() && now - scanStartTimes.first() > SCAN_WINDOW_MS)
            scanStartTimes.removeFirst()
        if (scanStartTimes.size >= MAX_SCANS_IN_WINDOW) {
            // Waits until the oldest start leaves the 30 s window, plus 500 ms margin. Example:
            // the oldest scan began 20 000 ms ago, so wait = 30 000 - 20 000 + 500 = 10 500 ms.
            val wait = SCAN_WINDOW_MS - (now - scanStartTimes.first()) + 500
            Log.i(TAG, "Límite de escaneos de Android; espero ${wait}ms antes de reintentar.")
            aviso(Estado.BUSCANDO, "Reintentando la búsqueda de la placa en unos segundos...")
            main.removeCallbacks(scanRetry)
            main.postDelayed(scanRetry, wait)
            return true
        }
        // SIN ScanFilter: el filtrado se hace en userspace (esLaPlaca).
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            s.startScan(null, settings, scanCb)
        } catch (e: Exception) {
            aviso(Estado.SIN_BLE, "No pude escanear por Bluetooth. La navegación sigue en el celular.")
            return false
        }
        // Only recorded after startScan succeeds, so a failed start doesn't count toward the limit
        // of 5.
        scanStartTimes.addLast(now)
        scanning = true
        aviso(Estado.BUSCANDO, "Buscando la placa por Bluetooth...")
        main.removeCallbacks(scanTimeout)
        main.postDelayed(scanTimeout, SCAN_TIMEOUT_MS)
        return true
    }

    /**
     * Cancels every pending timeout and retry, so no fallback scan or reconnect fires after
     * stopping.
     */
    fun stop() {
        wantConnection = false
        directAttempt = false
        main.removeCallbacks(scanTimeout)
        main.removeCallbacks(directTimeout)
        main.removeCallbacks(scanRetry)
        stopScan()
        closeGatt()
        ready = false
    }

    private fun stopScan() {
        if (scanning) {
            // Exceptions are swallowed; the flag is cleared either way.
            try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
            scanning = false
        }
    }

    private fun closeGatt() {
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        navChar = null
    }

    // El escaneo no encontró la placa a tiempo.
    private val scanTimeout = Runnable {
        stopScan()
        // Reports only if nothing connected or started connecting; an attempt already under way is
        // left alone.
        if (!ready && gatt == null) {
            aviso(Estado.NO_ENCONTRADA,
                "No apareció la placa (revisá que esté prendida, y el Bluetooth y la Ubicación del teléfono activados). Seguís navegando en el celular.")
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Once a connection is in progress, further scan results are ignored, including ones
            // still arriving around stopScan.
            if (gatt != null) return
            val nombre = result.scanRecord?.deviceName ?: result.device?.name ?: "(sin nombre)"
            val uuids = result.scanRecord?.serviceUuids
                ?.joinToString { it.uuid.toString() } ?: "(sin servicios en adv)"
            Log.i(TAG, "scan: '$nombre' [${result.device?.address}] servicios=$uuids")
            if (esLaPlaca(result)) {
                main.removeCallbacks(scanTimeout)
                stopScan()
                // Guardar la MAC para la próxima: los siguientes arranques se
                // conectan por dirección, sin escanear (ver start()).
                saveMac(result.device?.address)
                directAttempt = false
                aviso(Estado.BUSCANDO, "Placa encontrada ('$nombre'), conectando...")
                // directAttempt is false here, so a failure of this connection takes the reconnect
                // path, not the scan fallback.
                gatt = result.device.connectGatt(ctx, false, gattCb)
            }
        }
        override fun onScanFailed(errorCode: Int) {
            // The failed start still counts toward the window limit.
            scanning = false
            aviso(Estado.NO_ENCONTRADA, "No pude escanear (error $errorCode). Seguís navegando en el celular.")
        }
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                main.removeCallbacks(directTimeout)
                directAttempt = false
                // Service discovery only starts from onMtuChanged, so the link never becomes ready
                // unless the MTU callback arrives.
                g.requestMtu(64)
            } else {
                ready = false
                navChar = null
                // Read before it is cleared, so the branch below knows whether this was a
                // direct-by-MAC attempt.
                val directo = directAttempt
                directAttempt = false
                main.removeCallbacks(directTimeout)
                closeGatt()
                if (!wantConnection) return
                // A direct attempt that fails before this instance ever reached a working
                // connection means the saved MAC may be stale, so it rediscovers by scanning
                // instead of waiting.
                if (directo && !hadConnection) {
                    // MAC guardada de una placa que no responde: redescubrir.
                    Log.i(TAG, "Conexión directa falló (status=$status); caigo a escaneo.")
                    startScan()
                    return
                }
                // hadConnection is never reset by stop(), so after one good connection every later
                // drop waits with autoConnect on the saved MAC.
                if (hadConnection && savedMac() != null) {
                    // La placa se cortó: esperar con autoConnect a que vuelva.
                    aviso(Estado.DESCONECTADA, "Se cortó la placa; reconectando sola cuando vuelva...")
                    // Non-null per the check just above.
                    connectDirect(savedMac()!!, autoConnect = true)
                } else {
                    aviso(Estado.DESCONECTADA, "Se cortó el Bluetooth con la placa.")
                    startScan()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.removeCallbacks(directTimeout)   // la conexión respondió
            navChar = g.getService(SVC_UUID)?.getCharacteristic(NAV_STATE_UUID)
            // Ready only when the board's service exposes the nav-state characteristic; any other
            // device stays not ready.
            ready = navChar != null
            if (ready) {
                hadConnection = true
                // Saved again after discovery confirms the characteristic, which also covers
                // connections made by MAC.
                saveMac(g.device?.address)
                try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
                aviso(Estado.CONECTADA, "Placa conectada. Mando la navegación al manubrio.")
            } else {
                aviso(Estado.NO_ENCONTRADA, "El dispositivo no es la placa de navegación.")
                // Not the board: forget its MAC (saved when the scan matched it), drop it and scan again.
                g.device?.address?.let { descartados.add(it) }
                prefs.edit().remove(KEY_MAC).apply()
                closeGatt()
                startScan()
            }
        }

        @Deprecated("compat <API33")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "onCharacteristicWrite status=$status")
        }
    }

    // Reconoce la placa por el UUID de servicio anunciado o, si no, por el nombre.
    private fun esLaPlaca(result: ScanResult): Boolean {
        val rec = result.scanRecord
        if (result.device?.address in descartados) return false
        // The advertised service UUID is checked first. The name match is only a fallback, and an
        // empty name never matches.
        if (rec?.serviceUuids?.any { it.uuid == SVC_UUID } == true) return true
        val nombre = rec?.deviceName ?: result.device?.name.orEmpty()
        return nombre.contains("Victoria", ignoreCase = true)   // fallback por nombre
    }

    /** Envía un NavPayload con WRITE WITHOUT RESPONSE, si la placa está lista. */
    fun writeNavState(payload: NavPayload) {
        val g = gatt ?: return
        val c = navChar ?: return
        // Drops the payload silently unless discovery found the characteristic and marked the link
        // ready.
        if (!ready) return
        val bytes = payload.toBytes()
        try {
            // From API 33 the write takes the bytes and returns a status code. Older APIs set the
            // value on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                val rc = g.writeCharacteristic(
                    c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                if (rc != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "writeCharacteristic rc=$rc")
            } else {
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                c.value = bytes
                if (!g.writeCharacteristic(c)) Log.w(TAG, "writeCharacteristic devolvió false")
            }
        } catch (e: Exception) {
            Log.w(TAG, "writeNavState falló: ${e.message}")
        }
    }
}
