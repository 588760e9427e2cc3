package info.milaren.moteros

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.Servidor

/**
 * Lo que las pruebas y el arranque comparten: el servidor sustituto (stubs/server) corre una vez por JVM, fuera del
 * sandbox de Robolectric (ver [Corredor]), y las seis direcciones base de la app apuntan a él.
 */
object Entorno {
    val base: String by lazy { "http://127.0.0.1:${Servidor.iniciar()}" }

    /** Apunta la app al servidor sustituto; va antes de tocar cualquier clase de la app. */
    fun preparar(): String {
        val b = base
        for ((k, v) in listOf("social" to "/social", "rutas" to "/rutas", "nominatim" to "/nominatim/search",
                "clima" to "/clima", "tiles" to "/mapas", "packs" to "/packs"))
            System.setProperty("moteros.$k", b + v)
        return b
    }

    /** Corre el hilo principal hasta que [listo] da true (las respuestas del servidor llegan por otros hilos). */
    fun esperar(maxMs: Long = 10_000, listo: () -> Boolean) {
        repeat((maxMs / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (listo()) return
            Thread.sleep(20)
        }
        throw AssertionError("no pasó a tiempo")
    }
}
