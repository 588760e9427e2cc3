// Stand-in server (not part of the app): the social API's clubs — search with paging, create, detail, members,
// join and leave, edit and delete — and the club dues (cobro). Replaces the social backend's clubs area. Mercado Pago
// (the billing service) is NOT reached: this stand-in always answers unpaid, subscriptions and ride payments stay
// "pendiente" and the connect URL opens a plain page on this server.
package stubserver

import org.json.JSONObject

object SocialClubes {
    class Club(val id: Int, val creador: Int, val nombre: String, var descripcion: String?, var fotoUrl: String?, var zona: String?, val creadoEn: String) {
        /** usuario -> rol ("admin" | "miembro"), en orden de llegada. */
        val miembros = LinkedHashMap<Int, String>()
        var cuotaMonto: Double? = null
        var cuotaMoneda = "ARS"
        var cuotaPeriodo = "mes"
        var cuotaFrecuencia = 1
        var rodadaHabilitada = false
        var rodadaMonto: Double? = null
        var mpConectado = false
        /** usuario -> suscripción (siempre impaga). */
        val suscripciones = HashMap<Int, JSONObject>()
        /** "usuario/salida" -> pago de rodada (siempre impago). */
        val pagos = HashMap<String, JSONObject>()
    }

    val clubes = LinkedHashMap<Int, Club>()

    /** Suma a [uid] como miembro (si ya lo era, no cambia nada). */
    fun unir(uid: Int, clubId: Int) { clubes[clubId]?.miembros?.putIfAbsent(uid, "miembro") }

    private fun json(c: Club, uid: Int) = obj("id" to c.id, "nombre" to c.nombre, "descripcion" to c.descripcion, "foto_url" to c.fotoUrl,
        "zona" to c.zona, "creado_en" to c.creadoEn, "creador" to SocialSalidas.autor(c.creador), "miembros_count" to c.miembros.size,
        "soy_miembro" to (uid in c.miembros), "mi_rol" to c.miembros[uid])
    private fun club(p: Pedido): Club = clubes[p.vInt("id")] ?: throw Falla(404, "club_no_encontrado")
    private fun miembro(p: Pedido, uid: Int): Club = club(p).also { if (uid !in it.miembros) throw Falla(403, "no_sos_miembro") }
    private fun admin(p: Pedido, uid: Int): Club = club(p).also { if (it.miembros[uid] != "admin") throw Falla(403, "no_sos_admin") }
    private fun opcional(p: Pedido, k: String, actual: String?): String? =
        if (!p.cuerpo.has(k)) actual else p.cuerpo.optString(k).trim().takeIf { it.isNotEmpty() && !p.cuerpo.isNull(k) }
    private fun cobro(c: Club, uid: Int) = obj("ok" to true, "cobro" to obj("cuota_monto" to c.cuotaMonto, "cuota_moneda" to c.cuotaMoneda,
        "cuota_periodo" to c.cuotaPeriodo, "cuota_frecuencia" to c.cuotaFrecuencia, "rodada_habilitada" to c.rodadaHabilitada,
        "rodada_monto" to c.rodadaMonto, "mp_conectado" to c.mpConectado), "mi_rol" to c.miembros[uid],
        "mi_suscripcion" to suscripcion(c, uid), "rodadas" to arr(rodadas(c, uid)))
    private fun suscripcion(c: Club, uid: Int) = c.suscripciones[uid] ?: obj("estado" to "sin_suscripcion")
    /** Las rodadas pagas del club: las salidas que arman sus admins y [uid] puede ver, si el club cobra las rodadas. */
    private fun rodadas(c: Club, uid: Int) = if (!c.rodadaHabilitada) emptyList() else SocialSalidas.visiblesPara(uid)
        .filter { c.miembros[it.getJSONObject("creador").getInt("usuario_id")] == "admin" }
        .map { obj("id" to it.getInt("id"), "titulo" to it.getString("titulo"), "fecha_hora" to it.getString("fecha_hora")) }
    private fun monto(p: Pedido, k: String): Double? = if (p.cuerpo.isNull(k)) null else p.cuerpo.optDouble(k, Double.NaN).takeIf { !it.isNaN() }

    fun registrar(r: Rutas) {
        r.get("/api/clubes") { p ->
            val u = Social.yo(p)
            val q = p.q("q")?.trim().orEmpty()
            val limite = (p.q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50)
            val antes = p.q("antes_de")?.toIntOrNull() ?: Int.MAX_VALUE
            val todos = clubes.values.filter { it.id < antes && it.nombre.contains(q, ignoreCase = true) }.sortedByDescending { it.id }
            val pagina = todos.take(limite)
            val sig = if (todos.size > limite) pagina.last().id else null
            ok(obj("clubes" to arr(pagina.map { json(it, u.id) }), "siguiente_cursor" to sig, "siguiente_antes_de" to sig))
        }
        r.post("/api/clubes") { p ->
            val u = Social.yo(p)
            val nombre = p.cuerpo.optString("nombre").trim().takeIf { it.isNotEmpty() && !p.cuerpo.isNull("nombre") } ?: throw Falla(400, "nombre_requerido")
            if (clubes.values.any { it.nombre.equals(nombre, ignoreCase = true) }) throw Falla(409, "nombre_ocupado")
            val c = Club(Social.nuevoId(), u.id, nombre, opcional(p, "descripcion", null), opcional(p, "foto_url", null), opcional(p, "zona", null), SocialSalidas.ahora())
            c.miembros[u.id] = "admin"   // quien lo crea lo administra
            clubes[c.id] = c
            ok(obj("ok" to true, "club" to json(c, u.id)), 201)
        }
        r.get("/api/clubes/{id}") { p -> val u = Social.yo(p); ok(obj("club" to json(club(p), u.id))) }
        r.get("/api/clubes/{id}/miembros") { p ->
            Social.yo(p)
            ok(obj("miembros" to arr(club(p).miembros.map { (id, rol) ->
                obj("usuario_id" to id, "username" to SocialSalidas.username(id), "moto" to SocialSalidas.motoDe(id),
                    "foto_url" to Social.usuarios[id]?.fotoUrl?.ifBlank { null }, "rol" to rol)
            })))
        }
        r.post("/api/clubes/{id}/unirme") { p ->
            val u = Social.yo(p); val c = club(p)
            if (u.id in c.miembros) throw Falla(409, "ya_sos_miembro")
            c.miembros[u.id] = "miembro"
            ok(obj("ok" to true, "club" to json(c, u.id)))
        }
        r.delete("/api/clubes/{id}/salir") { p ->
            val u = Social.yo(p); val c = miembro(p, u.id)
            if (c.miembros[u.id] == "admin" && c.miembros.count { it.value == "admin" } == 1) throw Falla(409, "ultimo_admin")
            c.miembros.remove(u.id); c.suscripciones.remove(u.id)
            ok(obj("ok" to true, "club" to json(c, u.id)))
        }
        r.put("/api/clubes/{id}") { p ->
            val u = Social.yo(p); val c = admin(p, u.id)
            c.descripcion = opcional(p, "descripcion", c.descripcion); c.fotoUrl = opcional(p, "foto_url", c.fotoUrl); c.zona = opcional(p, "zona", c.zona)
            ok(obj("ok" to true, "club" to json(c, u.id)))
        }
        r.delete("/api/clubes/{id}") { p ->
            val u = Social.yo(p); val c = club(p)
            if (c.creador != u.id) throw Falla(403, "no_sos_creador")
            clubes.remove(c.id)
            SocialSalidas.invites.values.removeIf { it.tipo == "club" && it.objetoId == c.id }
            ok()
        }

        // --- cobros del club (Mercado Pago no se alcanza: todo queda impago) ---
        r.get("/api/clubes/{id}/cobro") { p -> val u = Social.yo(p); ok(cobro(miembro(p, u.id), u.id)) }
        r.put("/api/clubes/{id}/cobro") { p ->
            val u = Social.yo(p); val c = admin(p, u.id)
            c.cuotaMonto = monto(p, "cuota_monto"); c.rodadaMonto = monto(p, "rodada_monto")
            c.cuotaMoneda = p.cuerpo.optString("cuota_moneda", c.cuotaMoneda).ifBlank { c.cuotaMoneda }
            c.cuotaPeriodo = p.cuerpo.optString("cuota_periodo", c.cuotaPeriodo).ifBlank { c.cuotaPeriodo }
            c.cuotaFrecuencia = p.cuerpo.optInt("cuota_frecuencia", c.cuotaFrecuencia)
            c.rodadaHabilitada = p.cuerpo.optBoolean("rodada_habilitada", c.rodadaHabilitada)
            ok(cobro(c, u.id))
        }
        r.get("/api/clubes/{id}/cobro/mp/conectar") { p ->
            val u = Social.yo(p); val c = admin(p, u.id)
            ok(obj("ok" to true, "url" to p.base() + p.prefijo + "/mp/conectar/" + c.id))
        }
        r.get("/mp/conectar/{id}") { _ -> SocialSalidas.pagina("Mercado Pago", "Este servidor de prueba no se conecta con Mercado Pago: el club sigue sin cobros conectados.") }
        r.delete("/api/clubes/{id}/cobro/mp") { p -> val u = Social.yo(p); val c = admin(p, u.id); c.mpConectado = false; ok(cobro(c, u.id)) }
        r.get("/api/clubes/{id}/cobro/estado-socios") { p ->
            val u = Social.yo(p); val c = admin(p, u.id)
            ok(obj("socios" to arr(c.miembros.map { (id, rol) ->
                obj("usuario_id" to id, "username" to SocialSalidas.username(id), "rol" to rol,
                    "estado" to (c.suscripciones[id]?.getString("estado") ?: "sin_suscripcion"), "al_dia" to false)
            })))
        }
        r.post("/api/clubes/{id}/suscribirme") { p ->
            val u = Social.yo(p); val c = miembro(p, u.id)
            val monto = c.cuotaMonto ?: throw Falla(409, "sin_cuota", obj("mensaje" to "El club todavía no tiene una cuota configurada."))
            val s = c.suscripciones[u.id]?.takeIf { it.getString("estado") == "pendiente" }
                ?: obj("estado" to "pendiente", "club_id" to c.id, "monto" to monto, "moneda" to c.cuotaMoneda, "periodo" to c.cuotaPeriodo,
                    "frecuencia" to c.cuotaFrecuencia, "creada_en" to SocialSalidas.ahora()).also { c.suscripciones[u.id] = it }
            ok(obj("ok" to true, "suscripcion" to s))
        }
        r.get("/api/clubes/{id}/mi-suscripcion") { p -> val u = Social.yo(p); ok(obj("suscripcion" to suscripcion(miembro(p, u.id), u.id))) }
        r.post("/api/clubes/{id}/suscripcion/cancelar") { p ->
            val u = Social.yo(p); val c = miembro(p, u.id)
            val s = c.suscripciones[u.id]?.takeIf { it.getString("estado") == "pendiente" }
                ?: throw Falla(404, "suscripcion_no_encontrada", obj("mensaje" to "No tenés una suscripción activa en este club."))
            ok(obj("ok" to true, "suscripcion" to s.put("estado", "cancelada")))
        }
        r.post("/api/clubes/{id}/salidas/{salidaId}/pagar") { p ->
            val u = Social.yo(p); val c = miembro(p, u.id)
            val sid = p.vInt("salidaId")
            if (sid !in SocialSalidas.salidas) throw Falla(404, "salida_no_encontrada", obj("mensaje" to "Esa salida ya no está."))
            if (!c.rodadaHabilitada) throw Falla(409, "rodada_sin_cobro", obj("mensaje" to "Este club no cobra las rodadas."))
            if (rodadas(c, u.id).none { it.getInt("id") == sid }) throw Falla(404, "rodada_no_es_del_club", obj("mensaje" to "Esa salida no es una rodada del club."))
            val pago = c.pagos.getOrPut("${u.id}/$sid") {
                obj("salida_id" to sid, "monto" to c.rodadaMonto, "moneda" to c.cuotaMoneda, "estado" to "pendiente", "creado_en" to SocialSalidas.ahora())
            }
            ok(obj("ok" to true, "pago" to pago))
        }

        Social.alBorrarCuenta.add { uid ->
            clubes.values.removeIf { it.creador == uid }
            clubes.values.forEach { c -> c.miembros.remove(uid); c.suscripciones.remove(uid); c.pagos.keys.removeIf { it.startsWith("$uid/") } }
            SocialSalidas.invites.values.removeIf { it.tipo == "club" && it.objetoId !in clubes }
        }
    }
}
