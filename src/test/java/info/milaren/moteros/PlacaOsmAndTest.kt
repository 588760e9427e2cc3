/*
 * Tests MainActivity's Bluetooth LE link to the handlebar board and its hand-off of routes to
 * OsmAnd. Each test opens the screen through abrir, which grants location and, by default,
 * Bluetooth permissions, delivers a fix at INICIO and binds NavService. The bound service is kept
 * in nav and the controller in control for later teardown. Devices come from Dispositivos, and
 * what the board received is read back after unSegundo advances the one-second pulse. The last
 * test checks NavPayload's byte layout on its own.
 */
package info.milaren.moteros

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import info.milaren.moteros.nav.BleLink
import info.milaren.moteros.nav.Fmt
import info.milaren.moteros.nav.NavPayload
import info.milaren.moteros.nav.NavService
import info.milaren.moteros.nav.TurnType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/** Pantalla principal: la placa del manubrio (BLE, por NavService y BleLink) y la navegación con OsmAnd. */
@RunWith(Corredor::class)
class PlacaOsmAndTest {
    @Before fun preparar() { Entorno.preparar() }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var nav: NavService
    private lateinit var control: ActivityController<MainActivity>

    /** MainActivity con ubicación (y, con [bt], los permisos de Bluetooth), un fix en [INICIO] y NavService atado. */
    private fun abrir(bt: Boolean = true): MainActivity {
        // With bt = false the Bluetooth permissions stay ungranted, so the toggle triggers a
        // permission request.
        if (bt) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        return Pantalla.abrir(INICIO).let { (c, n) -> control = c; nav = n; c.get() }
    }

    /**
     * Reads the tint of the status dot. The !! fails if no tint has been set.
     */
    private fun MainActivity.punto() = findViewById<View>(R.id.dotPlaca).backgroundTintList!!.defaultColor
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    private fun MainActivity.prenderPlaca() {
        // Waits for the link label to read connected, so a board must already be present.
        clic(R.id.tglBle)
        Entorno.esperar { texto(R.id.txtBleLink) == "Placa conectada" }
    }

    /** Contesta el pedido de permisos (Bluetooth) como el diálogo del sistema. */
    private fun MainActivity.responderPermisos(si: Boolean) {
        // Takes the permission request the activity launched for result and checks it asks exactly
        // for BLUETOOTH_SCAN and BLUETOOTH_CONNECT. It grants them in the shadow only for yes,
        // then returns one grant or deny code per name, as the system dialog would.
        val pedido = shadowOf(this).nextStartedActivityForResult
        val nombres = pedido.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(setOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), nombres.toSet())
        if (si) shadowOf(app).grantPermissions(*nombres)
        shadowOf(this).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nombres)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(nombres.size) {
                if (si) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    }

    @Test
    fun laPlacaSePrendeTrasElPermisoDeBluetoothYAlApagarlaSeDesconecta() {
        val placa = Dispositivos.placa()
        val a = abrir(bt = false)
        val tgl = a.findViewById<CompoundButton>(R.id.tglBle)
        // Sin permiso: el interruptor vuelve atrás.
        a.clic(R.id.tglBle)
        a.responderPermisos(false)
        // A denied request puts the toggle back off and opens no GATT connection.
        assertFalse(tgl.isChecked)
        assertEquals("Sin permiso de Bluetooth", a.texto(R.id.txtBleLink))
        assertTrue(placa.gatts().isEmpty())

        // Con permiso: busca, encuentra la placa por su servicio, conecta y le escribe el estado cada segundo.
        a.clic(R.id.tglBle)
        a.responderPermisos(true)
        Entorno.esperar { a.texto(R.id.txtBleLink) == "Placa conectada" }
        assertEquals(color(R.color.link_ok), a.punto())
        val g = placa.conectada()!!
        assertNotNull(g.getService(BleLink.SVC_UUID).getCharacteristic(BleLink.NAV_STATE_UUID))
        // Once connected, the link asks for high connection priority.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(g).connectionPriority)
        // The board is written only on the pulse, so nothing arrives until the clock moves.
        unSegundo()
        Entorno.esperar { placa.recibido() != null }
        // No route has started yet, so the navigating flag is clear.
        assertEquals(0, placa.recibido()!!.flags and NavPayload.FLAG_NAVIGATING)

        a.clic(R.id.tglBle)
        // Switching off must close the GATT, set the label and turn the dot to link_off.
        Entorno.esperar { shadowOf(g).isClosed }
        assertEquals("Placa apagada", a.texto(R.id.txtBleLink))
        assertEquals(color(R.color.link_off), a.punto())
    }

    @Test
    fun cadaEstadoDeLaPlacaSeMuestraConSuColor() {
        Dispositivos.placa()
        // With the adapter off, the toggle reports Bluetooth off instead of searching.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        val a = abrir()
        a.clic(R.id.tglBle)
        Entorno.esperar { a.texto(R.id.txtBleLink) == "Bluetooth apagado" }
        assertTrue(a.texto(R.id.txtStatus).startsWith("Prendé el Bluetooth"))
        assertEquals(color(R.color.link_off), a.punto())

        for ((estado, texto, c) in listOf(
            Triple(BleLink.Estado.BUSCANDO, "Buscando la placa…", R.color.link_wait),
            Triple(BleLink.Estado.CONECTADA, "Placa conectada", R.color.link_ok),
            Triple(BleLink.Estado.NO_ENCONTRADA, "Placa no encontrada", R.color.link_lost),
            Triple(BleLink.Estado.DESCONECTADA, "Placa desconectada", R.color.link_lost),
            Triple(BleLink.Estado.SIN_PERMISO, "Sin permiso de Bluetooth", R.color.link_off),
            Triple(BleLink.Estado.SIN_BLE, "Sin Bluetooth LE", R.color.link_off))) {
            // onBleStatus is called directly for each state. The label and dot colour follow the
            // state, and the detail text goes to the status line.
            a.onBleStatus(estado, "detalle $estado")
            assertEquals(texto, a.texto(R.id.txtBleLink))
            assertEquals(color(c), a.punto())
            assertEquals("detalle $estado", a.texto(R.id.txtStatus))
        }
    }

    @Test
    fun conLaNavegacionEnMarchaLaPlacaRecibeManiobraDistanciaYFlagsCadaSegundo() {
        val placa = Dispositivos.placa()
        val a = abrir()
        a.prenderPlaca()
        a.elegir("Basílica de Luján")
        a.clic(R.id.btnIniciar)
        Entorno.esperar { nav.isNavigating }

        // The fix is a quarter of the way from INICIO to LUJAN, at 54 km/h. The panel and the
        // payload must both show 54.
        Pantalla.fix((INICIO.first * 3 + LUJAN.first) / 4 to (INICIO.second * 3 + LUJAN.second) / 4, 54f)
        unSegundo()
        Entorno.esperar { a.texto(R.id.txtSpeed) == "54 km/h" }
        val p = placa.recibido()!!
        assertEquals(54, p.speedKmh)
        assertEquals(NavPayload.FLAG_NAVIGATING, p.flags)
        // Panel and board must agree: the arrow is TurnType.flecha of the sent maneuver, and the
        // distance is Fmt.distancia of distToM.
        assertEquals(a.texto(R.id.txtArrow), TurnType.flecha(p.maneuver))
        assertEquals(a.texto(R.id.txtMeters), Fmt.distancia(p.distToM))

        // Un segundo y un fix después, la placa tiene la distancia nueva.
        Pantalla.fix((INICIO.first + LUJAN.first) / 2 to (INICIO.second + LUJAN.second) / 2, 60f)
        // The straight line from INICIO to LUJAN is about 64 km. Moving a further quarter, about
        // 16 km, must cut distToM by more than 10 km.
        unSegundo()
        Entorno.esperar { placa.recibido()!!.speedKmh == 60 }
        assertTrue(placa.recibido()!!.distToM < p.distToM - 10_000)

        // Al parar, la placa queda en blanco.
        a.clic(R.id.btnStop)
        // After stopping, a later payload has no flags and zero distance.
        Entorno.esperar { !nav.isNavigating && placa.recibido()!!.let { it.flags == 0 && it.distToM == 0 } }
    }

    @Test
    fun laPlacaQueSeCortaMuestraQueLaEsperaYSeReconectaSolaAlVolver() {
        val placa = Dispositivos.placa()
        val a = abrir()
        a.prenderPlaca()
        val primera = placa.conectada()!!

        // placa.cortar drops the link. The screen closes the old GATT and shows the wait colour
        // instead of giving up.
        placa.cortar()
        Entorno.esperar { a.texto(R.id.txtStatus) == "Esperando que la placa vuelva..." }
        assertEquals("Buscando la placa…", a.texto(R.id.txtBleLink))
        assertEquals(color(R.color.link_wait), a.punto())
        assertTrue(shadowOf(primera).isClosed)

        // Vuelve: la conexión que quedó esperando por su dirección se completa y sigue recibiendo.
        placa.presente = true
        // When the board is present again, a new GATT object is connected, not the closed one.
        Entorno.esperar { a.texto(R.id.txtBleLink) == "Placa conectada" }
        val segunda = placa.conectada()!!
        assertTrue(segunda !== primera)
        unSegundo()
        // A write after the next pulse shows the new connection carries the state.
        Entorno.esperar { shadowOf(segunda).latestWrittenBytes != null }
    }

    @Test
    fun siLaPlacaGuardadaNoRespondeLaBuscaYSeConectaALaQueSeAnuncia() {
        // La dirección guardada es de una placa que ya no contesta; la que se anuncia tiene otra.
        app.getSharedPreferences("ble_placa", Context.MODE_PRIVATE).edit().putString("mac", "24:0A:C4:00:00:01").commit()
        // The stored address differs from the advertised board's, so the direct reconnect to it
        // cannot succeed.
        Dispositivos.placa()
        val a = abrir()
        a.clic(R.id.tglBle)
        Entorno.esperar { a.texto(R.id.txtStatus) == "Reconectando a la placa guardada..." }
        // Pasados los 8 s de la conexión directa, escanea.
        Entorno.esperar { unSegundo(); a.texto(R.id.txtBleLink) == "Placa conectada" }
        // After the scan the stored address is replaced by the board that actually answered.
        assertEquals(Dispositivos.MAC_PLACA, app.getSharedPreferences("ble_placa", Context.MODE_PRIVATE).getString("mac", null))
    }

    @Test
    fun unEquipoQueSeLlamaComoLaPlacaPeroNoLoEsSeDescartaYLaBusquedaTermina() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // Un parlante con el nombre de la placa, sin su servicio en el anuncio ni en su GATT.
        val otro = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(otro).setName("Victoria parlante")
        shadowOf(otro).setGattConnectionInterceptor { g ->
            shadowOf(g).addDiscoverableService(BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY))
            Handler(Looper.getMainLooper()).post { g.connect() }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(otro, ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06)), -60, SystemClock.elapsedRealtimeNanos()))
        val a = abrir()
        a.clic(R.id.tglBle)
        // The screen connects to the look-alike, finds the board's service missing, closes it and
        // stores no address.
        Entorno.esperar { shadowOf(otro).bluetoothGatts.singleOrNull()?.let { shadowOf(it).isClosed } == true }
        assertNull(app.getSharedPreferences("ble_placa", Context.MODE_PRIVATE).getString("mac", null))
        assertEquals("Buscando la placa por Bluetooth...", a.texto(R.id.txtStatus))

        // La nueva búsqueda no lo vuelve a tomar: a los 12 s avisa y deja de escanear.
        Entorno.esperar { unSegundo(); a.texto(R.id.txtStatus).startsWith("No apareció la placa") }
        // Each try advances one second until the search gives up, which sets the link label to not
        // found.
        assertEquals("Placa no encontrada", a.texto(R.id.txtBleLink))
        // Still exactly one GATT on the look-alike, so the new scan did not connect to it again,
        // and no scan is left running.
        assertEquals(1, shadowOf(otro).bluetoothGatts.size)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun navegarConOsmAndLlevaElDestinoYSusManiobrasAlPanelYALaPlaca() {
        // Registers both the board and OsmAnd, so the route can reach the panel and the board.
        val (placa, osmand) = Dispositivos.registrar()
        val a = abrir()
        a.prenderPlaca()
        a.elegir("Obelisco")
        a.clic(R.id.btnNavigate)
        Entorno.esperar { nav.isNavigating }
        assertTrue(osmand.destino.destName.startsWith("Obelisco"))
        assertEquals(-34.6037, osmand.destino.destLat, 1e-4)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navPanel).visibility)

        // La maniobra llega por un hilo del binder.
        Thread { osmand.emitir(TurnType.TR, 350, false) }.apply { start(); join() }
        // The maneuver was emitted from another thread that has already ended. It must still reach
        // the views, which shows the hand-over to the main thread.
        Entorno.esperar { a.texto(R.id.txtMeters) == "350 m" }
        assertEquals("→", a.texto(R.id.txtArrow))
        assertEquals("girar a la derecha", a.texto(R.id.txtStreet))
        unSegundo()
        Entorno.esperar { placa.recibido()?.maneuver == TurnType.TR }
        assertEquals(350, placa.recibido()!!.distToM)
        assertEquals(NavPayload.FLAG_NAVIGATING, placa.recibido()!!.flags and NavPayload.FLAG_NAVIGATING)

        // Al cerrar la pantalla se desuscribe: OsmAnd ya no tiene a quién avisarle.
        control.pause().stop().destroy()
        // emitir returns false once the destroyed activity has left no listener.
        assertFalse(osmand.emitir(TurnType.TL, 100, true))
    }

    @Test
    fun conParadasOsmAndArmaLaRutaPorTodas() {
        val osmand = Dispositivos.osmand()
        val a = abrir()
        a.elegir("Basílica de Luján")
        a.clic(R.id.btnAddStop)
        a.elegir("Obelisco")
        a.clic(R.id.btnNavigate)
        Entorno.esperar { nav.isNavigating }
        val r = osmand.ruta
        // With a stop added, OsmAnd gets a route with start, intermediate and end points, and no
        // single destination. The start is named "Inicio" at the current fix.
        assertNull(osmand.destino)
        assertEquals("Inicio", r.startPointName)
        assertEquals(INICIO.first, r.startPoint.latitude, 1e-6)
        // Names are compared before their first comma, since the rest of the result name may vary.
        assertEquals(listOf("Basílica de Luján"), r.intermediateNames.map { it.substringBefore(",") })
        assertEquals(LUJAN.second, r.intermediatePoints[0].longitude, 1e-4)
        assertEquals("Obelisco", r.endPointName.substringBefore(","))
    }

    @Test
    fun laBusquedaSumaLosLugaresDeOsmAndSinRepetir() {
        Dispositivos.osmand()
        val a = abrir()
        a.elegir("Obelisco")
        a.clic(R.id.btnNavigate)
        Entorno.esperar { nav.isNavigating }

        a.buscar("Puerto Madero")   // solo OsmAnd lo conoce
        // A place that only OsmAnd returns is still listed, and the status asks for a destination.
        assertEquals(listOf("Puerto Madero  ·  Barrio"), a.filas())
        assertEquals("Elegí un destino.", a.texto(R.id.txtStatus))
        a.buscar("Obelisco")        // los tres lo conocen, en las mismas coordenadas
        // Results at the same coordinates collapse to a single row.
        assertEquals(1, a.filas().size)
    }

    @Test
    fun sinOsmAndInstaladoLoAvisaYNoNavega() {
        val a = abrir()
        a.elegir("Obelisco")
        a.clic(R.id.btnNavigate)
        // Without OsmAnd the status names the packages searched for, and neither navigation nor
        // the panel starts.
        assertEquals("No encontré OsmAnd instalado (net.osmand / .plus / .dev).", a.texto(R.id.txtStatus))
        assertFalse(nav.isNavigating)
        assertEquals(View.GONE, a.findViewById<View>(R.id.navPanel).visibility)
    }

    @Test
    fun elEstadoDeUnaManiobraSeCodificaEn24BytesLittleEndian() {
        // The inputs mix a negative bearing, a total distance above Int.MAX_VALUE (hence a Long)
        // and a street with multibyte letters. The expected list fixes the first twelve bytes.
        val b = NavPayload(flags = NavPayload.FLAG_NAVIGATING or NavPayload.FLAG_NIGHT, maneuver = TurnType.TSHR,
            distToM = 70_000, speedKmh = 300, limitKmh = 80, bearing = -90, progress = 130, etaMin = 75,
            distTotalM = 3_000_000_000, street = "Ñandú Sur").toBytes()
        assertEquals(NavPayload.SIZE, b.size)
        fun u(i: Int) = b[i].toInt() and 0xFF
        assertEquals(listOf(1, 9, 7, 0, 0xFF, 0xFF, 255, 80, 191, 100, 75, 0), (0..11).map { u(it) })
        // Bytes 12 to 15 are read back little-endian: byte 12 is the lowest, and each next one is
        // shifted 8 more bits.
        assertEquals(3_000_000_000L, (12..15).sumOf { u(it).toLong() shl (8 * (it - 12)) })
        // La calle: los primeros 8 bytes UTF-8 ("Ñ" y "ú" ocupan 2), con ceros de relleno si sobra.
        assertArrayEquals("Ñandú Sur".toByteArray().copyOf(8), b.copyOfRange(16, 24))
        // A one-letter street fills byte 16 and leaves the other seven zero.
        assertArrayEquals(byteArrayOf(0x41, 0, 0, 0, 0, 0, 0, 0), NavPayload(street = "A").toBytes().copyOfRange(16, 24))
    }

    companion object {
        /**
         * INICIO is the start fix used by abrir and the route's start point. LUJAN lies about 64
         * km west and is used for the points traced in the navigation test.
         */
        val INICIO = -34.58 to -58.42
        val LUJAN = -34.5637 to -59.1207
    }
}
