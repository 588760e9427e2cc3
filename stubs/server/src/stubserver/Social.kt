// Stand-in server (not part of the app): the social API under /social — accounts, sessions and the shared state
// that the other social areas (Social*.kt) use.
package stubserver

import org.json.JSONObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class Usuario(val id: Int, var email: String, var password: String) {
    var username: String? = null
    var estilo: String? = null
    var bio: String? = null
    var fotoUrl: String? = null
    var motoMarca: String? = null
    var motoModelo: String? = null
    var terminosAceptados = 0
}

object Social {
    const val VERSION_TERMINOS = 1
    const val TEXTO_TERMINOS = "Normas de la comunidad (versión 1).\n\n" +
        "1. Respeto: nada de acoso, agresiones ni discriminación.\n" +
        "2. Nada de contenido ilegal, sexual ni violento.\n" +
        "3. Nada de spam ni engaños.\n" +
        "4. Podés reportar lo que no cumpla estas normas y bloquear a quien quieras.\n" +
        "5. Quien no las cumpla puede perder su cuenta."
    /** Un token vale 30 días; después la app recibe token_vencido. */
    const val VIDA_TOKEN_MS = 30L * 24 * 3600 * 1000
    val usuarios = LinkedHashMap<Int, Usuario>()
    val tokens = HashMap<String, Int>()
    /** Token -> momento (ms) en que vence. */
    val vencimientos = HashMap<String, Long>()
    private var proximoId = 1
    fun nuevoId(): Int = proximoId++
    /** Cada área registra acá cómo borrar los datos de una cuenta borrada. */
    val alBorrarCuenta = ArrayList<(Int) -> Unit>()

    /** El usuario del Bearer, o una Falla con el código que la app reconoce. */
    fun yo(p: Pedido): Usuario {
        val t = token(p) ?: throw Falla(401, "falta_token")
        val id = tokens[t] ?: throw Falla(401, "token_invalido")
        if ((vencimientos[t] ?: 0L) <= System.currentTimeMillis()) {
            tokens.remove(t); vencimientos.remove(t); throw Falla(401, "token_vencido")
        }
        return usuarios[id] ?: throw Falla(401, "token_invalido")
    }

    private fun token(p: Pedido): String? =
        p.header("Authorization")?.trim()?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    /** La moto para mostrar ("Yamaha MT-07"): la marca y el modelo del perfil (la moto activa del garage). */
    fun moto(u: Usuario): String? = listOfNotNull(u.motoMarca, u.motoModelo).joinToString(" ").trim().ifBlank { null }

    /** El autor tal como lo leen PostAutor / Comentario / AutorHistoria. */
    fun autorJson(u: Usuario) = obj("usuario_id" to u.id, "username" to u.username, "moto" to moto(u), "foto_url" to u.fotoUrl)

    /** Fecha y hora local sin zona, como la lee la app ("2025-03-08T15:00:00"). */
    fun fecha(ms: Long = System.currentTimeMillis()): String = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms),
        java.time.ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    fun perfilJson(u: Usuario) = obj("username" to u.username, "moto_marca" to u.motoMarca, "moto_modelo" to u.motoModelo,
        "estilo" to u.estilo, "foto_url" to u.fotoUrl, "bio" to u.bio)

    fun registrar(r: Rutas) {
        r.post("/api/auth/register") { p ->
            val email = p.cuerpo.optString("email").trim().lowercase()
            val pass = p.cuerpo.optString("password")
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw Falla(400, "email_invalido")
            if (pass.length < 8) throw Falla(400, "password_corta")
            if (usuarios.values.any { it.email == email }) throw Falla(409, "email_ya_registrado")
            val u = Usuario(nuevoId(), email, pass)
            usuarios[u.id] = u
            ok(obj("ok" to true, "token" to sesion(u), "usuario" to obj("id" to u.id, "email" to u.email)), 201)
        }
        r.post("/api/auth/login") { p ->
            val email = p.cuerpo.optString("email").trim().lowercase()
            val u = usuarios.values.firstOrNull { it.email == email && it.password == p.cuerpo.optString("password") }
                ?: throw Falla(401, "credenciales_invalidas")
            ok(obj("ok" to true, "token" to sesion(u), "usuario" to obj("id" to u.id, "email" to u.email)))
        }
        r.post("/api/auth/logout") { p ->
            yo(p); token(p)?.let { tokens.remove(it); vencimientos.remove(it) }; ok()
        }
        r.get("/api/me") { p ->
            val u = yo(p)
            ok(obj("usuario" to obj("id" to u.id, "email" to u.email, "username" to u.username, "moto" to moto(u),
                "estilo" to u.estilo, "bio" to u.bio, "foto" to u.fotoUrl,
                "terminos_pendientes" to (u.terminosAceptados < VERSION_TERMINOS)), "perfil" to perfilJson(u)))
        }
        r.get("/api/terminos") { ok(obj("texto" to TEXTO_TERMINOS, "version" to VERSION_TERMINOS)) }
        r.post("/api/me/aceptar-terminos") { p ->
            val u = yo(p)
            val v = p.cuerpo.optInt("version", VERSION_TERMINOS)
            if (v > u.terminosAceptados) u.terminosAceptados = minOf(v, VERSION_TERMINOS)
            ok(obj("ok" to true, "version" to u.terminosAceptados, "terminos_pendientes" to (u.terminosAceptados < VERSION_TERMINOS)))
        }
        r.delete("/api/me") { p ->
            val u = yo(p)
            if (!p.cuerpo.optBoolean("confirmar", false)) throw Falla(400, "confirmacion_requerida")
            alBorrarCuenta.forEach { it(u.id) }
            usuarios.remove(u.id)
            tokens.entries.filter { it.value == u.id }.forEach { tokens.remove(it.key); vencimientos.remove(it.key) }
            ok()
        }
    }

    private fun sesion(u: Usuario): String = UUID.randomUUID().toString().replace("-", "").also {
        tokens[it] = u.id; vencimientos[it] = System.currentTimeMillis() + VIDA_TOKEN_MS
    }
}
