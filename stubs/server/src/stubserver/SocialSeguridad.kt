// Stand-in server (not part of the app): the social API's safety area — SOS alerts, emergency contacts and the
// location-sharing sessions (/api/compartir, with owner and view tokens and a plain viewer page). Replaces the
// social backend's safety area. Nobody is really notified.
package stubserver

import org.json.JSONObject
import java.util.UUID

object SocialSeguridad {
    class Alerta(val id: String, val uid: Int, val lat: Double, val lon: Double, val mensaje: String?, val ms: Long) { var estado = "activa" }
    class Contacto(val id: String, var nombre: String, var telefono: String, var relacion: String?)
    class Punto(val lat: Double, val lon: Double, val rumbo: Int?, val ms: Long)
    /** Sesión de compartir ubicación: [venceMs] 0 = hasta apagar. */
    class Compartir(val id: String, val uid: Int, val ownerToken: String, val viewToken: String, val cfg: JSONObject, var venceMs: Long) {
        var activo = true
        var ultima: Punto? = null
        /** Primer punto recibido: se toma como "casa" para ofuscar_casa. */
        var casa: Punto? = null
    }

    const val MAX_CONTACTOS = 5
    const val RADIO_SOS_KM = 50.0
    val alertas = LinkedHashMap<String, Alerta>()
    val contactos = HashMap<Int, LinkedHashMap<String, Contacto>>()
    val compartidos = HashMap<String, Compartir>()

    fun enSos(uid: Int) = alertas.values.any { it.uid == uid && it.estado == "activa" }
    private fun token() = UUID.randomUUID().toString().replace("-", "")
    private fun alertaJson(a: Alerta) = obj("id" to a.id, "lat" to a.lat, "lon" to a.lon, "mensaje" to a.mensaje, "estado" to a.estado,
        "creada_en" to Social.fecha(a.ms))
    private fun contactoJson(c: Contacto) = obj("id" to c.id, "nombre" to c.nombre, "telefono" to c.telefono, "relacion" to c.relacion)
    private fun coord(p: Pedido, k: String, codigo: String): Double =
        p.cuerpo.optDouble(k, Double.NaN).takeIf { !it.isNaN() && Math.abs(it) <= if (k == "lat") 90.0 else 180.0 } ?: throw Falla(400, codigo)

    /** Alerta activa de [uid] con id [id]; resolver y cancelar son sólo de quien la dio. */
    private fun cerrar(p: Pedido, estado: String): Respuesta {
        val u = Social.yo(p)
        val a = alertas[p.v("id")]?.takeIf { it.estado == "activa" } ?: throw Falla(404, "sos_no_encontrado")
        if (a.uid != u.id) throw Falla(403, "no_es_tu_sos", obj("mensaje" to "Ese SOS no es tuyo."))
        a.estado = estado
        return ok(obj("ok" to true, "alerta" to alertaJson(a)))
    }
    private fun contacto(p: Pedido, c: Contacto) {
        val tel = p.cuerpo.optString("telefono").trim().takeIf { it.isNotEmpty() && !p.cuerpo.isNull("telefono") } ?: throw Falla(400, "telefono_requerido")
        if (!Regex("^\\+?[0-9]{6,15}$").matches(tel.replace(Regex("[\\s().-]"), ""))) throw Falla(400, "telefono_invalido")
        c.telefono = tel
        c.nombre = p.cuerpo.optString("nombre").trim().takeIf { !p.cuerpo.isNull("nombre") }.orEmpty()
        c.relacion = p.cuerpo.optString("relacion").trim().takeIf { it.isNotEmpty() && !p.cuerpo.isNull("relacion") }
    }
    private fun sesion(p: Pedido, vale: (Compartir, String?) -> Boolean): Compartir {
        Social.yo(p)
        val c = compartidos[p.v("id")] ?: throw Falla(404, "share_no_encontrado")
        if (!vale(c, p.header("x-share-token"))) throw Falla(403, "x_share_token_invalido")
        return c
    }
    private fun vigente(c: Compartir) = c.activo && (c.venceMs == 0L || System.currentTimeMillis() < c.venceMs)
    /** El punto que ve quien mira: zona ~300 m si es aproximada, o cerca de casa si pidió ofuscarla. */
    private fun vista(c: Compartir): Punto? {
        val q = c.ultima ?: return null
        val casa = c.casa
        val grueso = c.cfg.optString("precision") == "aproximada" ||
            (c.cfg.optBoolean("ofuscar_casa") && casa != null && distanciaKm(casa.lat, casa.lon, q.lat, q.lon) < 0.5)
        return if (!grueso) q else Punto(Math.round(q.lat / 0.003) * 3 / 1000.0, Math.round(q.lon / 0.003) * 3 / 1000.0, null, q.ms)
    }
    private fun estadoJson(c: Compartir): JSONObject {
        val v = vista(c)
        return obj("share_id" to c.id, "activo" to vigente(c), "vence_en" to c.venceMs.takeIf { it > 0 }?.let { Social.fecha(it) },
            "precision" to c.cfg.optString("precision"), "muestra" to c.cfg.optString("muestra"), "aviso_llegada" to c.cfg.optBoolean("aviso_llegada"),
            "posicion" to v?.let { obj("lat" to it.lat, "lon" to it.lon, "rumbo" to it.rumbo, "hace_seg" to (System.currentTimeMillis() - it.ms) / 1000) })
    }

    fun registrar(r: Rutas) {
        SocialPerfil.enSos = ::enSos   // el radar marca en_sos
        // --- SOS ---
        r.post("/api/sos") { p ->
            val u = Social.yo(p)
            alertas.values.firstOrNull { it.uid == u.id && it.estado == "activa" }?.let {
                throw Falla(409, "sos_ya_activo", obj("alerta" to alertaJson(it), "ya_activa" to true))
            }
            val a = Alerta("sos" + Social.nuevoId(), u.id, coord(p, "lat", "falta_ubicacion"), coord(p, "lon", "falta_ubicacion"),
                p.cuerpo.optString("mensaje").trim().takeIf { it.isNotEmpty() && !p.cuerpo.isNull("mensaje") }, System.currentTimeMillis())
            alertas[a.id] = a
            ok(obj("ok" to true, "alerta" to alertaJson(a), "ya_activa" to false, "notificado_carina" to false), 201)
        }
        r.get("/api/me/sos") { p ->
            val u = Social.yo(p)
            ok(JSONObject().put("alerta", alertas.values.firstOrNull { it.uid == u.id && it.estado == "activa" }?.let { alertaJson(it) } ?: JSONObject.NULL))
        }
        r.post("/api/sos/{id}/resolver") { p -> cerrar(p, "resuelta") }
        r.post("/api/sos/{id}/cancelar") { p -> cerrar(p, "cancelada") }
        r.get("/api/sos/activas") { p ->
            val u = Social.yo(p)
            val yo = SocialPerfil.posiciones[u.id]
            val ahora = System.currentTimeMillis()
            val lista = alertas.values.filter { it.estado == "activa" && !SocialSalidas.oculto(u.id, it.uid) }.mapNotNull { a ->
                val km = yo?.let { distanciaKm(it.lat, it.lon, a.lat, a.lon) }
                val relacion = when {
                    a.uid == u.id -> "propia"
                    SocialSalidas.compartenSalida(u.id, a.uid) -> "rodada"
                    km != null && km <= RADIO_SOS_KM -> "cerca"
                    else -> return@mapNotNull null
                }
                obj("id" to a.id, "lat" to a.lat, "lon" to a.lon, "mensaje" to a.mensaje, "hace_seg" to (ahora - a.ms) / 1000,
                    "distancia_m" to (if (a.uid == u.id) 0 else km?.let { (it * 1000).toInt() }), "relacion" to relacion,
                    "autor" to obj("usuario_id" to a.uid, "username" to SocialSalidas.username(a.uid), "nombre_mostrar" to SocialSalidas.username(a.uid)))
            }
            ok(obj("activas" to arr(lista), "alertas" to arr(lista)))
        }

        // --- contactos de emergencia ---
        r.get("/api/me/contactos-emergencia") { p ->
            val u = Social.yo(p)
            ok(obj("contactos" to arr(contactos[u.id].orEmpty().values.map { contactoJson(it) })))
        }
        r.post("/api/me/contactos-emergencia") { p ->
            val u = Social.yo(p)
            val mios = contactos.getOrPut(u.id) { LinkedHashMap() }
            if (mios.size >= MAX_CONTACTOS) throw Falla(409, "limite_contactos")
            val c = Contacto("c" + Social.nuevoId(), "", "", null).also { contacto(p, it) }
            mios[c.id] = c
            ok(obj("ok" to true, "contacto" to contactoJson(c)), 201)
        }
        r.put("/api/me/contactos-emergencia/{id}") { p ->
            val u = Social.yo(p)
            val c = contactos[u.id]?.get(p.v("id")) ?: throw Falla(404, "contacto_no_encontrado")
            contacto(p, c)
            ok(obj("ok" to true, "contacto" to contactoJson(c)))
        }
        r.delete("/api/me/contactos-emergencia/{id}") { p ->
            val u = Social.yo(p)
            contactos[u.id]?.remove(p.v("id")) ?: throw Falla(404, "contacto_no_encontrado")
            ok()
        }

        // --- compartir ubicación ---
        r.post("/api/compartir/iniciar") { p ->
            val u = Social.yo(p)
            val destino = p.cuerpo.optString("destino")
            if (destino != "link" && destino != "grupo") throw Falla(400, "destino_invalido")
            val salidaId = p.cuerpo.optInt("salida_id", 0)
            if (salidaId > 0 && !SocialSalidas.participa(u.id, salidaId)) throw Falla(403, "no_sos_participante")
            val horas = mapOf("1h" to 1, "4h" to 4, "8h" to 8)[p.cuerpo.optString("duracion")]
            val c = Compartir("sh" + Social.nuevoId(), u.id, token(), token(), p.cuerpo,
                horas?.let { System.currentTimeMillis() + it * 3_600_000L } ?: 0L)
            compartidos[c.id] = c
            val s = obj("share_id" to c.id, "owner_token" to c.ownerToken, "view_token" to c.viewToken,
                "url_web" to p.base() + p.prefijo + "/ver/" + c.id + "/" + c.viewToken, "vence_en" to c.venceMs.takeIf { it > 0 }?.let { Social.fecha(it) })
            ok(JSONObject(s.toString()).put("ok", true).put("compartir", s), 201)
        }
        r.post("/api/compartir/{id}/posicion") { p ->
            val c = sesion(p) { s, t -> t == s.ownerToken }
            if (!vigente(c)) throw Falla(410, "share_vencido")
            val q = Punto(coord(p, "lat", "falta_ubicacion"), coord(p, "lon", "falta_ubicacion"),
                if (p.cuerpo.has("rumbo")) p.cuerpo.optInt("rumbo") else null, System.currentTimeMillis())
            c.ultima = q
            if (c.casa == null) c.casa = q
            ok()
        }
        r.post("/api/compartir/{id}/terminar") { p -> sesion(p) { s, t -> t == s.ownerToken }.activo = false; ok() }
        r.get("/api/compartir/{id}") { p ->
            val c = sesion(p) { s, t -> t == s.viewToken || t == s.ownerToken }
            ok(obj("compartir" to estadoJson(c)))
        }
        r.get("/ver/{id}/{token}") { p ->   // el link que se comparte con un familiar (sin cuenta)
            val c = compartidos[p.v("id")]?.takeIf { it.viewToken == p.v("token") }
                ?: return@get SocialSalidas.pagina("Ubicación compartida", "Este link no existe.")
            val v = vista(c)
            SocialSalidas.pagina("Ubicación compartida", when {
                !vigente(c) -> "Ya no se está compartiendo esta ubicación."
                v == null -> "Todavía no llegó ninguna posición."
                else -> "Última posición: <a href=\"https://www.openstreetmap.org/?mlat=${v.lat}&mlon=${v.lon}#map=16/${v.lat}/${v.lon}\">" +
                    "${v.lat}, ${v.lon}</a> (hace ${(System.currentTimeMillis() - v.ms) / 1000} s)."
            })
        }

        Social.alBorrarCuenta.add { uid ->
            alertas.values.removeIf { it.uid == uid }
            contactos.remove(uid)
            compartidos.values.removeIf { it.uid == uid }
        }
    }
}
