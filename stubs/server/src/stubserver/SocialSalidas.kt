// Stand-in server (not part of the app): the social API's rides (salidas) — create, list, detail, join and leave,
// a ride's route and its participants' live positions —, saved routes, invitations to a ride by username, user
// search, and the invite links (/api/invites) that join a ride or a club. Replaces the social backend's rides area.
package stubserver

import org.json.JSONArray
import org.json.JSONObject

object SocialSalidas {
    class Salida(val id: Int, val creador: Int, val titulo: String, val descripcion: String?, val fechaHora: String,
                 val lat: Double?, val lon: Double?, val visibilidad: String, val fotoUrl: String?, val creadaEn: String) {
        /** usuario -> sumado_en, en orden de llegada. */
        val participantes = LinkedHashMap<Int, String>()
        var rutaParadas: JSONArray? = null
        var rutaSuperficie: String? = null
        var rutaPreferir: String? = null
    }
    class Invitacion(val id: Int, val salidaId: Int, val de: Int, val para: Int, val creadaEn: String) { var estado = "pendiente" }
    class Ruta(val id: Int, val uid: Int, val nombre: String, val paradas: JSONArray, val superficie: String, val preferir: String?, val creadaEn: String)
    /** Link de invitación: [venceMs] 0 = no vence; [usosMax] 0 = sin límite. */
    class Invite(val codigo: String, val tipo: String, val objetoId: Int?, val creador: Int, var venceMs: Long, var usosMax: Int) { var usos = 0 }

    val salidas = LinkedHashMap<Int, Salida>()
    val invitaciones = LinkedHashMap<Int, Invitacion>()
    val rutas = LinkedHashMap<Int, Ruta>()
    val invites = LinkedHashMap<String, Invite>()

    // --- ayudas que usan también SocialClubes, SocialSeguridad y SocialLugares ---
    fun ahora(): String = Social.fecha()
    fun username(uid: Int): String? = Social.usuarios[uid]?.username?.takeIf { it.isNotBlank() }
    fun motoDe(uid: Int): String? = Social.usuarios[uid]?.let(Social::moto)
    fun autor(uid: Int) = obj("usuario_id" to uid, "username" to username(uid), "moto" to motoDe(uid))
    /** Uno bloqueó al otro (nunca uno mismo). */
    fun oculto(a: Int, b: Int) = a != b && SocialMuro.bloqueados(a, b)
    fun pagina(titulo: String, texto: String) = Respuesta(200, ("<!doctype html><meta charset=\"utf-8\"><title>$titulo</title>" +
        "<h1>$titulo</h1><p>$texto</p>").toByteArray(), "text/html; charset=utf-8")

    fun participa(uid: Int, salidaId: Int): Boolean = salidas[salidaId]?.participantes?.containsKey(uid) == true
    fun compartenSalida(a: Int, b: Int) = salidas.values.any { a in it.participantes && b in it.participantes }
    private fun visible(s: Salida, uid: Int) = !oculto(uid, s.creador) && (s.visibilidad != "privada" || uid in s.participantes ||
        s.creador == uid || invitaciones.values.any { it.salidaId == s.id && it.para == uid && it.estado == "pendiente" })
    /** Salidas que [uid] puede ver, las más nuevas primero, en las claves que lee Salida.from. */
    fun visiblesPara(uid: Int): List<JSONObject> = salidas.values.filter { visible(it, uid) }.sortedByDescending { it.id }.map { json(it, uid) }

    fun json(s: Salida, uid: Int) = obj("id" to s.id, "titulo" to s.titulo, "descripcion" to s.descripcion, "fecha_hora" to s.fechaHora,
        "punto_encuentro" to s.lat?.let { obj("lat" to it, "lon" to s.lon) }, "visibilidad" to s.visibilidad, "creada_en" to s.creadaEn,
        "creador" to autor(s.creador), "participantes" to s.participantes.size, "me_sumo" to (uid in s.participantes),
        "foto_url" to s.fotoUrl, "ruta_paradas" to s.rutaParadas, "ruta_superficie" to s.rutaSuperficie, "ruta_preferir" to s.rutaPreferir,
        "lista_participantes" to arr(s.participantes.map { (id, en) -> obj("usuario_id" to id, "username" to username(id), "sumado_en" to en) }))

    private fun salida(p: Pedido, uid: Int): Salida =
        salidas[p.vInt("id")]?.takeIf { visible(it, uid) } ?: throw Falla(404, "salida_no_encontrada", obj("mensaje" to "Esa salida ya no está."))
    private fun texto(p: Pedido, k: String): String? = p.cuerpo.optString(k).trim().takeIf { it.isNotEmpty() && !p.cuerpo.isNull(k) }
    private fun paradas(p: Pedido): JSONArray =
        p.cuerpo.optJSONArray("paradas")?.takeIf { it.length() >= 2 } ?: throw Falla(400, "paradas_invalidas", obj("mensaje" to "La ruta necesita al menos dos paradas."))

    private fun inviteJson(i: Invite, p: Pedido): JSONObject {
        val url = p.base() + p.prefijo + "/unirse/" + i.codigo   // el código es el último segmento: UnirseActivity lo toma de ahí
        return obj("codigo" to i.codigo, "url" to url, "tipo" to i.tipo, "objeto_id" to i.objetoId,
            "vence_en" to i.venceMs.takeIf { it > 0 }?.let { Social.fecha(it) }, "usos" to i.usos, "usos_max" to i.usosMax.takeIf { it > 0 })
    }
    /** El invite existe, su objeto también, y todavía se puede usar; si no, invite_no_disponible (con motivo). */
    private fun inviteVigente(codigo: String): Invite {
        val i = invites[codigo.substringAfterLast('/')]?.takeIf { it.tipo == "referido" || objeto(it) != null }
            ?: throw Falla(404, "invite_no_disponible")
        if (i.venceMs in 1..System.currentTimeMillis()) throw Falla(410, "invite_no_disponible", obj("motivo" to "vencido"))
        if (i.usosMax in 1..i.usos) throw Falla(410, "invite_no_disponible", obj("motivo" to "agotado"))
        return i
    }
    private fun objeto(i: Invite): JSONObject? = when (i.tipo) {
        "salida" -> salidas[i.objetoId]?.let { obj("id" to it.id, "titulo" to it.titulo, "fecha_hora" to it.fechaHora) }
        "club" -> SocialClubes.clubes[i.objetoId]?.let { obj("id" to it.id, "nombre" to it.nombre) }
        else -> null
    }

    fun registrar(r: Rutas) {
        r.post("/api/salidas") { p ->
            val u = Social.yo(p)
            val titulo = texto(p, "titulo") ?: throw Falla(400, "titulo_requerido")
            val pe = p.cuerpo.optJSONObject("punto_encuentro")
            val lat = pe?.optDouble("lat", Double.NaN)?.takeIf { !it.isNaN() }
            val lon = pe?.optDouble("lon", Double.NaN)?.takeIf { !it.isNaN() }
            val s = Salida(Social.nuevoId(), u.id, titulo, texto(p, "descripcion"), p.cuerpo.optString("fecha_hora"),
                lat?.takeIf { lon != null }, lon?.takeIf { lat != null },
                if (p.cuerpo.optString("visibilidad") == "privada") "privada" else "publica", texto(p, "foto_url"), ahora())
            s.participantes[u.id] = s.creadaEn   // quien organiza va
            salidas[s.id] = s
            ok(obj("ok" to true, "salida" to json(s, u.id)), 201)
        }
        r.get("/api/salidas") { p -> ok(obj("salidas" to arr(visiblesPara(Social.yo(p).id)))) }
        r.get("/api/salidas/{id}") { p -> val u = Social.yo(p); ok(obj("salida" to json(salida(p, u.id), u.id))) }
        r.post("/api/salidas/{id}/sumarme") { p ->
            val u = Social.yo(p); val s = salida(p, u.id)
            if (u.id in s.participantes) throw Falla(409, "ya_participa")
            s.participantes[u.id] = ahora()
            ok(obj("ok" to true, "salida" to json(s, u.id)))
        }
        r.delete("/api/salidas/{id}/sumarme") { p ->
            val u = Social.yo(p); val s = salida(p, u.id)
            s.participantes.remove(u.id) ?: throw Falla(409, "no_sos_participante")
            ok(obj("ok" to true, "salida" to json(s, u.id)))
        }
        r.post("/api/salidas/{id}/ruta") { p ->
            val u = Social.yo(p); val s = salida(p, u.id)
            if (s.creador != u.id) throw Falla(403, "no_sos_organizador", obj("mensaje" to "Solo quien organiza la salida puede cargarle la ruta."))
            s.rutaParadas = paradas(p); s.rutaSuperficie = texto(p, "superficie"); s.rutaPreferir = texto(p, "preferir")
            ok(obj("ok" to true, "salida" to json(s, u.id)))
        }
        r.get("/api/salidas/{id}/posiciones") { p ->
            val u = Social.yo(p); val s = salida(p, u.id)
            if (u.id !in s.participantes) throw Falla(403, "no_sos_participante")
            val fresca = { uid: Int -> SocialPerfil.posiciones[uid]?.takeIf { System.currentTimeMillis() - it.ms <= SocialPerfil.VIGENCIA_POSICION_MS } }
            val mia = fresca(u.id)
            val riders = s.participantes.keys.filter { it != u.id && !oculto(u.id, it) && SocialPerfil.compartirGrupo(it) }
                .mapNotNull { id -> fresca(id)?.let { q -> SocialPerfil.riderJson(id, q, (mia ?: q).lat, (mia ?: q).lon) } }
            val pos = obj("salida_id" to s.id, "tengo_posicion" to (mia != null), "ttl_seg" to SocialPerfil.TTL_SEG, "posiciones" to arr(riders))
            ok(obj("posiciones" to pos, "salida_id" to s.id, "tengo_posicion" to (mia != null), "ttl_seg" to SocialPerfil.TTL_SEG))
        }

        // --- invitaciones a una salida, por nombre de usuario ---
        r.get("/api/usuarios/buscar") { p ->
            val u = Social.yo(p); val q = (p.q("q") ?: "").trim()
            val hallados = if (q.length < 2) emptyList() else Social.usuarios.values.filter {
                it.id != u.id && it.username?.contains(q, ignoreCase = true) == true && !oculto(u.id, it.id)
            }.sortedBy { it.username!!.lowercase() }.take(20)
            ok(obj("usuarios" to arr(hallados.map { obj("id" to it.id, "usuario_id" to it.id, "username" to it.username, "moto" to motoDe(it.id)) })))
        }
        r.post("/api/salidas/{id}/invitar") { p ->
            val u = Social.yo(p); val s = salida(p, u.id)
            if (u.id !in s.participantes && u.id != s.creador) throw Falla(403, "no_podes_invitar")
            val nombre = p.cuerpo.optString("username").trim().removePrefix("@")
            val otro = Social.usuarios.values.firstOrNull { it.username.equals(nombre, ignoreCase = true) && nombre.isNotEmpty() }
                ?.takeIf { !oculto(u.id, it.id) } ?: throw Falla(404, "usuario_no_encontrado")
            if (otro.id in s.participantes) throw Falla(409, "ya_participa")
            if (invitaciones.values.any { it.salidaId == s.id && it.para == otro.id && it.estado == "pendiente" }) throw Falla(409, "ya_invitado")
            val inv = Invitacion(Social.nuevoId(), s.id, u.id, otro.id, ahora())
            invitaciones[inv.id] = inv
            ok(obj("ok" to true, "invitacion" to obj("id" to inv.id, "estado" to inv.estado)), 201)
        }
        r.get("/api/invitaciones") { p ->
            val u = Social.yo(p)
            val mias = invitaciones.values.filter { it.para == u.id && it.estado == "pendiente" && it.salidaId in salidas }.sortedByDescending { it.id }
            ok(obj("invitaciones" to arr(mias.map { i -> val s = salidas[i.salidaId]!!
                obj("id" to i.id, "estado" to i.estado, "creada_en" to i.creadaEn, "de" to autor(i.de),
                    "salida" to obj("id" to s.id, "titulo" to s.titulo, "fecha_hora" to s.fechaHora, "foto_url" to s.fotoUrl, "visibilidad" to s.visibilidad))
            })))
        }
        for (accion in listOf("aceptar", "rechazar")) r.post("/api/invitaciones/{id}/$accion") { p ->
            val u = Social.yo(p)
            val i = invitaciones[p.vInt("id")]?.takeIf { it.salidaId in salidas } ?: throw Falla(404, "invitacion_no_encontrada")
            if (i.para != u.id) throw Falla(403, "no_es_tuya")
            if (i.estado != "pendiente") throw Falla(409, "ya_resuelta")
            i.estado = if (accion == "aceptar") "aceptada" else "rechazada"
            if (accion == "aceptar") salidas[i.salidaId]!!.participantes.putIfAbsent(u.id, ahora())
            ok(obj("ok" to true, "estado" to i.estado, "salida_id" to i.salidaId))
        }

        // --- rutas guardadas ---
        r.post("/api/rutas") { p ->
            val u = Social.yo(p)
            val nombre = texto(p, "nombre") ?: throw Falla(400, "nombre_requerido")
            val ruta = Ruta(Social.nuevoId(), u.id, nombre, paradas(p), texto(p, "superficie") ?: "asfalto", texto(p, "preferir"), ahora())
            rutas[ruta.id] = ruta
            ok(obj("ok" to true, "ruta" to obj("id" to ruta.id, "nombre" to ruta.nombre)), 201)
        }
        r.get("/api/rutas") { p ->
            val u = Social.yo(p)
            ok(obj("rutas" to arr(rutas.values.filter { it.uid == u.id }.sortedByDescending { it.id }.map {
                obj("id" to it.id, "nombre" to it.nombre, "paradas" to it.paradas, "superficie" to it.superficie, "preferir" to it.preferir, "creada_en" to it.creadaEn)
            })))
        }

        // --- links de invitación (salida, club o referido) ---
        r.post("/api/invites") { p ->
            val u = Social.yo(p)
            val tipo = p.cuerpo.optString("tipo")
            val id = p.cuerpo.optInt("objeto_id", 0).takeIf { it > 0 }
            when (tipo) {
                "salida" -> { val s = salidas[id]?.takeIf { visible(it, u.id) } ?: throw Falla(404, "salida_no_encontrada", obj("mensaje" to "Esa salida ya no está."))
                    if (u.id !in s.participantes) throw Falla(403, "no_podes_invitar") }
                "club" -> { val c = SocialClubes.clubes[id] ?: throw Falla(404, "club_no_encontrado")
                    if (u.id !in c.miembros) throw Falla(403, "no_sos_miembro_club") }
                "referido" -> Unit
                else -> throw Falla(400, "tipo_invalido")
            }
            val horas = p.cuerpo.optInt("vence_horas", 7 * 24)
            val abc = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            var codigo: String
            do codigo = (1..8).map { abc.random() }.joinToString("") while (codigo in invites)
            val i = Invite(codigo, tipo, id.takeIf { tipo != "referido" }, u.id,
                if (horas > 0) System.currentTimeMillis() + horas * 3_600_000L else 0L, p.cuerpo.optInt("usos_max", 0).coerceAtLeast(0))
            invites[codigo] = i
            val j = inviteJson(i, p)
            ok(obj("ok" to true, "codigo" to codigo, "url" to j.getString("url"), "invite" to j), 201)
        }
        r.get("/api/invites/{codigo}") { p ->   // sin token
            val i = inviteVigente(p.v("codigo"))
            ok(obj("invite" to inviteJson(i, p), "de" to obj("username" to username(i.creador)), i.tipo to objeto(i)))
        }
        r.post("/api/invites/{codigo}/canjear") { p ->
            val u = Social.yo(p)
            val cod = p.v("codigo").substringAfterLast('/')
            if (invites[cod]?.creador == u.id) throw Falla(409, "es_tu_propio_link")
            val i = inviteVigente(cod)
            when (i.tipo) {
                "salida" -> salidas[i.objetoId]!!.participantes.putIfAbsent(u.id, ahora())
                "club" -> SocialClubes.unir(u.id, i.objetoId!!)
            }
            i.usos++
            ok(obj("ok" to true, "canjeado" to i.tipo, "se_unio_a" to objeto(i), "de" to obj("username" to username(i.creador))))
        }
        r.get("/unirse/{codigo}") { p ->   // el link abierto fuera de la app
            pagina("Invitación a S3NDA", "Abrí este link desde tu celular con S3NDA instalada para sumarte. Código: ${p.v("codigo").filter { it.isLetterOrDigit() || it in "_-" }}")
        }

        Social.alBorrarCuenta.add { uid ->
            salidas.values.removeIf { it.creador == uid }
            salidas.values.forEach { it.participantes.remove(uid) }
            invitaciones.values.removeIf { it.de == uid || it.para == uid || it.salidaId !in salidas }
            rutas.values.removeIf { it.uid == uid }
            invites.values.removeIf { it.creador == uid }
        }
    }
}
