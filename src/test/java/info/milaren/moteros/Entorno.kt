package info.milaren.moteros

import android.os.Looper
import android.view.View
import android.widget.TextView
import info.milaren.moteros.social.SocialApi
import org.robolectric.RuntimeEnvironment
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

    /**
     * Crea una cuenta nueva por la app misma (SocialApi), acepta los términos, le pone [usuario] de nombre y deja su
     * token puesto en la app. Devuelve su id.
     */
    fun nuevaCuenta(usuario: String = "rider" + java.util.UUID.randomUUID().toString().take(8)): Int {
        val ctx = RuntimeEnvironment.getApplication()
        var id = -1
        SocialApi.register(ctx, "$usuario@test.ar", "clave-segura") { r ->
            check(r.ok) { "register: ${r.error}" }
            SocialApi.aceptarTerminos(ctx, 1) {
                SocialApi.guardarPerfil(ctx, usuario, null, null, null, null, null) {
                    SocialApi.me(ctx) { m -> id = m.body!!.getJSONObject("usuario").getInt("id") }
                }
            }
        }
        esperar { id > 0 }
        return id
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

    /** Espera la respuesta de la carga del muro de [c]; mientras corre, otra recarga no pide nada. */
    fun esperarMuro(c: ComunidadActivity) {
        val estado = c.findViewById<TextView>(R.id.txtEstadoFeed)
        esperar { estado.visibility == View.GONE || estado.text != "Cargando el muro…" }
    }

    /**
     * Al final de cada prueba ([Corredor]): espera los hilos que la app lanzó (pedidos al servidor, descargas) y corre lo
     * que dejaron para el hilo principal. Una respuesta tardía caería si no en el arranque de la prueba siguiente.
     */
    fun asentar() {
        esperar { Thread.getAllStackTraces().none { (t, pila) -> t !== Thread.currentThread() && pila.any { it.className.startsWith("info.milaren.moteros.") } } }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
