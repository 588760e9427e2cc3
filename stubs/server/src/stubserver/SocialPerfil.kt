// Stand-in server (not part of the app): the social API's profile area under /social — profile, moto garage,
// privacy, reported positions and the radar, trips, my stats and the month's km ranking.
// Replaces the real social backend's profile endpoints; state lives in memory.
package stubserver

import org.json.JSONObject
import java.time.Instant
import java.time.Year
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToInt

/** Última posición reportada por un usuario (POST /api/posicion). */
class Posicion(val lat: Double, val lon: Double, val rumbo: Double?, val velKmh: Double?, val ms: Long)

object SocialPerfil {
    class Privacidad(var compartirGrupo: Boolean = false, var radarVisible: Boolean = false)
    class Moto(val id: Int, val uid: Int) {
        var marca: String? = null; var modelo: String? = null; var anio: Int? = null; var alias: String? = null
        var activa = false; var fotoUrl: String? = null
    }
    class Recorrido(val id: Int, val uid: Int, val km: Double, val duracionSeg: Int, val inicio: String?, val fin: String?,
                    val creado: String, val ms: Long)

    const val MAX_MOTOS = 10
    const val TTL_SEG = 60
    /** Una posición cuenta para el radar durante 10 minutos. */
    const val VIGENCIA_POSICION_MS = 10 * 60 * 1000L

    val posiciones = HashMap<Int, Posicion>()
    val privacidades = HashMap<Int, Privacidad>()
    val motos = LinkedHashMap<Int, Moto>()
    val recorridos = ArrayList<Recorrido>()
    /** El área de SOS lo reemplaza para marcar `en_sos` en el radar. */
    var enSos: (Int) -> Boolean = { false }

    fun compartirGrupo(uid: Int): Boolean = privacidades[uid]?.compartirGrupo == true
    fun radarVisible(uid: Int): Boolean = privacidades[uid]?.radarVisible == true

    /** Un RiderVivo visto desde (lat, lon). */
    fun riderJson(uid: Int, pos: Posicion, desdeLat: Double, desdeLon: Double): JSONObject {
        val u = Social.usuarios[uid]
        return obj("usuario_id" to uid, "username" to u?.username, "moto" to u?.let(Social::moto), "lat" to pos.lat, "lon" to pos.lon,
            "rumbo" to pos.rumbo?.roundToInt(), "velocidad" to pos.velKmh?.roundToInt(),
            "hace_seg" to ((System.currentTimeMillis() - pos.ms) / 1000).toInt(),
            "distancia_m" to (distanciaKm(desdeLat, desdeLon, pos.lat, pos.lon) * 1000).roundToInt(),
            "bearing_deg" to rumboGrados(desdeLat, desdeLon, pos.lat, pos.lon).roundToInt() % 360, "en_sos" to enSos(uid))
    }

    private fun texto(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).trim().ifEmpty { null }
    private fun redondo(x: Double) = Math.round(x * 100) / 100.0
    /** El objeto anidado y sus claves repetidas arriba (la app lee el anidado; los *Callback, las de arriba). */
    private fun conCopia(clave: String, o: JSONObject): JSONObject {
        val r = JSONObject().put(clave, o)
        o.keys().forEach { r.put(it, o.get(it)) }
        return r
    }

    // --- motos ---
    private fun motosDe(uid: Int) = motos.values.filter { it.uid == uid }
    private fun motoJson(m: Moto) = obj("id" to m.id, "marca" to m.marca, "modelo" to m.modelo, "anio" to m.anio, "alias" to m.alias,
        "activa" to m.activa, "etiqueta" to listOfNotNull(m.marca, m.modelo).joinToString(" ").ifBlank { null }, "foto_url" to m.fotoUrl)
    private fun garage(uid: Int) = ok(obj("ok" to true, "motos" to arr(motosDe(uid).map(::motoJson))))

    /** Una sola moto activa; su marca y modelo son los del perfil (la moto que se muestra en posteos). */
    private fun activar(uid: Int, activa: Moto?) {
        motosDe(uid).forEach { it.activa = it === activa }
        Social.usuarios[uid]?.let { it.motoMarca = activa?.marca; it.motoModelo = activa?.modelo }
    }

    private fun aplicar(m: Moto, c: JSONObject) {
        val marca = if (c.has("marca")) texto(c, "marca") else m.marca
        val modelo = if (c.has("modelo")) texto(c, "modelo") else m.modelo
        val alias = if (c.has("alias")) texto(c, "alias") else m.alias
        val anio = when {
            !c.has("anio") -> m.anio
            c.isNull("anio") -> null
            else -> c.optInt("anio", -1).takeIf { it in 1900..Year.now().value + 1 } ?: throw Falla(400, "anio_invalido")
        }
        if (marca == null && modelo == null && alias == null) throw Falla(400, "moto_vacia")
        m.marca = marca; m.modelo = modelo; m.alias = alias; m.anio = anio
        if (c.has("foto_url")) m.fotoUrl = texto(c, "foto_url")
    }

    private fun miMoto(p: Pedido, uid: Int): Moto = motos[p.vInt("id")]?.takeIf { it.uid == uid } ?: throw Falla(404, "moto_no_encontrada")

    // --- recorridos ---
    private fun recorridoJson(r: Recorrido) = obj("id" to r.id, "distancia_km" to r.km, "duracion_seg" to r.duracionSeg,
        "fecha_inicio" to r.inicio, "fecha_fin" to r.fin, "creado_en" to r.creado)

    fun registrar(r: Rutas) {
        r.put("/api/me/perfil") { p ->
            val u = Social.yo(p)
            val c = p.cuerpo
            if (c.has("username")) {
                val nuevo = texto(c, "username")
                if (nuevo != null && Social.usuarios.values.any { it.id != u.id && it.username.equals(nuevo, ignoreCase = true) })
                    throw Falla(409, "username_ocupado")
                u.username = nuevo
            }
            if (c.has("moto_marca")) u.motoMarca = texto(c, "moto_marca")
            if (c.has("moto_modelo")) u.motoModelo = texto(c, "moto_modelo")
            if (c.has("estilo")) u.estilo = texto(c, "estilo")
            if (c.has("foto_url")) u.fotoUrl = texto(c, "foto_url")
            if (c.has("bio")) u.bio = texto(c, "bio")
            ok(obj("ok" to true, "perfil" to Social.perfilJson(u)))
        }

        r.get("/api/me/motos") { p -> garage(Social.yo(p).id) }
        r.post("/api/me/motos") { p ->
            val u = Social.yo(p)
            if (motosDe(u.id).size >= MAX_MOTOS) throw Falla(400, "demasiadas_motos")
            val m = Moto(Social.nuevoId(), u.id)
            aplicar(m, p.cuerpo)
            motos[m.id] = m
            // La primera moto es la activa; después, la que llega con activa=true.
            if (p.cuerpo.optBoolean("activa", false) || motosDe(u.id).none { it.activa }) activar(u.id, m)
            ok(obj("ok" to true, "moto" to motoJson(m)), 201)
        }
        r.put("/api/me/motos/{id}") { p ->
            val u = Social.yo(p)
            val m = miMoto(p, u.id)
            aplicar(m, p.cuerpo)
            // La activa no se desmarca: sólo se promueve otra.
            if (m.activa || p.cuerpo.optBoolean("activa", false)) activar(u.id, m)
            ok(obj("ok" to true, "moto" to motoJson(m)))
        }
        r.post("/api/me/motos/{id}/activa") { p ->
            val u = Social.yo(p)
            activar(u.id, miMoto(p, u.id))
            garage(u.id)
        }
        r.delete("/api/me/motos/{id}") { p ->
            val u = Social.yo(p)
            val m = miMoto(p, u.id)
            motos.remove(m.id)
            if (m.activa) activar(u.id, motosDe(u.id).firstOrNull())
            garage(u.id)
        }

        r.get("/api/me/privacidad") { p ->
            val pr = privacidades.getOrPut(Social.yo(p).id) { Privacidad() }
            ok(conCopia("privacidad", obj("compartir_grupo" to pr.compartirGrupo, "radar_visible" to pr.radarVisible)))
        }
        r.put("/api/me/privacidad") { p ->
            val pr = privacidades.getOrPut(Social.yo(p).id) { Privacidad() }
            if (p.cuerpo.has("compartir_grupo")) pr.compartirGrupo = p.cuerpo.optBoolean("compartir_grupo")
            if (p.cuerpo.has("radar_visible")) pr.radarVisible = p.cuerpo.optBoolean("radar_visible")
            ok(conCopia("privacidad", obj("compartir_grupo" to pr.compartirGrupo, "radar_visible" to pr.radarVisible)))
        }

        r.post("/api/posicion") { p ->
            val u = Social.yo(p)
            val lat = p.cuerpo.optDouble("lat"); val lon = p.cuerpo.optDouble("lon")
            if (lat.isNaN() || lon.isNaN() || abs(lat) > 90 || abs(lon) > 180) throw Falla(400, "coordenadas_invalidas")
            posiciones[u.id] = Posicion(lat, lon, p.cuerpo.optDouble("rumbo").takeUnless { it.isNaN() },
                p.cuerpo.optDouble("velocidad").takeUnless { it.isNaN() }, System.currentTimeMillis())
            ok()
        }
        // Radar recíproco: sólo quien aparece en el radar ve a los demás que aparecen.
        r.get("/api/radar") { p ->
            val u = Social.yo(p)
            if (!radarVisible(u.id)) throw Falla(403, "radar_apagado")
            val radioM = (p.q("r")?.toIntOrNull() ?: 5000).coerceIn(100, 50_000)
            val ahora = System.currentTimeMillis()
            fun vigente(pos: Posicion) = ahora - pos.ms <= VIGENCIA_POSICION_MS
            val qLat = p.q("lat")?.toDoubleOrNull(); val qLon = p.q("lon")?.toDoubleOrNull()
            val centro = if (qLat != null && qLon != null) Posicion(qLat, qLon, null, null, ahora)
                else posiciones[u.id]?.takeIf(::vigente) ?: throw Falla(409, "sin_posicion")
            val cercanos = posiciones.entries
                .filter { (id, pos) -> id != u.id && vigente(pos) && radarVisible(id) && Social.usuarios.containsKey(id) && !SocialMuro.bloqueados(u.id, id) }
                .map { (id, pos) -> Triple(id, pos, distanciaKm(centro.lat, centro.lon, pos.lat, pos.lon) * 1000) }
                .filter { it.third <= radioM }.sortedBy { it.third }
                .map { (id, pos, _) -> riderJson(id, pos, centro.lat, centro.lon) }
            ok(conCopia("posiciones", obj("centro" to obj("lat" to centro.lat, "lon" to centro.lon), "radio_m" to radioM,
                "ttl_seg" to TTL_SEG, "cercanos" to arr(cercanos))))
        }

        r.post("/api/recorridos") { p ->
            val u = Social.yo(p)
            val km = p.cuerpo.optDouble("distancia_km")
            if (km.isNaN() || km.isInfinite() || km <= 0) throw Falla(400, "distancia_invalida")
            val rec = Recorrido(Social.nuevoId(), u.id, km, p.cuerpo.optInt("duracion_seg", 0).coerceAtLeast(0),
                texto(p.cuerpo, "fecha_inicio"), texto(p.cuerpo, "fecha_fin"), Social.fecha(), System.currentTimeMillis())
            recorridos.add(rec)
            ok(obj("ok" to true, "recorrido" to recorridoJson(rec)), 201)
        }
        r.get("/api/me/stats") { p ->
            val mios = recorridos.filter { it.uid == Social.yo(p).id }
            ok(conCopia("stats", obj("km_total" to redondo(mios.sumOf { it.km }), "recorridos_count" to mios.size,
                "duracion_total_seg" to mios.sumOf { it.duracionSeg }, "recorrido_mas_largo_km" to redondo(mios.maxOfOrNull { it.km } ?: 0.0),
                "ultimos" to arr(mios.sortedByDescending { it.id }.take(10).map(::recorridoJson)))))
        }
        // Ranking de km del mes en curso (el único período que pide la app).
        r.get("/api/ranking/km") { p ->
            val u = Social.yo(p)
            val mes = YearMonth.now()
            val filas = recorridos
                .filter { YearMonth.from(Instant.ofEpochMilli(it.ms).atZone(ZoneId.systemDefault())) == mes }
                .filter { Social.usuarios.containsKey(it.uid) && !SocialMuro.bloqueados(u.id, it.uid) }
                .groupBy { it.uid }.map { (uid, rs) -> Triple(Social.usuarios.getValue(uid), rs.sumOf { it.km }, rs.size) }
                .sortedByDescending { it.second }.take(50)
            ok(obj("ranking" to arr(filas.mapIndexed { i, (us, km, n) ->
                obj("puesto" to i + 1, "username" to us.username, "moto" to Social.moto(us), "km_total" to redondo(km), "recorridos_count" to n)
            })))
        }

        Social.alBorrarCuenta.add { uid ->
            posiciones.remove(uid); privacidades.remove(uid)
            motos.values.removeIf { it.uid == uid }
            recorridos.removeIf { it.uid == uid }
        }
    }
}
