// Stand-in server (not part of the app): /mapas and /packs replace the hosts of the offline map packs
// (mapa/MapaOffline) and of the routing graph packs (mapa/MotorRutaOffline). The files and their exact sizes are
// listed in stubs/server/packs.tsv; each is generated on request (deterministic bytes; a /packs file is a valid
// tar.gz of tile files), with `Range: bytes=N-` answered 206 so a download can resume.
package stubserver

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

object Packs {
    /** prefijo ("/mapas", "/packs") -> archivo -> bytes. */
    private val catalogo by lazy {
        datos("packs.tsv").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
            .groupBy({ "/" + it[0] }, { it[1] to it[2].trim().toLong() }).mapValues { it.value.toMap() }
    }

    fun registrar(r: Rutas) {
        r.get("/{archivo}") { p ->
            val total = catalogo[p.prefijo]?.get(p.v("archivo")) ?: throw Falla(404, "no_encontrado")
            val rango = Regex("bytes=(\\d+)-(\\d*)").matchEntire(p.header("Range")?.trim() ?: "")
            val desde = rango?.groupValues?.get(1)?.toLong() ?: 0L
            val hasta = rango?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
            if (desde > hasta) return@get Respuesta(416, ByteArray(0), "text/plain", mapOf("Content-Range" to "bytes */$total"))
            val grafo = p.prefijo == "/packs"
            val semilla = p.v("archivo").hashCode().toLong() shl 20
            Respuesta(if (rango != null) 206 else 200, ByteArray(0), if (grafo) "application/gzip" else "application/octet-stream",
                mapOf("Accept-Ranges" to "bytes") + (if (rango != null) mapOf("Content-Range" to "bytes $desde-$hasta/$total") else emptyMap()),
                hasta - desde + 1) { o ->
                if (grafo) o.write(tarGz(p.v("archivo"), total, semilla), desde.toInt(), (hasta - desde + 1).toInt())
                else {
                    val buf = ByteArray(65536); var i = desde
                    while (i <= hasta) {
                        val n = minOf(buf.size.toLong(), hasta - i + 1).toInt()
                        for (k in 0 until n) buf[k] = byteEn(semilla, i + k)
                        o.write(buf, 0, n); i += n
                    }
                }
            }
        }
    }

    private fun byteEn(semilla: Long, i: Long): Byte = (((i + semilla) * -7046029254386353131L) ushr 56).toByte()

    /** gzip de exactamente `total` bytes: un tar guardado en bloques deflate sin comprimir; un comentario del
     *  gzip completa los bytes que el tar (múltiplo de 512) no llena. */
    private fun tarGz(archivo: String, total: Long, semilla: Long): ByteArray {
        fun bloques(t: Long) = (t + 65534) / 65535
        var t = (total - 18) / 512 * 512
        while (18 + t + 5 * bloques(t) > total) t -= 512
        val relleno = (total - 18 - t - 5 * bloques(t)).toInt()
        val tar = tar(archivo.substringBefore('.'), t.toInt(), semilla)
        val out = ByteArrayOutputStream(total.toInt())
        fun le(v: Long, n: Int) { for (k in 0 until n) out.write((v shr (8 * k)).toInt() and 0xff) }
        out.write(byteArrayOf(0x1f, 0x8b.toByte(), 8, if (relleno > 0) 16 else 0, 0, 0, 0, 0, 0, 3))
        if (relleno > 0) { out.write(ByteArray(relleno - 1) { ' '.code.toByte() }); out.write(0) }
        var i = 0
        while (i < tar.size) {
            val n = minOf(65535, tar.size - i)
            out.write(if (i + n == tar.size) 1 else 0); le(n.toLong(), 2); le(n.inv().toLong(), 2)
            out.write(tar, i, n); i += n
        }
        le(CRC32().apply { update(tar) }.value, 4); le(t, 4)
        return out.toByteArray()
    }

    /** Tar USTAR de `t` bytes: tiles de ~2 MB (nombres de 100 caracteres bajo tiles/<id>/) y los dos bloques vacíos. */
    private fun tar(id: String, t: Int, semilla: Long): ByteArray {
        val tar = ByteArray(t)
        val bloques = t / 512 - 2
        val n = maxOf(1, bloques / 4000)
        var pos = 0
        for (k in 0 until n) {
            val datos = (if (k == n - 1) bloques - pos / 512 else bloques / n) - 1
            cabecera(tar, pos, "tiles/$id/" + k.toString().padStart(93 - id.length, '0'), datos * 512L)
            pos += 512
            for (j in pos until pos + datos * 512) tar[j] = byteEn(semilla, j.toLong())
            pos += datos * 512
        }
        return tar
    }

    private fun cabecera(b: ByteArray, at: Int, nombre: String, tam: Long) {
        fun put(off: Int, s: String) = s.toByteArray(Charsets.US_ASCII).copyInto(b, at + off)
        put(0, nombre); put(100, "0000644\u0000"); put(108, "0000000\u0000"); put(116, "0000000\u0000")
        put(124, tam.toString(8).padStart(11, '0') + " "); put(136, 1735689600L.toString(8).padStart(11, '0') + "\u0000")
        put(148, "        "); put(156, "0"); put(257, "ustar\u000000")
        put(148, (0 until 512).sumOf { b[at + it].toInt() and 0xff }.toString(8).padStart(6, '0') + "\u0000 ")
    }
}
