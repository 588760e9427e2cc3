package info.milaren.moteros

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import info.milaren.moteros.nav.BleLink
import info.milaren.moteros.nav.NavPayload
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubosmand.OsmAndServicioFalso
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Los dispositivos y programas de afuera, para el arranque y las pruebas: la placa del manubrio (las sombras
 * Bluetooth de Robolectric hacen de placa) y OsmAnd (el servicio sustituto de stubs/osmand, instalado en el
 * PackageManager de Robolectric). Se registran de nuevo en cada prueba (Robolectric los borra entre pruebas).
 */
object Dispositivos {
    const val MAC_PLACA = "24:0A:C4:5D:10:7E"

    /** Bluetooth prendido, la placa anunciándose y OsmAnd instalado. */
    fun registrar(): Pair<Placa, OsmAndServicioFalso> = placa() to osmand()

    /** Prende el Bluetooth y pone la placa a anunciar [BleLink.SVC_UUID], con su GATT. */
    fun placa(): Placa {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        return Placa(adapter)
    }

    /** OsmAnd instalado bajo uno de los paquetes que OsmAndNav busca, atendiendo su acción de bind. */
    fun osmand(): OsmAndServicioFalso {
        val app = RuntimeEnvironment.getApplication()
        val comp = ComponentName(OsmAndServicioFalso.PAQUETE, OsmAndServicioFalso::class.java.name)
        shadowOf(app.packageManager).addServiceIfNotPresent(comp)
        shadowOf(app.packageManager).addIntentFilterForService(comp, IntentFilter(OsmAndServicioFalso.ACCION))
        val servicio = Robolectric.buildService(OsmAndServicioFalso::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(OsmAndServicioFalso.ACCION).setPackage(OsmAndServicioFalso.PAQUETE), comp, servicio.onBind(null))
        return servicio
    }

    /** La placa: acepta cada conexión GATT mientras está [presente] y guarda lo que la app le escribe. */
    class Placa(adapter: BluetoothAdapter) {
        val device: BluetoothDevice = adapter.getRemoteDevice(MAC_PLACA)
        private val navState = BluetoothGattCharacteristic(BleLink.NAV_STATE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        private val servicio = BluetoothGattService(BleLink.SVC_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(BleLink.AVISO_UUID, BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ))
            addCharacteristic(navState)
            addCharacteristic(BluetoothGattCharacteristic(BleLink.INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ))
        }
        private val main = Handler(Looper.getMainLooper())

        /** Prendida y al alcance. Al volver, atiende la conexión que la app dejó esperando. */
        var presente = true
            set(v) { field = v; if (v) gatts().lastOrNull()?.let { g -> if (!shadowOf(g).isClosed) main.post { g.connect() } } }

        init {
            shadowOf(device).setName("Placa manubrio")
            // La conexión llega después, como en un teléfono (en el hilo principal).
            shadowOf(device).setGattConnectionInterceptor { g ->
                shadowOf(g).addDiscoverableService(servicio)
                if (presente) main.post { g.connect() }
            }
            // Publicidad BLE: flags y la lista completa de servicios de 128 bits (little-endian).
            val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(BleLink.SVC_UUID.leastSignificantBits).putLong(BleLink.SVC_UUID.mostSignificantBits).array()
            val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
            shadowOf(adapter.bluetoothLeScanner).addScanResult(
                ScanResult(device, ScanRecord.parseFromBytes(adv), -55, SystemClock.elapsedRealtimeNanos()))
        }

        fun gatts(): List<BluetoothGatt> = shadowOf(device).bluetoothGatts

        /** La conexión viva (conectada y sin cerrar), si hay. */
        fun conectada(): BluetoothGatt? = gatts().lastOrNull { shadowOf(it).isConnected && !shadowOf(it).isClosed }

        /** Se apaga o queda fuera de alcance: se corta el enlace. */
        fun cortar() {
            presente = false
            conectada()?.let { shadowOf(it).notifyDisconnection(MAC_PLACA) }
        }

        /** Lo último que la app escribió en la característica nav-state, leído como lo lee el firmware. */
        fun recibido(): NavPayload? {
            val v = navState.value ?: return null
            val b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN)
            fun u8(i: Int) = v[i].toInt() and 0xFF
            return NavPayload(flags = u8(1), maneuver = u8(2), distToM = b.getShort(4).toInt() and 0xFFFF,
                speedKmh = u8(6), limitKmh = u8(7), bearing = u8(8) * 360 / 255, progress = u8(9),
                etaMin = b.getShort(10).toInt() and 0xFFFF, distTotalM = b.getInt(12).toLong() and 0xFFFFFFFFL,
                street = String(v, 16, 8, Charsets.UTF_8).trimEnd('\u0000'))
        }
    }
}
