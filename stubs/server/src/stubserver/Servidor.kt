// Stand-in server (not part of the app): one small HTTP program on 127.0.0.1 that replaces every remote the
// app names, each under its own path prefix: /social (the social API), /rutas (routing search and routes),
// /nominatim (geocoding), /clima (forecast), /mapas and /packs (offline map and routing packs).
// State lives in memory. Run by the tests and by the start; `main` runs it alone.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class Falla(val status: Int, val codigo: String, val extra: JSONObject? = null) : RuntimeException(codigo)

class Pedido(val ex: HttpExchange, val metodo: String, val partes: List<String>, val query: Map<String, String>,
             val bytes: ByteArray, val prefijo: String) {
    /** Variables del patrón ({id} etc.). */
    val vars = HashMap<String, String>()
    val cuerpo: JSONObject by lazy {
        val t = String(bytes, Charsets.UTF_8).trim()
        if (t.startsWith("{")) JSONObject(t) else JSONObject()
    }
    fun header(n: String): String? = ex.requestHeaders.getFirst(n)
    fun v(n: String): String = vars[n] ?: ""
    fun vInt(n: String): Int = vars[n]?.toIntOrNull() ?: throw Falla(404, "no_encontrado")
    fun q(n: String): String? = query[n]
    /** URL absoluta de este servidor (para links y archivos subidos). */
    fun base(): String = "http://127.0.0.1:${Servidor.puerto}"
}

/** Una respuesta: JSON o bytes con su tipo; un cuerpo grande se escribe con `escribir` (fuera del candado), de `largo` bytes. */
class Respuesta(val status: Int, val bytes: ByteArray, val tipo: String, val headers: Map<String, String> = emptyMap(),
                val largo: Long = bytes.size.toLong(), val escribir: ((java.io.OutputStream) -> Unit)? = null)

fun ok(o: JSONObject = JSONObject().put("ok", true), status: Int = 200) =
    Respuesta(status, o.toString().toByteArray(), "application/json; charset=utf-8")
fun obj(vararg p: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in p) if (v != null) o.put(k, v)   // los opcionales ausentes se omiten (el cliente lee "null" como texto)
    return o
}
fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

typealias Manejador = (Pedido) -> Respuesta

/** Tabla de rutas: "GET /api/salidas/{id}" -> manejador. */
class Rutas {
    private class Ruta(val metodo: String, val partes: List<String>, val h: Manejador)
    private val rutas = ArrayList<Ruta>()
    fun add(metodo: String, patron: String, h: Manejador) {
        rutas.add(Ruta(metodo, patron.trim('/').split('/').filter { it.isNotEmpty() }, h))
    }
    fun get(p: String, h: Manejador) = add("GET", p, h)
    fun post(p: String, h: Manejador) = add("POST", p, h)
    fun put(p: String, h: Manejador) = add("PUT", p, h)
    fun patch(p: String, h: Manejador) = add("PATCH", p, h)
    fun delete(p: String, h: Manejador) = add("DELETE", p, h)

    fun despachar(p: Pedido): Respuesta {
        var metodoMal = false
        for (r in rutas) {
            if (r.partes.size != p.partes.size) continue
            val vars = HashMap<String, String>()
            val coincide = r.partes.indices.all { i ->
                val a = r.partes[i]
                if (a.startsWith("{")) { vars[a.trim('{', '}')] = p.partes[i]; true } else a == p.partes[i]
            }
            if (!coincide) continue
            if (r.metodo != p.metodo) { metodoMal = true; continue }
            p.vars.putAll(vars)
            return r.h(p)
        }
        throw Falla(if (metodoMal) 405 else 404, if (metodoMal) "metodo_no_permitido" else "no_encontrado")
    }
}

object Servidor {
    @Volatile var puerto = 0
    private var server: HttpServer? = null
    /** Un solo candado: el estado en memoria se toca de a un pedido. */
    val candado = Any()
    private val prefijos = LinkedHashMap<String, Rutas>()

    /** Prefijo -> rutas; cada área se registra acá. */
    fun rutas(prefijo: String): Rutas = prefijos.getOrPut(prefijo) { Rutas() }

    @Synchronized fun iniciar(port: Int = 0): Int {
        server?.let { return puerto }
        registrarTodo()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        for ((pre, r) in prefijos) s.createContext(pre) { ex -> atender(ex, pre, r) }
        s.executor = Executors.newFixedThreadPool(8)
        s.start()
        server = s
        puerto = s.address.port
        return puerto
    }

    /** Cada área registra sus rutas bajo su prefijo. */
    private fun registrarTodo() {
        val social = rutas("/social")
        for (area in listOf(Social::registrar, SocialMuro::registrar, SocialPerfil::registrar, SocialSalidas::registrar,
                SocialClubes::registrar, SocialSeguridad::registrar, SocialLugares::registrar)) area(social)
        RutasServidor.registrar(rutas("/rutas"))
        Nominatim.registrar(rutas("/nominatim"))
        Clima.registrar(rutas("/clima"))
        Packs.registrar(rutas("/mapas"))
        Packs.registrar(rutas("/packs"))
    }

    private fun atender(ex: HttpExchange, prefijo: String, r: Rutas) {
        val resp = try {
            val camino = ex.requestURI.rawPath.removePrefix(prefijo)
            val partes = camino.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val pedido = Pedido(ex, ex.requestMethod, partes, query, ex.requestBody.readBytes(), prefijo)
            synchronized(candado) { r.despachar(pedido) }
        } catch (f: Falla) {
            ok((f.extra ?: JSONObject()).put("error", f.codigo), f.status)
        } catch (t: Throwable) {
            t.printStackTrace()
            ok(JSONObject().put("error", "error_interno").put("mensaje", t.toString()), 500)
        }
        ex.responseHeaders.set("Content-Type", resp.tipo)
        resp.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(resp.status, if (resp.largo == 0L) -1 else resp.largo)
        if (resp.largo > 0) ex.responseBody.use { o -> resp.escribir?.invoke(o) ?: o.write(resp.bytes) }
        ex.close()
    }

    @JvmStatic fun main(args: Array<String>) {
        val p = iniciar(args.firstOrNull()?.toInt() ?: 8089)
        println("Servidor sustituto en http://127.0.0.1:$p")
    }
}
