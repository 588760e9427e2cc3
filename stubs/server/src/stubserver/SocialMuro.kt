// Stand-in server (not part of the app): the social API's wall under /social — uploads (served back at
// /social/archivos/...), posts, likes, comments, stories, reports and blocks, with the rules the app implies.
// Replaces the real social backend's wall; state lives in memory.
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

object SocialMuro {
    class Archivo(val nombre: String, val dueno: Int, val tipo: String, val datos: ByteArray, val esVideo: Boolean, val duracionSeg: Int)
    class Media(val id: Int, val url: String, val tipo: String, val orden: Int, val duracionSeg: Int?, val bytes: Long?)
    class Post(val id: Int, val autor: Int, val texto: String?, val media: List<Media>, val creado: String) { val likes = HashSet<Int>() }
    class Comentario(val id: Int, val post: Int, val autor: Int, val texto: String, val creado: String)
    class Historia(val id: Int, val autor: Int, val url: String, val tipo: String, val texto: String?, val duracionSeg: Int?,
                   val creado: String, val expiraMs: Long)
    class Reporte(val id: Int, val de: Int, val tipo: String, val objetoId: Int, val motivo: String, val detalle: String?, val ms: Long)
    class Bloqueo(val de: Int, val a: Int, val creado: String)

    const val MAX_IMAGEN = 5 * 1024 * 1024
    const val MAX_VIDEO = 50 * 1024 * 1024
    const val MAX_SEG_VIDEO = 60
    const val MAX_MEDIA = 10
    const val MAX_TEXTO = 2000
    const val MAX_COMENTARIO = 1000
    const val VIDA_HISTORIA_MS = 24L * 3600 * 1000
    /** Más de 10 reportes por minuto: demasiados_reportes. */
    const val REPORTES_POR_MINUTO = 10

    val archivos = HashMap<String, Archivo>()
    val posts = HashMap<Int, Post>()
    val comentarios = HashMap<Int, Comentario>()
    val historias = HashMap<Int, Historia>()
    val reportes = ArrayList<Reporte>()
    val bloqueos = ArrayList<Bloqueo>()

    /** Si a bloqueó a b o b a a: dejan de verse. */
    fun bloqueados(a: Int, b: Int): Boolean = bloqueos.any { (it.de == a && it.a == b) || (it.de == b && it.a == a) }

    /** Un archivo subido a partir de su URL absoluta (o null si no es de acá). */
    fun archivoDeUrl(url: String?): Archivo? = url?.substringBefore('?')?.substringAfterLast('/')?.let { archivos[it] }

    /** Tipo de objeto reportable -> (id, quien reporta) -> existe y lo ve. Otras áreas agregan los suyos. */
    val reportables = hashMapOf<String, (Int, Int) -> Boolean>(
        "post" to { id, u -> posts[id]?.let { !bloqueados(u, it.autor) } == true },
        "foto" to { id, u -> posts.values.any { po -> !bloqueados(u, po.autor) && po.media.any { it.id == id && it.tipo == "foto" } } },
        "comentario" to { id, u -> comentarios[id]?.let { !bloqueados(u, it.autor) } == true },
        "historia" to { id, u -> purgarHistorias(); historias[id]?.let { !bloqueados(u, it.autor) } == true },
        "usuario" to { id, _ -> Social.usuarios.containsKey(id) },
        "empresa" to { _, _ -> true },
        "resena" to { _, _ -> true },
    )

    private fun ahora() = System.currentTimeMillis()
    private fun texto(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).trim().ifEmpty { null }
    private fun autor(uid: Int): JSONObject? = Social.usuarios[uid]?.let(Social::autorJson)

    private fun postJson(p: Post, yo: Int) = obj("id" to p.id, "texto" to p.texto,
        "media" to arr(p.media.map { m -> obj("id" to m.id, "url" to m.url, "tipo" to m.tipo, "orden" to m.orden,
            "duracion_seg" to m.duracionSeg, "bytes" to m.bytes) }),
        "creado_en" to p.creado, "autor" to autor(p.autor), "likes" to p.likes.size, "me_gusta" to (yo in p.likes),
        "comentarios" to comentarios.values.count { it.post == p.id && !bloqueados(yo, it.autor) })

    private fun comentarioJson(c: Comentario) = obj("id" to c.id, "texto" to c.texto,
        "creado_en" to c.creado, "autor" to autor(c.autor))

    private fun historiaJson(h: Historia) = obj("id" to h.id, "url" to h.url, "tipo" to h.tipo, "texto" to h.texto,
        "duracion_seg" to h.duracionSeg, "creado_en" to h.creado, "expira_ms" to h.expiraMs)

    private fun purgarHistorias() { historias.values.removeIf { it.expiraMs <= ahora() } }

    /** Página de a `limit` (20 por defecto), de la más nueva a la más vieja; `antes_de` = ids menores. */
    private fun <T> pagina(p: Pedido, clave: String, items: List<T>, id: (T) -> Int, json: (T) -> JSONObject): Respuesta {
        val limite = (p.q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val antes = p.q("antes_de")?.toIntOrNull()?.takeIf { it > 0 }
        val todos = items.filter { antes == null || id(it) < antes }.sortedByDescending(id)
        val pag = todos.take(limite)
        val sig = if (todos.size > limite) id(pag.last()) else null
        return ok(obj(clave to arr(pag.map(json)), "siguiente_cursor" to sig, "siguiente_antes_de" to sig))
    }

    private fun postVisible(p: Pedido, yo: Int): Post =
        posts[p.vInt("id")]?.takeIf { !bloqueados(yo, it.autor) } ?: throw Falla(404, "post_no_encontrado")

    // --- subidas ------------------------------------------------------------------

    /** La única parte de un multipart/form-data: nombre del campo, tipo declarado y bytes. */
    private class Parte(val campo: String, val tipo: String?, val datos: ByteArray)

    private fun parteUnica(p: Pedido): Parte? {
        val b = Regex("boundary=\"?([^\";]+)\"?").find(p.header("Content-Type") ?: return null)?.groupValues?.get(1) ?: return null
        val txt = String(p.bytes, Charsets.ISO_8859_1)   // un char por byte: los índices son posiciones en bytes
        val delim = "--$b"
        val ini = txt.indexOf(delim).takeIf { it >= 0 } ?: return null
        val finCab = txt.indexOf("\r\n\r\n", ini).takeIf { it >= 0 } ?: return null
        val cab = txt.substring(ini + delim.length, finCab)
        val fin = txt.indexOf("\r\n$delim", finCab + 4).takeIf { it >= 0 } ?: return null
        val campo = Regex("[;\\s]name=\"([^\"]*)\"").find(cab)?.groupValues?.get(1) ?: return null
        val tipo = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(cab)?.groupValues?.get(1)?.trim()?.lowercase()
        return Parte(campo, tipo, p.bytes.copyOfRange(finCab + 4, fin))
    }

    private fun empieza(d: ByteArray, desde: Int, vararg b: Int) = d.size >= desde + b.size && b.indices.all { d[desde + it] == b[it].toByte() }
    private fun ascii(d: ByteArray, desde: Int, s: String) = empieza(d, desde, *s.map { it.code }.toIntArray())

    /** Extensión por los bytes mágicos: JPG, PNG o WEBP; null si no es ninguna. */
    private fun extensionImagen(d: ByteArray): String? = when {
        empieza(d, 0, 0xFF, 0xD8, 0xFF) -> "jpg"
        empieza(d, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "png"
        ascii(d, 0, "RIFF") && ascii(d, 8, "WEBP") -> "webp"
        else -> null
    }

    private fun u32(d: ByteArray, i: Int): Long = (0 until 4).fold(0L) { a, k -> (a shl 8) or (d[i + k].toLong() and 0xFF) }

    /** Rango del contenido de la primera caja `tipo` (MP4/ISO BMFF) entre desde y hasta, o null. */
    private fun caja(d: ByteArray, desde: Int, hasta: Int, tipo: String): IntRange? {
        var i = desde
        while (i + 8 <= hasta) {
            var tam = u32(d, i); var cab = 8
            if (tam == 1L) { if (i + 16 > hasta) return null; tam = (u32(d, i + 8) shl 32) or u32(d, i + 12); cab = 16 }
            else if (tam == 0L) tam = (hasta - i).toLong()
            if (tam < cab || i + tam > hasta) return null
            if (ascii(d, i + 4, tipo)) return (i + cab) until (i + tam).toInt()
            i += tam.toInt()
        }
        return null
    }

    /** Duración (s, redondeo hacia arriba) leída del `mvhd` dentro del `moov`; 0 si no está. */
    private fun duracionMp4(d: ByteArray): Int {
        val moov = caja(d, 0, d.size, "moov") ?: return 0
        val mvhd = caja(d, moov.first, moov.last + 1, "mvhd") ?: return 0
        val o = mvhd.first
        val v1 = d[o].toInt() == 1
        if (mvhd.last + 1 < o + if (v1) 32 else 20) return 0
        val escala = if (v1) u32(d, o + 20) else u32(d, o + 12)
        val dur = if (v1) (u32(d, o + 24) shl 32) or u32(d, o + 28) else u32(d, o + 16)
        return if (escala <= 0 || dur <= 0 || (!v1 && dur == 0xFFFFFFFFL)) 0 else ceil(dur.toDouble() / escala).toInt()
    }

    private fun guardar(p: Pedido, yo: Int, ext: String, tipo: String, datos: ByteArray, esVideo: Boolean, dur: Int): String {
        val nombre = java.util.UUID.randomUUID().toString().replace("-", "") + "." + ext
        archivos[nombre] = Archivo(nombre, yo, tipo, datos, esVideo, dur)
        return p.base() + p.prefijo + "/archivos/" + nombre
    }

    private fun servirArchivo(p: Pedido): Respuesta {
        val a = archivos[p.v("nombre")] ?: throw Falla(404, "archivo_no_encontrado")
        val n = a.datos.size
        val rango = p.header("Range")?.trim()?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it) }
            ?: return Respuesta(200, a.datos, a.tipo, mapOf("Accept-Ranges" to "bytes"))
        val (s, e) = rango.destructured
        val ini = if (s.isEmpty()) maxOf(0, n - (e.toIntOrNull() ?: 0)) else s.toIntOrNull() ?: n
        val fin = if (s.isEmpty()) n - 1 else minOf(n - 1, e.toIntOrNull() ?: (n - 1))
        if (ini > fin) return Respuesta(416, ByteArray(0), a.tipo, mapOf("Content-Range" to "bytes */$n"))
        return Respuesta(206, a.datos.copyOfRange(ini, fin + 1), a.tipo,
            mapOf("Content-Range" to "bytes $ini-$fin/$n", "Accept-Ranges" to "bytes"))
    }

    fun registrar(r: Rutas) {
        r.post("/api/upload") { p ->
            val u = Social.yo(p)
            val parte = parteUnica(p)?.takeIf { it.campo == "imagen" && it.datos.isNotEmpty() } ?: throw Falla(400, "falta_imagen")
            if (parte.datos.size > MAX_IMAGEN) throw Falla(413, "imagen_muy_grande")
            if (parte.tipo != null && parte.tipo !in listOf("image/jpeg", "image/jpg", "image/png", "image/webp"))
                throw Falla(415, "formato_no_soportado")
            val ext = extensionImagen(parte.datos) ?: throw Falla(415, "contenido_invalido")
            val tipo = if (ext == "jpg") "image/jpeg" else "image/$ext"
            ok(obj("ok" to true, "url" to guardar(p, u.id, ext, tipo, parte.datos, false, 0)), 201)
        }
        r.post("/api/upload/video") { p ->
            val u = Social.yo(p)
            val parte = parteUnica(p)?.takeIf { it.campo == "video" && it.datos.isNotEmpty() } ?: throw Falla(400, "falta_video")
            if (parte.datos.size > MAX_VIDEO) throw Falla(413, "archivo_muy_grande")
            if (parte.tipo != null && parte.tipo != "video/mp4") throw Falla(415, "tipo_no_permitido")
            if (!ascii(parte.datos, 4, "ftyp")) throw Falla(415, "video_invalido")
            val dur = duracionMp4(parte.datos)
            if (dur > MAX_SEG_VIDEO) throw Falla(400, "video_muy_largo")
            val url = guardar(p, u.id, "mp4", "video/mp4", parte.datos, true, dur)
            ok(obj("ok" to true, "url" to url, "duracion_seg" to dur, "bytes" to parte.datos.size.toLong()), 201)
        }
        r.get("/archivos/{nombre}") { p -> servirArchivo(p) }

        // --- posteos ---
        r.get("/api/posts") { p ->
            val u = Social.yo(p)
            pagina(p, "posts", posts.values.filter { !bloqueados(u.id, it.autor) }, { it.id }) { postJson(it, u.id) }
        }
        r.post("/api/posts") { p ->
            val u = Social.yo(p)
            val texto = texto(p.cuerpo, "texto")
            val lista = p.cuerpo.opt("media")
            if (lista != null && lista != JSONObject.NULL && lista !is JSONArray) throw Falla(400, "media_invalida")
            val items = (lista as? JSONArray)?.let { a -> List(a.length()) { a.optJSONObject(it) ?: throw Falla(400, "media_invalida") } }
                ?: emptyList()
            if (texto == null && items.isEmpty()) throw Falla(400, "post_vacio")
            if (texto != null && texto.length > MAX_TEXTO) throw Falla(400, "texto_muy_largo")
            val subidos = items.map { m ->
                val tipo = m.optString("tipo", "foto")
                archivoDeUrl(texto(m, "url"))?.takeIf { tipo in listOf("foto", "video") && it.esVideo == (tipo == "video") }
                    ?: throw Falla(400, "media_invalida")
            }
            val videos = subidos.count { it.esVideo }
            if (videos > 0 && videos < subidos.size) throw Falla(400, "media_mixta")
            if (subidos.size > MAX_MEDIA || videos > 1) throw Falla(400, "demasiada_media")
            // La duración medida al subir manda; si no se pudo leer, la que manda la app.
            val durs = items.indices.map { i -> subidos[i].duracionSeg.takeIf { it > 0 } ?: items[i].optInt("duracion_seg", 0) }
            if (durs.any { it > MAX_SEG_VIDEO }) throw Falla(400, "video_muy_largo")
            val media = items.indices.map { i ->
                val v = subidos[i].esVideo
                Media(Social.nuevoId(), items[i].optString("url").trim(), if (v) "video" else "foto", i,
                    if (v) durs[i].takeIf { it > 0 } else null, if (v) subidos[i].datos.size.toLong() else null)
            }
            val post = Post(Social.nuevoId(), u.id, texto, media, Social.fecha())
            posts[post.id] = post
            ok(obj("ok" to true, "post" to postJson(post, u.id)), 201)
        }
        r.delete("/api/posts/{id}") { p ->
            val u = Social.yo(p)
            val post = postVisible(p, u.id)
            if (post.autor != u.id) throw Falla(403, "no_es_tuyo")
            posts.remove(post.id)
            comentarios.values.removeIf { it.post == post.id }
            ok()
        }
        r.post("/api/posts/{id}/like") { p ->
            val u = Social.yo(p)
            val post = postVisible(p, u.id)
            post.likes.add(u.id)
            ok(obj("ok" to true, "me_gusta" to true, "likes" to post.likes.size))
        }
        r.delete("/api/posts/{id}/like") { p ->
            val u = Social.yo(p)
            val post = postVisible(p, u.id)
            post.likes.remove(u.id)
            ok(obj("ok" to true, "me_gusta" to false, "likes" to post.likes.size))
        }

        // --- comentarios ---
        r.get("/api/posts/{id}/comentarios") { p ->
            val u = Social.yo(p)
            val post = postVisible(p, u.id)
            pagina(p, "comentarios", comentarios.values.filter { it.post == post.id && !bloqueados(u.id, it.autor) }, { it.id },
                ::comentarioJson)
        }
        r.post("/api/posts/{id}/comentarios") { p ->
            val u = Social.yo(p)
            val post = postVisible(p, u.id)
            val texto = texto(p.cuerpo, "texto") ?: throw Falla(400, "comentario_vacio")
            if (texto.length > MAX_COMENTARIO) throw Falla(400, "comentario_muy_largo")
            val c = Comentario(Social.nuevoId(), post.id, u.id, texto, Social.fecha())
            comentarios[c.id] = c
            ok(obj("ok" to true, "comentario" to comentarioJson(c)), 201)
        }
        r.delete("/api/comentarios/{id}") { p ->
            val u = Social.yo(p)
            val c = comentarios[p.vInt("id")]?.takeIf { !bloqueados(u.id, it.autor) } ?: throw Falla(404, "comentario_no_encontrado")
            // Lo borra quien lo escribió o el dueño del posteo.
            if (c.autor != u.id && posts[c.post]?.autor != u.id) throw Falla(403, "no_es_tuyo")
            comentarios.remove(c.id)
            ok()
        }

        // --- historias (vencen a las 24 h) ---
        r.get("/api/historias") { p ->
            val u = Social.yo(p)
            purgarHistorias()
            val grupos = historias.values.filter { !bloqueados(u.id, it.autor) && Social.usuarios.containsKey(it.autor) }
                .groupBy { it.autor }.entries
                .sortedWith(compareBy({ it.key != u.id }, { -it.value.maxOf { h -> h.id } }))   // las mías primero
                .map { (a, hs) ->
                    val us = Social.usuarios.getValue(a)
                    obj("autor" to obj("usuario_id" to a, "username" to us.username, "foto_url" to us.fotoUrl),
                        "historias" to arr(hs.sortedBy { it.id }.map(::historiaJson)))
                }
            ok(obj("autores" to arr(grupos), "grupos" to arr(grupos)))
        }
        r.get("/api/me/historias") { p ->
            val u = Social.yo(p)
            purgarHistorias()
            ok(obj("historias" to arr(historias.values.filter { it.autor == u.id }.sortedByDescending { it.id }.map(::historiaJson))))
        }
        r.post("/api/historias") { p ->
            val u = Social.yo(p)
            val tipo = p.cuerpo.optString("tipo", "foto")
            val a = archivoDeUrl(texto(p.cuerpo, "url"))
                ?.takeIf { tipo in listOf("imagen", "foto", "video") && it.esVideo == (tipo == "video") }
                ?: throw Falla(400, "media_invalida")
            val dur = if (a.esVideo) (a.duracionSeg.takeIf { it > 0 } ?: p.cuerpo.optInt("duracion_seg", 0)) else 0
            if (dur > MAX_SEG_VIDEO) throw Falla(400, "video_muy_largo")
            val h = Historia(Social.nuevoId(), u.id, p.cuerpo.optString("url").trim(), if (a.esVideo) "video" else "foto",
                texto(p.cuerpo, "texto"), dur.takeIf { it > 0 }, Social.fecha(), ahora() + VIDA_HISTORIA_MS)
            historias[h.id] = h
            ok(obj("ok" to true, "historia" to historiaJson(h)), 201)
        }
        r.delete("/api/historias/{id}") { p ->
            val u = Social.yo(p)
            purgarHistorias()
            val h = historias[p.vInt("id")]?.takeIf { !bloqueados(u.id, it.autor) } ?: throw Falla(404, "historia_no_encontrada")
            if (h.autor != u.id) throw Falla(403, "no_es_tuyo")
            historias.remove(h.id)
            ok()
        }

        // --- reportes y bloqueos ---
        r.post("/api/reportes") { p ->
            val u = Social.yo(p)
            val tipo = p.cuerpo.optString("tipo_objeto").trim()
            val id = p.cuerpo.optInt("objeto_id", 0)
            val existe = reportables[tipo] ?: throw Falla(400, "tipo_objeto_invalido")
            if (id <= 0) throw Falla(400, "objeto_invalido")
            val motivo = texto(p.cuerpo, "motivo") ?: throw Falla(400, "motivo_requerido")
            if (!existe(id, u.id)) throw Falla(404, "objeto_no_encontrado")
            if (reportes.any { it.de == u.id && it.tipo == tipo && it.objetoId == id }) throw Falla(409, "ya_reportado")
            if (reportes.count { it.de == u.id && ahora() - it.ms < 60_000 } >= REPORTES_POR_MINUTO) throw Falla(429, "demasiados_reportes")
            reportes.add(Reporte(Social.nuevoId(), u.id, tipo, id, motivo, texto(p.cuerpo, "detalle")?.take(1000), ahora()))
            ok(obj("ok" to true), 201)
        }
        r.post("/api/usuarios/{id}/bloquear") { p ->
            val u = Social.yo(p)
            val otro = p.vInt("id")
            if (otro == u.id) throw Falla(400, "no_podes_bloquearte")
            if (!Social.usuarios.containsKey(otro)) throw Falla(404, "usuario_no_encontrado")
            if (bloqueos.any { it.de == u.id && it.a == otro }) throw Falla(409, "ya_bloqueado")
            bloqueos.add(Bloqueo(u.id, otro, Social.fecha()))
            ok(obj("ok" to true), 201)
        }
        r.delete("/api/usuarios/{id}/bloquear") { p ->
            val u = Social.yo(p)
            val otro = p.vInt("id")
            if (!bloqueos.removeIf { it.de == u.id && it.a == otro }) throw Falla(404, "sin_bloqueo")
            ok()
        }
        r.get("/api/me/bloqueos") { p ->
            val u = Social.yo(p)
            ok(obj("bloqueos" to arr(bloqueos.filter { it.de == u.id }.reversed().mapNotNull { b ->
                Social.usuarios[b.a]?.let { obj("usuario_id" to it.id, "username" to it.username, "creado_en" to b.creado) }
            })))
        }

        Social.alBorrarCuenta.add { uid ->
            val suyos = posts.values.filter { it.autor == uid }.map { it.id }.toSet()
            suyos.forEach { posts.remove(it) }
            comentarios.values.removeIf { it.autor == uid || it.post in suyos }
            posts.values.forEach { it.likes.remove(uid) }
            historias.values.removeIf { it.autor == uid }
            reportes.removeIf { it.de == uid }
            bloqueos.removeIf { it.de == uid || it.a == uid }
            archivos.values.removeIf { it.dueno == uid }
        }
    }
}
