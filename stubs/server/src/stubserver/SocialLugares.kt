// Stand-in server (not part of the app): the social API's places — businesses near a point, their owners' edits and
// promos, one review per user per business — and the traffic reports (/api/transito) near a point, confirmed or
// dismissed by others and expiring. Replaces the social backend's businesses and traffic areas.
package stubserver

import org.json.JSONObject
import java.time.LocalDate

object SocialLugares {
    class Empresa(val id: Int, val dueno: Int, val lat: Double, val lon: Double) {
        var nombre = ""; var categoria = "otro"
        var direccion: String? = null; var descripcion: String? = null; var telefono: String? = null
        var whatsapp: String? = null; var horario: String? = null; var fotoUrl: String? = null
        val promos = LinkedHashMap<Int, Promo>()
    }
    class Promo(val id: Int, val texto: String, val desde: String?, val hasta: String?) {
        /** Vigente hoy (las fechas llegan como texto ISO; sin fecha no hay tope). */
        fun activa(): Boolean { val hoy = LocalDate.now().toString(); return (desde == null || desde.take(10) <= hoy) && (hasta == null || hasta.take(10) >= hoy) }
    }
    class Resena(val id: Int, val empresaId: Int, val uid: Int, var estrellas: Int, var texto: String?, val creadaEn: String) {
        var actualizadaEn: String? = null
    }
    class Transito(val id: String, val uid: Int, val tipo: String, val lat: Double, val lon: Double, val comentario: String?, val ms: Long) {
        /** La última confirmación (o el alta) renueva su vigencia. */
        var vigenteDesdeMs = ms
        val confirmaciones = HashSet<Int>()
        val descartes = HashSet<Int>()
    }

    const val TRANSITO_VIGENCIA_MS = 2 * 60 * 60 * 1000L
    val CATEGORIAS = listOf("taller", "estacion_servicio", "cafe_moto", "tienda", "gomeria", "hospedaje", "lavadero", "repuestos", "otro")
    val TIPOS_TRANSITO = listOf("corte", "obra", "control", "accidente", "pozo", "peligro")
    val empresas = LinkedHashMap<Int, Empresa>()
    val resenas = LinkedHashMap<Int, Resena>()
    val transito = LinkedHashMap<String, Transito>()

    private fun texto(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).trim().ifEmpty { null }
    private fun coord(v: Double?, max: Double): Double = v?.takeIf { !it.isNaN() && Math.abs(it) <= max } ?: throw Falla(400, "coordenadas_invalidas")
    private fun radio(p: Pedido) = (p.q("radio_m")?.toIntOrNull() ?: 5000).coerceIn(100, 50_000)
    private fun metros(lat: Double, lon: Double, a: Double, b: Double) = (distanciaKm(lat, lon, a, b) * 1000).toInt()

    private fun agregado(e: Empresa): Pair<Double?, Int> {
        val rs = resenas.values.filter { it.empresaId == e.id }
        return (if (rs.isEmpty()) null else Math.round(rs.map { it.estrellas }.average() * 10) / 10.0) to rs.size
    }
    private fun json(e: Empresa): JSONObject {
        val (prom, n) = agregado(e)
        return obj("id" to e.id, "nombre" to e.nombre, "categoria" to e.categoria, "lat" to e.lat, "lon" to e.lon, "direccion" to e.direccion,
            "descripcion" to e.descripcion, "telefono" to e.telefono, "whatsapp" to e.whatsapp, "horario" to e.horario, "foto_url" to e.fotoUrl,
            "verificada" to false, "plan" to "basico", "promos_activas" to arr(e.promos.values.filter { it.activa() }.map(::promoJson)),
            "resenas_promedio" to prom, "resenas_cantidad" to n)
    }
    private fun promoJson(pr: Promo) = obj("id" to pr.id, "texto" to pr.texto, "vigencia_desde" to pr.desde, "vigencia_hasta" to pr.hasta)
    private fun resenaJson(r: Resena, uid: Int) = obj("id" to r.id, "empresa_id" to r.empresaId, "estrellas" to r.estrellas, "texto" to r.texto,
        "creada_en" to r.creadaEn, "actualizada_en" to r.actualizadaEn, "editada" to (r.actualizadaEn != null), "es_mia" to (r.uid == uid),
        "autor" to obj("usuario_id" to r.uid, "nombre_mostrar" to SocialSalidas.username(r.uid),
            "foto_url" to Social.usuarios[r.uid]?.fotoUrl?.ifBlank { null }, "moto" to SocialSalidas.motoDe(r.uid)))
    private fun agregadoJson(e: Empresa) = agregado(e).let { (prom, n) -> JSONObject().put("promedio", prom ?: JSONObject.NULL).put("cantidad", n) }
    private fun empresa(p: Pedido): Empresa = empresas[p.vInt("id")] ?: throw Falla(404, "empresa_no_encontrada")
    private fun mia(p: Pedido, uid: Int): Empresa = empresa(p).also { if (it.dueno != uid) throw Falla(403, "no_sos_el_duenio") }
    /** Aplica los campos presentes: nombre y categoría validados, los opcionales "" se borran. */
    private fun aplicar(e: Empresa, c: JSONObject) {
        if (c.has("nombre")) e.nombre = texto(c, "nombre") ?: throw Falla(400, "nombre_requerido", obj("mensaje" to "Ponele un nombre al negocio."))
        if (c.has("categoria")) e.categoria = (texto(c, "categoria") ?: throw Falla(400, "categoria_requerida"))
            .takeIf { it in CATEGORIAS } ?: throw Falla(400, "categoria_invalida")
        if (c.has("direccion")) e.direccion = texto(c, "direccion")
        if (c.has("descripcion")) e.descripcion = texto(c, "descripcion")
        if (c.has("telefono")) e.telefono = texto(c, "telefono")
        if (c.has("whatsapp")) e.whatsapp = texto(c, "whatsapp")
        if (c.has("horario")) e.horario = texto(c, "horario")
        if (c.has("foto_url")) e.fotoUrl = texto(c, "foto_url")
    }
    private fun tJson(t: Transito, lat: Double, lon: Double) = obj("id" to t.id, "tipo" to t.tipo, "lat" to t.lat, "lon" to t.lon,
        "comentario" to t.comentario, "hace_seg" to ((System.currentTimeMillis() - t.ms) / 1000).toInt(), "distancia_m" to metros(lat, lon, t.lat, t.lon),
        "confirmaciones" to t.confirmaciones.size, "descartes" to t.descartes.size, "autor" to SocialSalidas.username(t.uid)?.let { obj("alias" to it) })
    /** Vigente: no venció y los descartes no superan a las confirmaciones (con 3 o más). */
    private fun vigente(t: Transito) = System.currentTimeMillis() - t.vigenteDesdeMs < TRANSITO_VIGENCIA_MS &&
        !(t.descartes.size >= 3 && t.descartes.size > t.confirmaciones.size)
    private fun votar(p: Pedido, confirma: Boolean): Respuesta {
        val u = Social.yo(p)
        val t = transito[p.v("id")]?.takeIf(::vigente) ?: throw Falla(404, "reporte_no_encontrado", obj("mensaje" to "Ese reporte ya no está."))
        if (t.uid == u.id) throw Falla(403, "reporte_propio", obj("mensaje" to "No podés confirmar ni descartar tu propio reporte."))
        if (confirma) { t.descartes.remove(u.id); t.confirmaciones.add(u.id); t.vigenteDesdeMs = System.currentTimeMillis() }
        else { t.confirmaciones.remove(u.id); t.descartes.add(u.id) }
        return ok(obj("ok" to true, "reporte" to tJson(t, t.lat, t.lon)))
    }

    fun registrar(r: Rutas) {
        // --- negocios ---
        r.get("/api/empresas/cercanas") { p ->
            Social.yo(p)
            val lat = coord(p.q("lat")?.toDoubleOrNull(), 90.0); val lon = coord(p.q("lon")?.toDoubleOrNull(), 180.0)
            val cat = p.q("categoria")?.trim()?.ifEmpty { null }
            val cerca = empresas.values.filter { cat == null || it.categoria == cat }.map { it to metros(lat, lon, it.lat, it.lon) }
                .filter { it.second <= radio(p) }.sortedBy { it.second }
            ok(obj("empresas" to arr(cerca.map { (e, m) -> val (prom, n) = agregado(e)
                obj("id" to e.id, "nombre" to e.nombre, "categoria" to e.categoria, "lat" to e.lat, "lon" to e.lon, "distancia_m" to m,
                    "verificada" to false, "plan" to "basico", "foto_url" to e.fotoUrl,
                    "promo_activa" to e.promos.values.firstOrNull { it.activa() }?.let { obj("texto" to it.texto) },
                    "resenas_promedio" to prom, "resenas_cantidad" to n)
            })))
        }
        r.get("/api/empresas/{id}") { p -> Social.yo(p); ok(obj("empresa" to json(empresa(p)))) }
        r.post("/api/empresas") { p ->
            val u = Social.yo(p); val c = p.cuerpo
            if (texto(c, "categoria") == null) throw Falla(400, "categoria_requerida")
            val e = Empresa(Social.nuevoId(), u.id, coord(c.optDouble("lat"), 90.0), coord(c.optDouble("lon"), 180.0))
            aplicar(e, c)
            if (e.nombre.isEmpty()) throw Falla(400, "nombre_requerido", obj("mensaje" to "Ponele un nombre al negocio."))
            empresas[e.id] = e
            ok(obj("ok" to true, "empresa" to json(e)), 201)
        }
        r.put("/api/empresas/{id}") { p -> val e = mia(p, Social.yo(p).id); aplicar(e, p.cuerpo); ok(obj("ok" to true, "empresa" to json(e))) }
        r.delete("/api/empresas/{id}") { p ->
            val e = mia(p, Social.yo(p).id)
            empresas.remove(e.id); resenas.values.removeIf { it.empresaId == e.id }
            ok()
        }
        r.get("/api/me/empresas") { p ->
            val u = Social.yo(p)
            ok(obj("empresas" to arr(empresas.values.filter { it.dueno == u.id }.sortedByDescending { it.id }.map(::json))))
        }
        r.post("/api/empresas/{id}/promos") { p ->
            val e = mia(p, Social.yo(p).id)
            val pr = Promo(Social.nuevoId(), texto(p.cuerpo, "texto") ?: throw Falla(400, "texto_promo_requerido"),
                texto(p.cuerpo, "vigencia_desde"), texto(p.cuerpo, "vigencia_hasta"))
            e.promos[pr.id] = pr
            ok(obj("ok" to true, "promo" to promoJson(pr), "empresa" to json(e)), 201)
        }
        r.delete("/api/empresas/{id}/promos/{promoId}") { p ->
            val e = mia(p, Social.yo(p).id)
            e.promos.remove(p.vInt("promoId")) ?: throw Falla(404, "promo_no_encontrada")
            ok(obj("ok" to true, "empresa" to json(e)))
        }

        // --- reseñas: una por usuario y negocio ---
        r.get("/api/empresas/{id}/resenas") { p ->
            val u = Social.yo(p); val e = empresa(p)
            val limite = (p.q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50)
            val antes = p.q("antes_de")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
            val todas = resenas.values.filter { it.empresaId == e.id && it.id < antes && !SocialSalidas.oculto(u.id, it.uid) }.sortedByDescending { it.id }
            val pagina = todas.take(limite)
            val sig = if (todas.size > limite) pagina.last().id else null
            val mia = resenas.values.firstOrNull { it.empresaId == e.id && it.uid == u.id }?.let { resenaJson(it, u.id) }
            ok(obj("resenas" to arr(pagina.map { resenaJson(it, u.id) }), "agregado" to agregadoJson(e), "mia" to mia, "mi_resena" to mia,
                "siguiente_cursor" to sig, "siguiente_antes_de" to sig))
        }
        r.post("/api/empresas/{id}/resenas") { p ->
            val u = Social.yo(p); val e = empresa(p)
            val n = p.cuerpo.optInt("estrellas", 0).takeIf { it in 1..5 } ?: throw Falla(400, "estrellas_invalidas")
            if (e.dueno == u.id) throw Falla(403, "no_resenes_tu_negocio")
            val previa = resenas.values.firstOrNull { it.empresaId == e.id && it.uid == u.id }
            val txt = texto(p.cuerpo, "texto")
            val res = previa?.apply { estrellas = n; texto = txt; actualizadaEn = Social.fecha() }
                ?: Resena(Social.nuevoId(), e.id, u.id, n, txt, Social.fecha()).also { resenas[it.id] = it }
            val j = resenaJson(res, u.id)
            ok(obj("ok" to true, "mia" to j, "resena" to j, "agregado" to agregadoJson(e)), if (previa == null) 201 else 200)
        }
        r.delete("/api/empresas/{id}/resenas/mia") { p ->
            val u = Social.yo(p); val e = empresa(p)
            resenas.values.firstOrNull { it.empresaId == e.id && it.uid == u.id }?.let { resenas.remove(it.id) } ?: throw Falla(404, "resena_no_encontrada")
            ok(obj("ok" to true, "agregado" to agregadoJson(e)))
        }
        SocialMuro.reportables["empresa"] = { id, _ -> id in empresas }
        SocialMuro.reportables["resena"] = { id, u -> resenas[id]?.let { !SocialSalidas.oculto(u, it.uid) } == true }

        // --- tránsito ---
        r.post("/api/transito") { p ->
            val u = Social.yo(p)
            val tipo = p.cuerpo.optString("tipo").trim().takeIf { it in TIPOS_TRANSITO }
                ?: throw Falla(400, "tipo_transito_invalido", obj("mensaje" to "Elegí qué hay en la ruta."))
            val t = Transito("tr" + Social.nuevoId(), u.id, tipo, coord(p.cuerpo.optDouble("lat"), 90.0), coord(p.cuerpo.optDouble("lon"), 180.0),
                texto(p.cuerpo, "comentario"), System.currentTimeMillis())
            transito[t.id] = t
            ok(obj("ok" to true, "reporte" to tJson(t, t.lat, t.lon)), 201)
        }
        r.get("/api/transito/cercanos") { p ->
            val u = Social.yo(p)
            val lat = coord(p.q("lat")?.toDoubleOrNull(), 90.0); val lon = coord(p.q("lon")?.toDoubleOrNull(), 180.0)
            val cerca = transito.values.filter { vigente(it) && !SocialSalidas.oculto(u.id, it.uid) && metros(lat, lon, it.lat, it.lon) <= radio(p) }
                .sortedByDescending { it.ms }
            ok(obj("reportes" to arr(cerca.map { tJson(it, lat, lon) })))
        }
        r.post("/api/transito/{id}/confirmar") { p -> votar(p, true) }
        r.post("/api/transito/{id}/descartar") { p -> votar(p, false) }

        Social.alBorrarCuenta.add { uid ->
            empresas.values.removeIf { it.dueno == uid }
            resenas.values.removeIf { it.uid == uid || it.empresaId !in empresas }
            transito.values.removeIf { it.uid == uid }
            transito.values.forEach { it.confirmaciones.remove(uid); it.descartes.remove(uid) }
        }
    }
}
