/*
 * Wraps a JSON-over-HTTP backend in one singleton. Each public call builds a path, which may carry
 * its own query string, and an optional JSONObject body, then hands them to pedir. pedir runs
 * ejecutar on a new Thread and posts the resulting Resp back through a main-looper Handler, so
 * every callback runs on the UI thread. leerResp turns the status code and body into Resp, filling
 * error only for non-2xx answers or "sin_red" on transport failure. The bearer token is held in
 * memory and in a private SharedPreferences file, and init or hayToken must run before
 * authenticated calls to load it. Uploads build their own multipart body, and mensajeAmable turns
 * Resp error codes into user-facing Spanish text.
 */
package info.milaren.moteros.social

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la API social. Todo async → callbacks en el hilo UI.
 * El token se guarda en su propio prefs.
 */
object SocialApi {

    // Base del API social.
    val BASE = System.getProperty("moteros.social", "https://api.moteros-social.example/social")
    /**
     * SharedPreferences file shared by the session token and the pending invite code, so both live
     * in the same private file.
     */
    private const val PREFS = "senda_social"
    /**
     * Serves twice: as the preferences key for the stored token and as the JSON field read from
     * register and login responses.
     */
    private const val KEY_TOKEN = "token"
    /**
     * Sent as User-Agent on every request, from both ejecutar and subirMultipart.
     */
    private const val UA = "MoterosSocial/1.0 (info.milaren.moteros)"
    /**
     * Log tag for the Log.e calls made when a request or upload throws.
     */
    private const val TAG = "SocialApi"
    /**
     * Header name that carries the ownerToken or viewToken in the compartir calls, sent in
     * addition to the bearer Authorization header.
     */
    private const val H_SHARE = "x-share-token"

    /** Resultado de una llamada HTTP. [ok]=2xx. [sinRed]=error de transporte/timeout. */
    data class Resp(
        val ok: Boolean,
        val http: Int,
        val body: JSONObject?,
        val error: String?,
        val mensaje: String?,
    ) { val sinRed get() = error == "sin_red" }

    /**
     * Handler bound to the main looper; workers post their callbacks through it, so cb never runs
     * on the worker thread that did the I/O.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * In-memory copy of the token, read by pedir and the upload methods at call time. It stays
     * null until init loads it or guardarToken sets it, so calls made before either send no
     * Authorization header.
     */
    private var token: String? = null
    /**
     * Guards init so preferences are read at most once. olvidarToken leaves this true, so a later
     * init does not reload a stale value from disk.
     */
    private var inicializado = false

    /** Carga el token guardado (una sola vez). */
    fun init(ctx: Context) {
        // Later calls return at once. This is safe because guardarToken and olvidarToken update
        // memory and disk together, so memory never lags behind what was written.
        if (inicializado) return
        // A missing key yields null, which hayToken treats as "no session".
        token = prefs(ctx).getString(KEY_TOKEN, null)
        inicializado = true
    }

    /**
     * Calls init first, so it works as the very first call into the object. A blank stored token
     * counts as no token, e.g. "" gives false.
     */
    fun hayToken(ctx: Context): Boolean { init(ctx); return !token.isNullOrBlank() }

    /**
     * Stores a token returned by register or login; reached only with non-blank values from those
     * callers.
     */
    internal fun guardarToken(ctx: Context, nuevoToken: String) {
        // Memory is updated synchronously, so any request started right after, even before the
        // preferences write lands, already sends the new token.
        token = nuevoToken
        // apply() writes to disk asynchronously; memory is already current, so reads in this
        // process do not wait for it.
        prefs(ctx).edit().putString(KEY_TOKEN, nuevoToken).apply()
    }

    /**
     * Clears the session in memory and on disk. Requests already started keep the token they
     * captured before the clear.
     */
    internal fun olvidarToken(ctx: Context) {
        token = null
        // Removes only the token key; the pending invite code in the same file survives a logout.
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    /**
     * Opens the private preferences file that every token and invite method reads and writes.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- invite pendiente -------------------------------------------------------
    // Código de un link de invitación que todavía no se canjeó. Vive en el mismo
    // prefs que el token.

    private const val KEY_INVITE_PENDIENTE = "invite_pendiente"

    /**
     * Overwrites any earlier pending code, so only the latest invite link is remembered.
     */
    fun guardarInvitePendiente(ctx: Context, codigo: String) {
        // Asynchronous write through apply(), the same as the token.
        prefs(ctx).edit().putString(KEY_INVITE_PENDIENTE, codigo).apply()
    }

    /**
     * Reads the pending code; a stored blank value is reported as null, the same as a missing key,
     * so callers only see usable codes.
     */
    fun invitePendiente(ctx: Context): String? =
        prefs(ctx).getString(KEY_INVITE_PENDIENTE, null)?.takeIf { it.isNotBlank() }

    /**
     * Drops the pending code once it is no longer needed; the token is untouched.
     */
    fun olvidarInvitePendiente(ctx: Context) {
        prefs(ctx).edit().remove(KEY_INVITE_PENDIENTE).apply()
    }

    // --- auth -------------------------------------------------------------------

    fun register(ctx: Context, email: String, password: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/auth/register",
            JSONObject().put("email", email).put("password", password), auth = false) { r ->
            if (r.ok) r.body?.optString(KEY_TOKEN)?.let { if (it.isNotBlank()) guardarToken(ctx, it) }
            // The callback runs after the token is stored on the UI thread, so cb can issue
            // authenticated calls or check hayToken right away. On failure, or a 2xx without a
            // token, nothing is stored.
            cb(r)
        }

    /**
     * Same flow as register against the login path: the token is saved only on 2xx with a
     * non-blank "token" field, then cb runs.
     */
    fun login(ctx: Context, email: String, password: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/auth/login",
            JSONObject().put("email", email).put("password", password), auth = false) { r ->
            if (r.ok) r.body?.optString(KEY_TOKEN)?.let { if (it.isNotBlank()) guardarToken(ctx, it) }
            // cb always runs, success or not; callers inspect r.ok or r.error.
            cb(r)
        }

    /**
     * The token is forgotten whatever the outcome, including sin_red. The logout request itself
     * still carries the old token, because pedir captured it before the callback cleared it.
     */
    fun logout(ctx: Context, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/auth/logout", null, auth = true) { r -> olvidarToken(ctx); cb(r) }

    /**
     * Returns the raw Resp; reading the body is left to the caller.
     */
    fun me(ctx: Context, cb: (Resp) -> Unit) = pedir(ctx, "GET", "/api/me", null, auth = true, cb = cb)

    /**
     * Partial profile update: a null argument leaves its key out of the body. An empty string is
     * still sent, unlike crearSalida, which drops blank values.
     */
    fun guardarPerfil(
        ctx: Context, username: String?, motoMarca: String?, motoModelo: String?,
        estilo: String?, fotoUrl: String?, bio: String?, cb: (Resp) -> Unit,
    ) = pedir(ctx, "PUT", "/api/me/perfil", JSONObject().apply {
        // Parameter names map to snake_case keys in the body, e.g. motoMarca becomes "moto_marca".
        username?.let { put("username", it) }; motoMarca?.let { put("moto_marca", it) }
        motoModelo?.let { put("moto_modelo", it) }; estilo?.let { put("estilo", it) }
        fotoUrl?.let { put("foto_url", it) }; bio?.let { put("bio", it) }
    }, auth = true, cb = cb)

    // --- salidas ----------------------------------------------------------------

    fun crearSalida(
        ctx: Context, titulo: String, descripcion: String?, fechaHoraIso: String,
        puntoLat: Double?, puntoLon: Double?, visibilidad: String, fotoUrl: String?,
        cb: (Resp) -> Unit,
    ) = pedir(ctx, "POST", "/api/salidas", JSONObject().apply {
        // Title, date and visibility are always sent; fechaHoraIso goes through unchanged, with no
        // parsing or validation here.
        put("titulo", titulo); put("fecha_hora", fechaHoraIso); put("visibilidad", visibilidad)
        // Null or blank descriptions are left out of the body.
        if (!descripcion.isNullOrBlank()) put("descripcion", descripcion)
        // The meeting point is sent only when both coordinates are present; a lone lat or lon is
        // dropped silently.
        if (puntoLat != null && puntoLon != null)
            put("punto_encuentro", JSONObject().put("lat", puntoLat).put("lon", puntoLon))
        if (!fotoUrl.isNullOrBlank()) put("foto_url", fotoUrl)
    }, auth = true, cb = cb)

    /**
     * Always hands cb a list. When the body or its "salidas" array is missing, e.g. on sin_red,
     * parsearSalidas returns an empty list.
     */
    fun feed(ctx: Context, cb: (Resp, List<Salida>) -> Unit) =
        pedir(ctx, "GET", "/api/salidas", null, auth = true) { r -> cb(r, parsearSalidas(r.body?.optJSONArray("salidas"))) }

    /**
     * The Salida is null when the body has no "salida" object, which covers every error path.
     */
    fun detalle(ctx: Context, id: Int, cb: (Resp, Salida?) -> Unit) =
        pedir(ctx, "GET", "/api/salidas/$id", null, auth = true) { r ->
            cb(r, r.body?.optJSONObject("salida")?.let { Salida.from(it) })
        }

    // --- rutas ------------------------------------------------------------------

    fun guardarRuta(ctx: Context, nombre: String, paradas: JSONArray, superficie: String, preferir: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/rutas", JSONObject().apply {
            // The caller's paradas JSONArray is nested as is under "paradas", alongside the
            // surface and optional preference.
            put("nombre", nombre); put("paradas", paradas); put("superficie", superficie)
            preferir?.let { put("preferir", it) }
        }, auth = true, cb = cb)

    /**
     * Falls back to a fresh empty JSONArray, never null, so cb can iterate without checks.
     */
    fun misRutas(ctx: Context, cb: (Resp, JSONArray) -> Unit) =
        pedir(ctx, "GET", "/api/rutas", null, auth = true) { r -> cb(r, r.body?.optJSONArray("rutas") ?: JSONArray()) }

    /**
     * Sends the same route fields as guardarRuta, minus the name, to a route endpoint under the
     * given salida.
     */
    fun compartirRutaASalida(ctx: Context, salidaId: Int, paradas: JSONArray, superficie: String, preferir: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/salidas/$salidaId/ruta", JSONObject().apply {
            put("paradas", paradas); put("superficie", superficie)
            preferir?.let { put("preferir", it) }
        }, auth = true, cb = cb)

    /**
     * Joining and leaving share one path; only the HTTP method differs (POST to join).
     */
    fun sumarme(ctx: Context, id: Int, cb: (Resp) -> Unit) = pedir(ctx, "POST", "/api/salidas/$id/sumarme", null, auth = true, cb = cb)
    /**
     * DELETE on the same path undoes sumarme.
     */
    fun bajarme(ctx: Context, id: Int, cb: (Resp) -> Unit) = pedir(ctx, "DELETE", "/api/salidas/$id/sumarme", null, auth = true, cb = cb)

    /**
     * Turns the "salidas" array into Salida objects. Entries that are not JSON objects are
     * skipped, so [obj, 5, obj] yields two items.
     */
    internal fun parsearSalidas(arr: JSONArray?): List<Salida> {
        // A missing array, e.g. on an error response, gives an empty list instead of null.
        if (arr == null) return emptyList()
        // Capacity is preset to the array length, the upper bound on the result size.
        val out = ArrayList<Salida>(arr.length())
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(Salida.from(it)) }
        return out
    }

    // --- privacidad -------------------------------------------------------------

    fun privacidad(ctx: Context, cb: (Resp, Privacidad) -> Unit) =
        pedir(ctx, "GET", "/api/me/privacidad", null, auth = true) { r ->
            cb(r, Privacidad.from(r.body?.optJSONObject("privacidad")))
        }

    /**
     * Only the flags that are not null are sent; with both null the body is {}. The callback gets
     * a Privacidad built from the response's "privacidad" object.
     */
    fun setPrivacidad(ctx: Context, compartirGrupo: Boolean?, radarVisible: Boolean?, cb: (Resp, Privacidad) -> Unit) =
        pedir(ctx, "PUT", "/api/me/privacidad", JSONObject().apply {
            // Kotlin Boolean values go into the JSON as true/false under snake_case keys.
            compartirGrupo?.let { put("compartir_grupo", it) }; radarVisible?.let { put("radar_visible", it) }
        }, auth = true) { r -> cb(r, Privacidad.from(r.body?.optJSONObject("privacidad"))) }

    // --- posiciones / radar -----------------------------------------------------

    fun reportarPosicion(ctx: Context, lat: Double, lon: Double, rumbo: Int?, velocidad: Int?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/posicion", JSONObject().apply {
            // lat and lon are required; heading and speed are added only when known.
            put("lat", lat); put("lon", lon); rumbo?.let { put("rumbo", it) }; velocidad?.let { put("velocidad", it) }
        }, auth = true, cb = cb)

    /**
     * Reads the "posiciones" object of the response and hands it, possibly null, to
     * PosicionesSalida.from.
     */
    fun posicionesSalida(ctx: Context, id: Int, cb: (Resp, PosicionesSalida) -> Unit) =
        pedir(ctx, "GET", "/api/salidas/$id/posiciones", null, auth = true) { r ->
            cb(r, PosicionesSalida.from(r.body?.optJSONObject("posiciones")))
        }

    /**
     * Builds a GET query where the radius is always present. With radioM 500, lat -34.6 and lon
     * -58.4 the path is "/api/radar?r=500&lat=-34.6&lon=-58.4".
     */
    fun radar(ctx: Context, lat: Double?, lon: Double?, radioM: Int, cb: (Resp, Radar) -> Unit) {
        val q = StringBuilder("/api/radar?r=").append(radioM)
        // Coordinates are appended only as a pair; with either one null the query carries just r.
        if (lat != null && lon != null) q.append("&lat=").append(lat).append("&lon=").append(lon)
        // The radar response is read from the same "posiciones" key that posicionesSalida uses,
        // but parsed as a Radar.
        pedir(ctx, "GET", q.toString(), null, auth = true) { r ->
            cb(r, Radar.from(r.body?.optJSONObject("posiciones")))
        }
    }

    // --- compartir viaje --------------------------------------------------------

    fun compartirIniciar(ctx: Context, cfg: CompartirConfig, cb: (Resp, CompartirSesion?) -> Unit) =
        pedir(ctx, "POST", "/api/compartir/iniciar", cfg.body(), auth = true) { r ->
            cb(r, r.body?.optJSONObject("compartir")?.let(CompartirSesion::from))
        }

    /**
     * shareId is URL-encoded into the path, and ownerToken travels in the x-share-token header
     * next to the bearer token. ts and the coordinates go in the JSON body.
     */
    fun compartirPosicion(ctx: Context, shareId: String, ownerToken: String, lat: Double, lon: Double, rumbo: Int?, ts: Long, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/compartir/${enc(shareId)}/posicion", JSONObject().apply {
            // ts is sent as a JSON number (a Long); rumbo is omitted when null.
            put("lat", lat); put("lon", lon); put("ts", ts); rumbo?.let { put("rumbo", it) }
        }, auth = true, headers = mapOf(H_SHARE to ownerToken), cb = cb)

    /**
     * Ends a share session; it needs the same owner header as compartirPosicion and sends no body.
     */
    fun compartirTerminar(ctx: Context, shareId: String, ownerToken: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/compartir/${enc(shareId)}/terminar", null, auth = true, headers = mapOf(H_SHARE to ownerToken), cb = cb)

    /**
     * Reads a share's state using the viewer token in the same header; the bearer token is also
     * sent when one is stored.
     */
    fun compartirEstado(ctx: Context, shareId: String, viewToken: String, cb: (Resp) -> Unit) =
        pedir(ctx, "GET", "/api/compartir/${enc(shareId)}", null, auth = true, headers = mapOf(H_SHARE to viewToken), cb = cb)

    /**
     * Encodes a value for use as one path segment with URLEncoder form rules, so a space becomes
     * '+' and '/' becomes "%2F".
     */
    private fun enc(valor: String): String = try {
        java.net.URLEncoder.encode(valor, "UTF-8")
    } catch (_: Exception) {
        // If encoding throws, the raw value is used unchanged.
        valor
    }

    // --- uploads ----------------------------------------------------------------
    // Multipart propio (no usa pedir() porque el body no es JSON). Las llamadas de
    // arriba sí usan pedir(), que ya corre cada request en un Thread. El cb va al UI.

    /** Sube una imagen. Devuelve la URL (o null). Autenticado. */
    fun subirImagen(ctx: Context, datos: ByteArray, mime: String, nombre: String, cb: (Resp, String?) -> Unit) {
        // El token se captura antes de lanzar el hilo.
        val tokenHeader = token
        // Each upload gets its own Thread. tokenHeader was captured on the caller's thread, so a
        // logout during the upload does not change the header it sends.
        Thread {
            val r = try {
                // Sends the bytes as multipart field "imagen" to the image upload path.
                subirMultipart(tokenHeader, datos, mime, nombre, "imagen", "/api/upload")
            } catch (e: Exception) {
                // Any exception, e.g. a timeout or DNS failure, becomes a Resp with http 0 and
                // error "sin_red", which mensajeAmable reports as no connection.
                Log.e(TAG, "upload falló", e); Resp(false, 0, null, "sin_red", null)
            }
            // The URL is passed on only for a 2xx answer with a non-blank "url"; in every other
            // case the callback gets null.
            val url = if (r.ok) r.body?.optString("url")?.takeIf { it.isNotBlank() } else null
            // The result is delivered on the UI thread, like the pedir-based calls.
            ui.post { cb(r, url) }
        }.start()
    }

    /** Sube un video. Devuelve la URL (o null), la duración y el tamaño. Autenticado. */
    fun subirVideo(ctx: Context, datos: ByteArray, mime: String, nombre: String, cb: (Resp, String?, Int, Long) -> Unit) {
        val tokenHeader = token // capturado: ver subirImagen
        // Same thread pattern as subirImagen, with the field "video" and the video upload path.
        Thread {
            val r = try {
                // Video uploads use the same multipart builder and timeouts as images.
                subirMultipart(tokenHeader, datos, mime, nombre, "video", "/api/upload/video")
            } catch (e: Exception) {
                // Transport failures become sin_red with http 0, as in subirImagen.
                Log.e(TAG, "upload video falló", e); Resp(false, 0, null, "sin_red", null)
            }
            val url = if (r.ok) r.body?.optString("url")?.takeIf { it.isNotBlank() } else null
            // Duration and byte size fall back to 0 when the body or its keys are missing, so
            // failed uploads report (null, 0, 0).
            ui.post { cb(r, url, r.body?.optInt("duracion_seg", 0) ?: 0, r.body?.optLong("bytes", 0L) ?: 0L) }
        }.start()
    }

    /**
     * Builds a one-part multipart/form-data request by hand: a header block, the raw bytes, then
     * the closing delimiter. It returns leerResp's result or throws on I/O errors, which the
     * callers catch.
     */
    private fun subirMultipart(bearer: String?, datos: ByteArray, mime: String, nombre: String, campo: String, path: String): Resp {
        // The boundary is a fixed prefix plus the current epoch millis in hex; for 4096 ms it
        // would be "----s3nda1000".
        val boundary = "----s3nda${System.currentTimeMillis().toString(16)}"
        val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            // The read timeout is 120 s, against 20 s in ejecutar, leaving more time for the
            // server to answer after a large body; the connect timeout is 15 s.
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 120000; doOutput = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Without a stored token the upload is sent with no Authorization header.
            bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        // Part header naming the form field (campo) and filename, followed by the part's
        // Content-Type and the blank line that separates headers from the content.
        val encabezado = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"$campo\"; filename=\"$nombre\"\r\n" +
            "Content-Type: $mime\r\n\r\n"
        // Closing delimiter: CRLF, then the boundary with a trailing "--" to mark the last part.
        val pie = "\r\n--$boundary--\r\n"
        try {
            // The whole payload is written in one pass from memory; use closes the stream before
            // the response is read.
            conn.outputStream.use { os ->
                os.write(encabezado.toByteArray()); os.write(datos); os.write(pie.toByteArray()); os.flush()
            }
            // Reads the status and body; the finally block then disconnects, whether leerResp
            // returns or throws.
            return leerResp(conn)
        } finally { conn.disconnect() }
    }

    // --- posts del feed (/api/posts) ---------------------------------------------

    fun feedPosts(
        ctx: Context, limit: Int, antesDe: Int?, cb: (Resp, List<Post>, Int?) -> Unit,
    ) {
        // Cursor paging: limit is always sent, and antes_de only when the caller has a cursor,
        // e.g. "/api/posts?limit=20&antes_de=150".
        val q = StringBuilder("/api/posts?limit=").append(limit)
        // On the first page antesDe is null and the cursor is left out.
        if (antesDe != null) q.append("&antes_de=").append(antesDe)
        pedir(ctx, "GET", q.toString(), null, auth = true) { r ->
            val arr = r.body?.optJSONArray("posts")
            // Entries that are not objects are parsed from an empty JSONObject, so the list length
            // always matches the array length.
            val lista = arr?.let { a -> List(a.length()) { Post.from(a.optJSONObject(it) ?: JSONObject()) } } ?: emptyList()
            // optInt yields 0 for a missing key, and any value of 0 or less becomes null, meaning
            // there are no more pages. A cursor of 130 comes through as 130.
            cb(r, lista, r.body?.optInt("siguiente_cursor")?.takeIf { it > 0 })
        }
    }

    /** Crea un post. [media] lleva 0..n adjuntos (fotos o un video). */
    fun crearPost(ctx: Context, texto: String?, media: List<MediaEnvio>, cb: (Resp, Post?) -> Unit) =
        pedir(ctx, "POST", "/api/posts", JSONObject().apply {
            // Blank text is left out, so a photo-only post sends just "media".
            if (!texto.isNullOrBlank()) put("texto", texto)
            // The "media" array is added only when there are attachments; each entry carries url
            // and tipo plus duration and size when set.
            if (media.isNotEmpty()) put("media", JSONArray().apply {
                media.forEach { m ->
                    put(JSONObject().apply {
                        put("url", m.url); put("tipo", m.tipo)
                        m.duracionSeg?.let { put("duracion_seg", it) }
                        m.bytes?.let { put("bytes", it) }
                    })
                }
            })
        }, auth = true) { r -> cb(r, r.body?.optJSONObject("post")?.let(Post::from)) }

    /**
     * Deletes a post by id.
     */
    fun borrarPost(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/posts/$id", null, auth = true, cb = cb)

    /**
     * One call both sets and clears a like: meGusta=true sends POST, false sends DELETE to the
     * same path.
     */
    fun like(ctx: Context, id: Int, meGusta: Boolean, cb: (Resp) -> Unit) =
        pedir(ctx, if (meGusta) "POST" else "DELETE", "/api/posts/$id/like", null, auth = true, cb = cb)

    /**
     * The search term is URL-encoded into the query, so "moto neta" becomes "moto+neta".
     */
    fun buscarUsuarios(ctx: Context, q: String, cb: (Resp, List<PostAutor>) -> Unit) =
        pedir(ctx, "GET", "/api/usuarios/buscar?q=" + java.net.URLEncoder.encode(q, "UTF-8"), null, auth = true) { r ->
            val arr = r.body?.optJSONArray("usuarios")
            // Builds one PostAutor per entry, then drops those whose id is 0 or less; that covers
            // entries that are not objects and entries with no id.
            val lista = arr?.let { a -> List(a.length()) { i ->
                val u = a.optJSONObject(i)
                // A blank username becomes "alguien" (as in PostAutor.from); a missing or blank moto becomes null.
                PostAutor(usuarioId = u?.optInt("id") ?: 0, username = u?.optString("username")?.takeIf { it.isNotBlank() } ?: "alguien",
                    moto = u?.takeUnless { it.isNull("moto") }?.optString("moto")?.ifBlank { null }, fotoUrl = null)
            }.filter { it.usuarioId > 0 } } ?: emptyList()
            // cb receives an empty list when the response has no "usuarios" array.
            cb(r, lista)
        }

    /**
     * Invites a user by username to a salida.
     */
    fun invitar(ctx: Context, salidaId: Int, username: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/salidas/$salidaId/invitar", JSONObject().put("username", username), auth = true, cb = cb)

    /**
     * Lists invitations; entries that are not objects are parsed from an empty JSONObject.
     */
    fun invitaciones(ctx: Context, cb: (Resp, List<Invitacion>) -> Unit) =
        pedir(ctx, "GET", "/api/invitaciones", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("invitaciones")
            // A missing array yields an empty list, never null.
            cb(r, arr?.let { a -> List(a.length()) { i -> Invitacion.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    /**
     * Accepts an invitation by id; the body is empty.
     */
    fun aceptarInvitacion(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/invitaciones/$id/aceptar", null, auth = true, cb = cb)

    /**
     * Rejects an invitation; same shape as aceptarInvitacion.
     */
    fun rechazarInvitacion(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/invitaciones/$id/rechazar", null, auth = true, cb = cb)

    // --- invitaciones (/api/invites) ---------------------------------------------

    /** Crea un link de invitación. [objetoId] solo se manda si es positivo. */
    fun crearInvite(ctx: Context, tipo: String, objetoId: Int?, cb: (Resp, String?) -> Unit) =
        pedir(ctx, "POST", "/api/invites", JSONObject().put("tipo", tipo).apply {
            // objeto_id is left out for null, 0 or negative values, e.g. objetoId = 0 sends only
            // "tipo".
            if (objetoId != null && objetoId > 0) put("objeto_id", objetoId)
        }, auth = true, cb = CrearInviteCallback(cb))

    /** Consulta una invitación sin mandar el token. */
    fun verInvite(ctx: Context, codigo: String, cb: (Resp) -> Unit) =
        pedir(ctx, "GET", "/api/invites/${enc(codigo)}", null, auth = false, cb = cb)

    /** Canjea la invitación. */
    fun canjearInvite(ctx: Context, codigo: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/invites/${enc(codigo)}/canjear", null, auth = true, cb = cb)

    // --- garage de motos (/api/me/motos) -----------------------------------------

    fun misMotos(ctx: Context, cb: (Resp, List<Moto>) -> Unit) =
        pedir(ctx, "GET", "/api/me/motos", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("motos")
            // Entries that are not objects are replaced by an empty JSONObject before Moto.from is
            // applied.
            cb(r, arr?.let { a -> List(a.length()) { i -> Moto.from(a.optJSONObject(i) ?: JSONObject())!! } } ?: emptyList())
        }

    /**
     * Shared body builder for agregarMoto and editarMoto: a null argument omits its key, so an
     * edit can change just one field.
     */
    private fun payloadMoto(marca: String?, modelo: String?, anio: Int?, alias: String?, activa: Boolean?, fotoUrl: String?) =
        JSONObject().apply {
            marca?.let { put("marca", it) }; modelo?.let { put("modelo", it) }
            alias?.let { put("alias", it) }; anio?.let { put("anio", it) }
            activa?.let { put("activa", it) }; fotoUrl?.let { put("foto_url", it) }
        }

    /**
     * Creates a moto and returns the "moto" object from the response, or null when it is absent.
     */
    fun agregarMoto(ctx: Context, marca: String?, modelo: String?, anio: Int?, alias: String?, activa: Boolean?, fotoUrl: String?, cb: (Resp, Moto?) -> Unit) =
        pedir(ctx, "POST", "/api/me/motos", payloadMoto(marca, modelo, anio, alias, activa, fotoUrl), auth = true) { r ->
            cb(r, r.body?.optJSONObject("moto")?.let(Moto::from))
        }

    /**
     * Same payload as agregarMoto, sent as PUT to the moto's own path for a partial update.
     */
    fun editarMoto(ctx: Context, id: Int, marca: String?, modelo: String?, anio: Int?, alias: String?, activa: Boolean?, fotoUrl: String?, cb: (Resp, Moto?) -> Unit) =
        pedir(ctx, "PUT", "/api/me/motos/$id", payloadMoto(marca, modelo, anio, alias, activa, fotoUrl), auth = true) { r ->
            cb(r, r.body?.optJSONObject("moto")?.let(Moto::from))
        }

    /**
     * Marks one moto active and hands cb the full "motos" list from the response, or an empty list
     * when it is absent.
     */
    fun activarMoto(ctx: Context, id: Int, cb: (Resp, List<Moto>) -> Unit) =
        pedir(ctx, "POST", "/api/me/motos/$id/activa", null, auth = true) { r ->
            cb(r, r.body?.optJSONArray("motos")?.let { a -> List(a.length()) { i -> Moto.from(a.optJSONObject(i) ?: JSONObject())!! } } ?: emptyList())
        }

    /**
     * Unlike activarMoto, the list is null when the response has no "motos" array, so callers can
     * tell "no list returned" from an empty garage.
     */
    fun borrarMoto(ctx: Context, id: Int, cb: (Resp, List<Moto>?) -> Unit) =
        pedir(ctx, "DELETE", "/api/me/motos/$id", null, auth = true) { r ->
            cb(r, r.body?.optJSONArray("motos")?.let { a -> List(a.length()) { i -> Moto.from(a.optJSONObject(i) ?: JSONObject())!! } })
        }

    // --- historias (/api/historias) ----------------------------------------------

    /** Feed de historias agrupado por autor. */
    fun historias(ctx: Context, cb: (Resp, List<GrupoHistorias>) -> Unit) =
        pedir(ctx, "GET", "/api/historias", null, auth = true) { r ->
            cb(r, r.body?.optJSONArray("autores")?.let { a -> List(a.length()) { GrupoHistorias.from(a.optJSONObject(it) ?: JSONObject()) } } ?: emptyList())
        }

    /** Mis historias. */
    fun misHistorias(ctx: Context, cb: (Resp, List<Historia>) -> Unit) =
        pedir(ctx, "GET", "/api/me/historias", null, auth = true) { r ->
            cb(r, r.body?.optJSONArray("historias")?.let { a -> List(a.length()) { Historia.from(a.optJSONObject(it) ?: JSONObject()) } } ?: emptyList())
        }

    /** Publica una historia ([url] ya subida). */
    fun crearHistoria(ctx: Context, url: String, tipo: String, texto: String?, duracionSeg: Int?, bytes: Long?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/historias", JSONObject().apply {
            // The media must already be uploaded; url and tipo are always sent.
            put("url", url); put("tipo", tipo)
            // Blank captions are left out.
            if (!texto.isNullOrBlank()) put("texto", texto)
            // Duration and size go in only when known, e.g. for videos.
            duracionSeg?.let { put("duracion_seg", it) }
            bytes?.let { put("bytes", it) }
        }, auth = true, cb = cb)

    /**
     * Deletes one of the user's stories by id.
     */
    fun borrarHistoria(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/historias/$id", null, auth = true, cb = cb)

    /** Un adjunto del post ya subido. */
    data class MediaEnvio(
        val url: String, val tipo: String, val duracionSeg: Int? = null, val bytes: Long? = null,
    ) { companion object { fun foto(url: String) = MediaEnvio(url, "foto"); fun video(url: String, duracionSeg: Int?, bytes: Long?) = MediaEnvio(url, "video", duracionSeg, bytes) } }

    // --- transporte -------------------------------------------------------------

    /** Request async. El resultado se entrega en el hilo UI. */
    private fun pedir(
        ctx: Context, method: String, path: String, payload: JSONObject?, auth: Boolean,
        headers: Map<String, String>? = null, cb: (Resp) -> Unit,
    ) {
        // El token se captura antes de lanzar el hilo.
        val tokenHeader = token
        // Runs each request on a new Thread. The token was captured before the thread starts, so
        // auth=false calls never send it even when a session exists.
        Thread {
            val r = try {
                // With auth=false the bearer is forced to null; extra headers are still passed on.
                ejecutar(method, path, payload, if (auth) tokenHeader else null, headers)
            } catch (e: Exception) {
                // Any exception from connecting, writing or reading becomes http 0 with error
                // "sin_red", so cb is always called exactly once.
                Log.e(TAG, "$method $path falló", e); Resp(false, 0, null, "sin_red", null)
            }
            // Posts the result to the UI thread; the worker thread then ends.
            ui.post { cb(r) }
        }.start()
    }

    /**
     * Performs one blocking JSON request and returns leerResp's result; exceptions reach pedir's
     * catch.
     */
    private fun ejecutar(
        method: String, path: String, payload: JSONObject?, bearer: String?,
        headers: Map<String, String>? = null,
    ): Resp {
        // BASE is joined to the path as is, so the path must already hold its leading slash and
        // any encoded query.
        val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 12 s to connect and 20 s to read, shorter than the upload timeouts.
            connectTimeout = 12000; readTimeout = 20000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
            // The Authorization header is set only when a bearer is given.
            bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
            // Extra headers are applied last, and setRequestProperty replaces an existing value,
            // so a header here with the same name as one above would win.
            headers?.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        // Only requests with a body enable output and declare JSON; GET and bodiless POST or
        // DELETE send nothing.
        if (payload != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
        }
        try {
            // The body is serialized and written as UTF-8; use closes the stream before the
            // response is read.
            if (payload != null) conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Disconnects in finally even when leerResp throws.
            return leerResp(conn)
        } finally { conn.disconnect() }
    }

    /**
     * Reads a response from either stream. 2xx answers use inputStream; any other status uses
     * errorStream, which may be null.
     */
    private fun leerResp(conn: HttpURLConnection): Resp {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // A null stream gives a null text, which then gives a null body.
        val texto = stream?.let { it.bufferedReader().use(BufferedReader::readText) }
        // A blank or non-JSON body, e.g. an HTML error page, gives body null instead of an
        // exception.
        val json = texto?.takeIf { it.isNotBlank() }?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        // optString returns "" for a missing key, so takeIf turns that into null.
        val error = json?.optString("error")?.takeIf { it.isNotBlank() }
        val mensaje = json?.optString("mensaje")?.takeIf { it.isNotBlank() }
        // ok means 2xx. For a non-2xx status, error is the server's "error" string or
        // "http_<code>", e.g. a 404 with no body gives "http_404". For 2xx, error is always null.
        return Resp(code in 200..299, code, json, if (code !in 200..299) (error ?: "http_$code") else null, mensaje)
    }

    // --- denuncias y bloqueos -----------------------------------------------------

    /** Reporta un objeto. [detalle] solo se manda si no está en blanco. */
    fun reportar(ctx: Context, tipoObjeto: String, objetoId: Int, motivo: String, detalle: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/reportes", JSONObject().put("tipo_objeto", tipoObjeto).put("objeto_id", objetoId).put("motivo", motivo).apply { if (!detalle.isNullOrBlank()) put("detalle", detalle) }, auth = true, cb = cb)

    /**
     * Blocks a user by id with POST; desbloquear sends DELETE to the same path.
     */
    fun bloquear(ctx: Context, usuarioId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/usuarios/$usuarioId/bloquear", null, auth = true, cb = cb)

    /**
     * Removes a block; the reverse of bloquear.
     */
    fun desbloquear(ctx: Context, usuarioId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/usuarios/$usuarioId/bloquear", null, auth = true, cb = cb)

    /**
     * Lists blocked users; a missing array gives an empty list.
     */
    fun bloqueos(ctx: Context, cb: (Resp, List<Bloqueo>) -> Unit) =
        pedir(ctx, "GET", "/api/me/bloqueos", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("bloqueos")
            cb(r, arr?.let { a -> List(a.length()) { i -> Bloqueo.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    // --- términos (/api/terminos + aceptación en /api/me/aceptar-terminos) --------

    /** Texto de los términos (sin token). */
    fun terminos(ctx: Context, cb: (Resp) -> Unit) = pedir(ctx, "GET", "/api/terminos", null, auth = false, cb = cb)

    /** Registra la aceptación de la versión indicada. */
    fun aceptarTerminos(ctx: Context, version: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/me/aceptar-terminos", JSONObject().put("version", version), auth = true, cb = cb)

    // --- borrar cuenta (/api/me) ----------------------------------------------------

    /** Baja definitiva de la cuenta. */
    fun borrarCuenta(ctx: Context, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/me", JSONObject().put("confirmar", true), auth = true, cb = { r -> if (r.ok) olvidarToken(ctx); cb(r) })

    // --- comentarios --------------------------------------------------------------

    fun comentarios(ctx: Context, postId: Int, limit: Int, antesDe: Int?, cb: (Resp, List<Comentario>, Int?) -> Unit) {
        // The path carries the post id and page size; the cursor is added only when present, e.g.
        // "/api/posts/7/comentarios?limit=30&antes_de=88".
        val q = StringBuilder("/api/posts/").append(postId).append("/comentarios?limit=").append(limit)
        if (antesDe != null) q.append("&antes_de=").append(antesDe)
        pedir(ctx, "GET", q.toString(), null, auth = true) { r ->
            val arr = r.body?.optJSONArray("comentarios")
            // Entries that are not objects are parsed from empty objects. The cursor follows the
            // same rule as feedPosts: 0 or less, including a missing key, becomes null.
            cb(r, arr?.let { a -> List(a.length()) { i -> Comentario.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList(),
                r.body?.optInt("siguiente_cursor")?.takeIf { it > 0 })
        }
    }

    /**
     * Posts the comment text and returns the "comentario" object, or null when it is absent.
     */
    fun comentar(ctx: Context, postId: Int, texto: String, cb: (Resp, Comentario?) -> Unit) =
        pedir(ctx, "POST", "/api/posts/$postId/comentarios", JSONObject().put("texto", texto), auth = true) { r ->
            cb(r, r.body?.optJSONObject("comentario")?.let(Comentario::from))
        }

    /**
     * Deletes a comment by its own id; the post id is not needed.
     */
    fun borrarComentario(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/comentarios/$id", null, auth = true, cb = cb)

    // --- clubes -------------------------------------------------------------------

    fun clubes(ctx: Context, q: String?, limit: Int, antesDe: Int?, cb: (Resp, List<Club>, Int?) -> Unit) {
        // Query builder: limit is always sent, q only when not blank (URL-encoded), and the cursor
        // only when given.
        val sb = StringBuilder("/api/clubes?limit=").append(limit)
        if (!q.isNullOrBlank()) sb.append("&q=").append(java.net.URLEncoder.encode(q, "UTF-8"))
        if (antesDe != null) sb.append("&antes_de=").append(antesDe)
        pedir(ctx, "GET", sb.toString(), null, auth = true) { r ->
            val arr = r.body?.optJSONArray("clubes")
            // The next cursor is read the same way as for posts: values of 0 or less become null.
            cb(r, arr?.let { a -> List(a.length()) { i -> Club.from(a.optJSONObject(i) ?: JSONObject())!! } } ?: emptyList(),
                r.body?.optInt("siguiente_cursor")?.takeIf { it > 0 })
        }
    }

    /**
     * The name is always sent; blank optional fields are left out.
     */
    fun crearClub(ctx: Context, nombre: String, descripcion: String?, fotoUrl: String?, zona: String?, cb: (Resp, Club?) -> Unit) =
        pedir(ctx, "POST", "/api/clubes", JSONObject().put("nombre", nombre).apply {
            if (!descripcion.isNullOrBlank()) put("descripcion", descripcion)
            if (!fotoUrl.isNullOrBlank()) put("foto_url", fotoUrl)
            if (!zona.isNullOrBlank()) put("zona", zona)
        }, auth = true) { r -> cb(r, r.body?.optJSONObject("club")?.let(Club::from)) }

    /**
     * The Club is null when the response has no "club" object.
     */
    fun clubDetalle(ctx: Context, id: Int, cb: (Resp, Club?) -> Unit) =
        pedir(ctx, "GET", "/api/clubes/$id", null, auth = true) { r -> cb(r, r.body?.optJSONObject("club")?.let(Club::from)) }

    /**
     * Lists a club's members; entries that are not objects are parsed from empty objects.
     */
    fun clubMiembros(ctx: Context, id: Int, cb: (Resp, List<ClubMiembro>) -> Unit) =
        pedir(ctx, "GET", "/api/clubes/$id/miembros", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("miembros")
            cb(r, arr?.let { a -> List(a.length()) { i -> ClubMiembro.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    /**
     * Joins a club; the body is empty.
     */
    fun unirmeClub(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/clubes/$id/unirme", null, auth = true, cb = cb)

    /**
     * Leaves a club with DELETE on its own "salir" path.
     */
    fun salirClub(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/clubes/$id/salir", null, auth = true, cb = cb)

    /**
     * Partial edit: null fields are left out, but unlike crearClub an empty string is sent as is.
     */
    fun editarClub(ctx: Context, id: Int, descripcion: String?, fotoUrl: String?, zona: String?, cb: (Resp, Club?) -> Unit) =
        pedir(ctx, "PUT", "/api/clubes/$id", JSONObject().apply {
            descripcion?.let { put("descripcion", it) }
            fotoUrl?.let { put("foto_url", it) }
            zona?.let { put("zona", it) }
        }, auth = true) { r -> cb(r, r.body?.optJSONObject("club")?.let(Club::from)) }

    /**
     * Deletes the club itself.
     */
    fun borrarClub(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/clubes/$id", null, auth = true, cb = cb)

    // --- stats & ranking ----------------------------------------------------------

    fun misStats(ctx: Context, cb: (Resp, Stats?) -> Unit) =
        pedir(ctx, "GET", "/api/me/stats", null, auth = true) { r -> cb(r, r.body?.optJSONObject("stats")?.let(Stats::from)) }

    /**
     * periodo is URL-encoded into the query and passed through unchanged, with no check on its
     * value.
     */
    fun rankingKm(ctx: Context, periodo: String, cb: (Resp, List<RankingItem>) -> Unit) =
        pedir(ctx, "GET", "/api/ranking/km?periodo=" + java.net.URLEncoder.encode(periodo, "UTF-8"), null, auth = true) { r ->
            val arr = r.body?.optJSONArray("ranking")
            cb(r, arr?.let { a -> List(a.length()) { i -> RankingItem.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    /**
     * The distance is always sent; the duration and the two date strings are sent only when given
     * and not blank.
     */
    fun reportarRecorrido(ctx: Context, distanciaKm: Double, duracionSeg: Int?, fechaInicio: String?, fechaFin: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/recorridos", JSONObject().put("distancia_km", distanciaKm).apply {
            duracionSeg?.let { put("duracion_seg", it) }
            if (!fechaInicio.isNullOrBlank()) put("fecha_inicio", fechaInicio)
            if (!fechaFin.isNullOrBlank()) put("fecha_fin", fechaFin)
        }, auth = true, cb = cb)

    // --- tránsito -----------------------------------------------------------------

    fun transitoReportar(ctx: Context, tipo: String, lat: Double, lon: Double, comentario: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/transito", JSONObject().put("tipo", tipo).put("lat", lat).put("lon", lon).apply {
            // Blank comments are left out; the type and coordinates are always sent.
            if (!comentario.isNullOrBlank()) put("comentario", comentario)
        }, auth = true, cb = cb)

    /**
     * Coordinates are inserted through Double.toString, e.g. lat -34.6, lon -58.4, radioM 2000
     * gives "?lat=-34.6&lon=-58.4&radio_m=2000".
     */
    fun transitoCercanos(ctx: Context, lat: Double, lon: Double, radioM: Int, cb: (Resp, List<TransitoReporte>) -> Unit) =
        pedir(ctx, "GET", "/api/transito/cercanos?lat=$lat&lon=$lon&radio_m=$radioM", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("reportes")
            cb(r, arr?.let { a -> List(a.length()) { i -> TransitoReporte.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    /**
     * The report id is a String and is URL-encoded into the path.
     */
    fun transitoConfirmar(ctx: Context, id: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/transito/" + java.net.URLEncoder.encode(id, "UTF-8") + "/confirmar", null, auth = true, cb = cb)

    /**
     * Same shape as transitoConfirmar with the "descartar" action.
     */
    fun transitoDescartar(ctx: Context, id: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/transito/" + java.net.URLEncoder.encode(id, "UTF-8") + "/descartar", null, auth = true, cb = cb)

    /** Tipos válidos de reporte de tránsito. */
    val TRANSITO_TIPOS = listOf("corte", "obra", "control", "accidente", "pozo", "peligro")

    // --- empresas (directorio: talleres, estaciones, cafés, tiendas) -----------------

    /** Categorías válidas de negocio. */
    val EMPRESA_CATEGORIAS = listOf("taller", "estacion_servicio", "cafe_moto", "tienda", "gomeria", "hospedaje", "lavadero", "repuestos", "otro")

    /**
     * Parses the "empresas" array of a possibly null body into full Empresa objects; a null body
     * or missing array gives an empty list.
     */
    private fun JSONObject?.empresaArr(): List<Empresa> {
        val arr = this?.optJSONArray("empresas") ?: return emptyList()
        return List(arr.length()) { Empresa.from(arr.optJSONObject(it) ?: JSONObject()) }
    }

    /** Directorio cercano a (lat, lon). El radio se limita a [100, 50000] m. */
    fun empresasCercanas(ctx: Context, lat: Double, lon: Double, radioM: Int, categoria: String?, cb: (Resp, List<EmpresaResumen>) -> Unit) {
        // The radius is clamped before the request: 20 becomes 100, 80000 becomes 50000, and 3000
        // stays 3000.
        val r = radioM.coerceIn(100, 50_000)
        // The clamped radius is sent as radio_m, with lat and lon formatted by
        // StringBuilder.append(Double).
        val sb = StringBuilder("/api/empresas/cercanas?lat=").append(lat).append("&lon=").append(lon).append("&radio_m=").append(r)
        // A category filter is added only when not blank, and it is URL-encoded.
        if (!categoria.isNullOrBlank()) sb.append("&categoria=").append(java.net.URLEncoder.encode(categoria, "UTF-8"))
        // The callback parameter is named resp because r already holds the clamped radius.
        pedir(ctx, "GET", sb.toString(), null, auth = true) { resp ->
            val arr = resp.body?.optJSONArray("empresas")
            cb(resp, arr?.let { a -> List(a.length()) { i -> EmpresaResumen.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }
    }

    /** Detalle de una empresa. */
    fun empresaDetalle(ctx: Context, id: Int, cb: (Resp, Empresa?) -> Unit) =
        pedir(ctx, "GET", "/api/empresas/$id", null, auth = true) { r ->
            cb(r, r.body?.optJSONObject("empresa")?.let(Empresa::from))
        }

    /**
     * Name, category and coordinates are required; each optional field is sent only when not
     * blank.
     */
    fun crearEmpresa(ctx: Context, nombre: String, categoria: String, lat: Double, lon: Double, direccion: String?, descripcion: String?, telefono: String?, whatsapp: String?, horario: String?, fotoUrl: String?, cb: (Resp, Empresa?) -> Unit) =
        pedir(ctx, "POST", "/api/empresas", JSONObject().put("nombre", nombre).put("categoria", categoria).put("lat", lat).put("lon", lon).apply {
            if (!direccion.isNullOrBlank()) put("direccion", direccion)
            if (!descripcion.isNullOrBlank()) put("descripcion", descripcion)
            if (!telefono.isNullOrBlank()) put("telefono", telefono)
            if (!whatsapp.isNullOrBlank()) put("whatsapp", whatsapp)
            if (!horario.isNullOrBlank()) put("horario", horario)
            if (!fotoUrl.isNullOrBlank()) put("foto_url", fotoUrl)
        }, auth = true) { r -> cb(r, r.body?.optJSONObject("empresa")?.let(Empresa::from)) }

    /** Edición parcial: se mandan únicamente los campos no nulos. */
    fun editarEmpresa(ctx: Context, id: Int, nombre: String?, categoria: String?, direccion: String?, descripcion: String?, telefono: String?, whatsapp: String?, horario: String?, fotoUrl: String?, cb: (Resp, Empresa?) -> Unit) =
        pedir(ctx, "PUT", "/api/empresas/$id", JSONObject().apply {
            // Each key is sent only for arguments that are not null; an empty string is still
            // sent.
            nombre?.let { put("nombre", it) }
            categoria?.let { put("categoria", it) }
            direccion?.let { put("direccion", it) }
            descripcion?.let { put("descripcion", it) }
            telefono?.let { put("telefono", it) }
            whatsapp?.let { put("whatsapp", it) }
            horario?.let { put("horario", it) }
            fotoUrl?.let { put("foto_url", it) }
        }, auth = true) { r -> cb(r, r.body?.optJSONObject("empresa")?.let(Empresa::from)) }

    /**
     * Deletes a business by id.
     */
    fun borrarEmpresa(ctx: Context, id: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/empresas/$id", null, auth = true, cb = cb)

    /**
     * Adds a promotion; the validity bounds are sent only when not blank, as plain strings.
     */
    fun agregarPromo(ctx: Context, empresaId: Int, texto: String, desde: String?, hasta: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/empresas/$empresaId/promos", JSONObject().put("texto", texto).apply {
            if (!desde.isNullOrBlank()) put("vigencia_desde", desde)
            if (!hasta.isNullOrBlank()) put("vigencia_hasta", hasta)
        }, auth = true, cb = cb)

    /**
     * Deletes one promo, addressed under its business.
     */
    fun borrarPromo(ctx: Context, empresaId: Int, promoId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/empresas/$empresaId/promos/$promoId", null, auth = true, cb = cb)

    /**
     * Lists the user's own businesses as full Empresa objects, parsed through empresaArr.
     */
    fun misEmpresas(ctx: Context, cb: (Resp, List<Empresa>) -> Unit) =
        pedir(ctx, "GET", "/api/me/empresas", null, auth = true) { r -> cb(r, r.body.empresaArr()) }

    // --- reseñas (/api/empresas/:id/resenas) ------------------------------------------

    /** Página de reseñas (20 por vez). El callback recibe la lista, el agregado y la
     *  reseña propia (o null). */
    fun resenasDe(ctx: Context, empresaId: Int, antesDe: Int?, cb: (Resp, List<Resena>, AgregadoResenas, Resena?) -> Unit) {
        // The page size is fixed at 20.
        val sb = StringBuilder("/api/empresas/").append(empresaId).append("/resenas?limit=20")
        // Unlike feedPosts, a cursor of 0 or less is not sent, so it behaves like the first page.
        if (antesDe != null && antesDe > 0) sb.append("&antes_de=").append(antesDe)
        pedir(ctx, "GET", sb.toString(), null, auth = true) { r ->
            val arr = r.body?.optJSONArray("resenas")
            // The callback gets three parts from one response: the page of reviews, the aggregate
            // parsed from a possibly null "agregado", and the user's own review, or null when
            // "mia" is absent.
            cb(r,
                arr?.let { a -> List(a.length()) { i -> Resena.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList(),
                AgregadoResenas.from(r.body?.optJSONObject("agregado")),
                r.body?.optJSONObject("mia")?.let(Resena::from))
        }
    }

    /** Alta o edición de la reseña propia de la empresa. */
    fun guardarResena(ctx: Context, empresaId: Int, estrellas: Int, texto: String?, cb: (Resp, Resena?, AgregadoResenas) -> Unit) =
        pedir(ctx, "POST", "/api/empresas/$empresaId/resenas", JSONObject().put("estrellas", estrellas).apply {
            // Stars are always sent; blank text is left out.
            if (!texto.isNullOrBlank()) put("texto", texto)
        }, auth = true) { r ->
            cb(r, r.body?.optJSONObject("mia")?.let(Resena::from), AgregadoResenas.from(r.body?.optJSONObject("agregado")))
        }

    /**
     * Deletes the current user's review of the business through the fixed "mia" path.
     */
    fun borrarMiResena(ctx: Context, empresaId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/empresas/$empresaId/resenas/mia", null, auth = true, cb = cb)

    // --- SOS / emergencias --------------------------------------------------------

    fun sosActivar(ctx: Context, lat: Double, lon: Double, mensaje: String?, cb: (Resp, SosAlerta?, Boolean) -> Unit) =
        pedir(ctx, "POST", "/api/sos", JSONObject().put("lat", lat).put("lon", lon).apply {
            // Blank messages are left out. The callback's Boolean is read from the response and is
            // false when the body is missing.
            if (!mensaje.isNullOrBlank()) put("mensaje", mensaje)
        }, auth = true) { r ->
            cb(r, r.body?.optJSONObject("alerta")?.let(SosAlerta::from), r.body?.optBoolean("notificado_carina") ?: false)
        }

    /**
     * The SosAlerta is null when the response has no "alerta" object.
     */
    fun sosMia(ctx: Context, cb: (Resp, SosAlerta?) -> Unit) =
        pedir(ctx, "GET", "/api/me/sos", null, auth = true) { r ->
            cb(r, r.body?.optJSONObject("alerta")?.let(SosAlerta::from))
        }

    /**
     * The alert id is a String and is URL-encoded into the path.
     */
    fun sosResolver(ctx: Context, id: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/sos/" + java.net.URLEncoder.encode(id, "UTF-8") + "/resolver", null, auth = true, cb = cb)

    /**
     * Same shape as sosResolver with the "cancelar" action.
     */
    fun sosCancelar(ctx: Context, id: String, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/sos/" + java.net.URLEncoder.encode(id, "UTF-8") + "/cancelar", null, auth = true, cb = cb)

    /**
     * Lists active alerts from "activas"; entries that are not objects are parsed from empty
     * objects.
     */
    fun sosActivas(ctx: Context, cb: (Resp, List<SosActiva>) -> Unit) =
        pedir(ctx, "GET", "/api/sos/activas", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("activas")
            // A missing array yields an empty list.
            cb(r, arr?.let { a -> List(a.length()) { i -> SosActiva.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    /**
     * Lists emergency contacts; a missing "contactos" array gives an empty list.
     */
    fun contactosEmergencia(ctx: Context, cb: (Resp, List<ContactoEmergencia>) -> Unit) =
        pedir(ctx, "GET", "/api/me/contactos-emergencia", null, auth = true) { r ->
            val arr = r.body?.optJSONArray("contactos")
            cb(r, arr?.let { a -> List(a.length()) { i -> ContactoEmergencia.from(a.optJSONObject(i) ?: JSONObject()) } } ?: emptyList())
        }

    /**
     * Name and phone are always sent; the relation only when not blank.
     */
    fun agregarContactoEmergencia(ctx: Context, nombre: String, telefono: String, relacion: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/me/contactos-emergencia", JSONObject().put("nombre", nombre).put("telefono", telefono).apply {
            // Same optional handling for the relation as in editarContactoEmergencia.
            if (!relacion.isNullOrBlank()) put("relacion", relacion)
        }, auth = true, cb = cb)

    /** Edita nombre/teléfono/relación de un contacto propio. */
    fun editarContactoEmergencia(ctx: Context, id: String, nombre: String, telefono: String, relacion: String?, cb: (Resp) -> Unit) =
        pedir(ctx, "PUT", "/api/me/contactos-emergencia/" + java.net.URLEncoder.encode(id, "UTF-8"), JSONObject().put("nombre", nombre).put("telefono", telefono).apply {
            // The full contact is resent: name and phone are always in the body, and the relation
            // only when not blank.
            if (!relacion.isNullOrBlank()) put("relacion", relacion)
        }, auth = true, cb = cb)

    /**
     * The contact id is URL-encoded into the path, as in the edit call.
     */
    fun borrarContactoEmergencia(ctx: Context, id: String, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/me/contactos-emergencia/" + java.net.URLEncoder.encode(id, "UTF-8"), null, auth = true, cb = cb)

    // --- cobro (cuotas y rodadas) ---------------------------------------------------

    fun cobroEstado(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "GET", "/api/clubes/$clubId/cobro", null, auth = true, cb = cb)

    /** Guarda la configuración de cobro del club (cuota y rodada). */
    fun cobroGuardar(
        ctx: Context, clubId: Int, cuotaMonto: Double?, moneda: String, periodo: String,
        frecuencia: Int, rodadaHabilitada: Boolean, rodadaMonto: Double?, cb: (Resp) -> Unit,
    ) = pedir(ctx, "PUT", "/api/clubes/$clubId/cobro", JSONObject().apply {
        // A missing amount is sent as an explicit JSON null, not left out, so the key is always
        // present in the PUT body.
        put("cuota_monto", cuotaMonto ?: JSONObject.NULL)
        // Currency, period and frequency are always sent as given.
        put("cuota_moneda", moneda)
        put("cuota_periodo", periodo)
        put("cuota_frecuencia", frecuencia)
        // The rodada flag is always sent as a boolean.
        put("rodada_habilitada", rodadaHabilitada)
        // Same explicit null for the rodada amount when it is not set.
        put("rodada_monto", rodadaMonto ?: JSONObject.NULL)
    }, auth = true, cb = cb)

    /** Pide la URL de conexión de MP del club. */
    fun mpConectarUrl(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "GET", "/api/clubes/$clubId/cobro/mp/conectar", null, auth = true, cb = cb)

    /** Desconecta MP del club. */
    fun mpDesconectar(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "DELETE", "/api/clubes/$clubId/cobro/mp", null, auth = true, cb = cb)

    /** Estado de cobro de los socios del club. */
    fun cobroEstadoSocios(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "GET", "/api/clubes/$clubId/cobro/estado-socios", null, auth = true, cb = cb)

    /** Suscribe al usuario a la cuota del club. */
    fun suscribirme(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/clubes/$clubId/suscribirme", JSONObject(), auth = true, cb = cb)

    /** Detalle de mi suscripción al club. */
    fun miSuscripcion(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "GET", "/api/clubes/$clubId/mi-suscripcion", null, auth = true, cb = cb)

    /** Cancela mi suscripción al club. */
    fun cancelarSuscripcion(ctx: Context, clubId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/clubes/$clubId/suscripcion/cancelar", JSONObject(), auth = true, cb = cb)

    /** Paga una rodada (salida) del club. */
    fun pagarRodada(ctx: Context, clubId: Int, salidaId: Int, cb: (Resp) -> Unit) =
        pedir(ctx, "POST", "/api/clubes/$clubId/salidas/$salidaId/pagar", JSONObject(), auth = true, cb = cb)

    // --- mensajes útiles -----------------------------------------------------------

    /** Un mensaje amable para mostrarle al motero según qué pasó. */
    fun mensajeAmable(r: Resp): String = when {
        // Transport failures are checked first, so an exception-made Resp (http 0) always gets the
        // no-connection text.
        r.sinRed -> "Sin conexión con la comunidad. Probá de nuevo cuando tengas señal."
        // Each branch compares r.error exactly; several server codes share one message, so order
        // matters only for sinRed above.
        r.error == "motivo_requerido" || r.error == "motivo_invalido" -> "Elegí un motivo para el reporte."
        r.error == "no_podes_bloquearte" -> "No pod\u00e9s bloquearte a vos mismo."
        r.error == "ya_bloqueado" -> "Ya lo ten\u00edas bloqueado."
        r.error == "sin_bloqueo" -> "No lo ten\u00edas bloqueado."
        r.error == "objeto_invalido" -> "No se puede reportar eso."
        r.error == "texto_promo_requerido" -> "Escrib\u00ed el texto de la promo."
        r.error == "demasiadas_resenas" -> "Esper\u00e1 un momento antes de volver a enviar la rese\u00f1a."
        r.error == "estrellas_invalidas" -> "Eleg\u00ed de 1 a 5 estrellas."
        r.error == "categoria_requerida" -> "Eleg\u00ed una categor\u00eda para el negocio."
        r.error == "ya_resuelta" -> "Esa invitaci\u00f3n ya estaba resuelta."
        r.error == "invitacion_no_encontrada" -> "Esa invitaci\u00f3n ya no est\u00e1."
        r.error == "no_sos_admin" -> "Solo un administrador puede editar el club."
        r.error == "no_es_tuya" -> "Esa invitaci\u00f3n no es tuya."
        r.error == "post_no_encontrado" -> "Ese posteo ya no est\u00e1."
        r.error == "comentario_muy_largo" -> "El comentario es muy largo."
        r.error == "imagen_muy_grande" -> "La foto es muy pesada (m\u00e1ximo 5 MB)."
        r.error == "formato_no_soportado" -> "Esa foto no es v\u00e1lida. Prob\u00e1 con otra (JPG, PNG o WEBP)."
        r.error == "contenido_invalido" -> "Esa foto no es v\u00e1lida. Prob\u00e1 con otra (JPG, PNG o WEBP)."
        r.error == "media_invalida" -> "Una de las fotos no es v\u00e1lida. Subila de nuevo."
        r.error == "coordenadas_invalidas" -> "Marc\u00e1 d\u00f3nde est\u00e1 el negocio en el mapa."
        r.error == "ubicacion_requerida" -> "Marc\u00e1 d\u00f3nde est\u00e1 el negocio en el mapa."
        r.error == "nombre_requerido" -> "Ponele un nombre al club."
        r.error == "contacto_no_encontrado" -> "Ese contacto ya no est\u00e1."
        r.error == "limite_contactos" -> "Ya ten\u00e9s 5 contactos de emergencia (es el m\u00e1ximo)."
        r.error == "sos_no_encontrado" -> "Ese SOS ya no est\u00e1 activo."
        r.error == "tipo_invalido" -> "No pude armar esa invitaci\u00f3n."
        r.error == "titulo_requerido" -> "Ponele un t\u00edtulo a la salida."
        // Chooses the text from the body's "motivo" field; any other value, or a missing body,
        // gets the generic "not available" message.
        r.error == "invite_no_disponible" -> when (r.body?.optString("motivo")) {
            "vencido" -> "Ese link de invitaci\u00f3n venci\u00f3."
            "agotado" -> "Ese link de invitaci\u00f3n ya se us\u00f3 todas las veces."
            else -> "Ese link de invitaci\u00f3n no existe o ya no est\u00e1 disponible."
        }
        r.error == "tipo_no_permitido" -> "Ese formato no se admite (fotos JPG/PNG/WEBP, video MP4)."
        r.error == "archivo_muy_grande" -> "El archivo es muy pesado (m\u00e1ximo 50 MB)."
        r.error == "sos_ya_activo" -> "Ya ten\u00e9s un SOS activo."
        r.error == "ya_tenes_sos" -> "Ya ten\u00e9s un SOS activo."
        r.error == "demasiados_contactos" -> "Ya ten\u00e9s 5 contactos de emergencia (es el m\u00e1ximo)."
        r.error == "telefono_requerido" -> "Ese tel\u00e9fono no parece v\u00e1lido."
        r.error == "telefono_invalido" -> "Ese tel\u00e9fono no parece v\u00e1lido."
        r.error == "tipo_objeto_invalido" -> "No se puede reportar eso."
        r.error == "empresa_no_encontrada" -> "Ese negocio ya no est\u00e1."
        r.error == "promo_no_encontrada" -> "Esa promo ya no est\u00e1."
        r.error == "no_sos_el_duenio" -> "Ese negocio no es tuyo."
        r.error == "no_sos_dueno" -> "Ese negocio no es tuyo."
        r.error == "no_autorizado" -> "Ese negocio no es tuyo."
        r.error == "resena_no_encontrada" -> "Esa rese\u00f1a ya no est\u00e1."
        r.error == "no_resenes_tu_negocio" -> "No pod\u00e9s rese\u00f1ar tu propio negocio."
        r.error == "demasiados_reportes" -> "Est\u00e1s reportando muy seguido. Esper\u00e1 unos segundos."
        r.error == "ya_reportado" -> "Ya lo hab\u00edas reportado. Gracias igual, lo tenemos en cuenta."
        r.error == "alerta_no_encontrada" -> "Ese SOS ya no est\u00e1 activo."
        r.error == "comentario_no_encontrado" -> "Ese comentario ya no est\u00e1."
        r.error == "club_no_encontrado" -> "Ese club ya no est\u00e1."
        r.error == "ya_sos_miembro" -> "Ya sos parte de este club."
        r.error == "sos_ya_activa" -> "Ya ten\u00e9s un SOS activo."
        r.error == "categoria_invalida" -> "Eleg\u00ed una categor\u00eda para el negocio."
        r.error == "radar_apagado" -> "Prend\u00e9 \u201cAparecer en el radar\u201d para usarlo."
        r.error == "texto_requerido" -> "Escrib\u00ed algo para comentar."
        r.error == "comentario_vacio" -> "Escrib\u00ed algo para comentar."
        r.error == "falta_ubicacion" -> "Necesito tu ubicaci\u00f3n para pedir auxilio. Activ\u00e1 el GPS."
        r.error == "sin_ubicacion" -> "Necesito tu ubicaci\u00f3n para pedir auxilio. Activ\u00e1 el GPS."
        r.error == "no_sos_participante" -> "No est\u00e1s sumado a esta salida."
        r.error == "ya_participa" -> "Esa persona ya est\u00e1 en la salida."
        r.error == "nombre_ocupado" -> "Ya hay un club con ese nombre. Eleg\u00ed otro."
        r.error == "objeto_no_encontrado" -> "Eso que quer\u00e9s reportar ya no est\u00e1."
        r.error == "username_ocupado" -> "Ese nombre de usuario ya est\u00e1 tomado. Eleg\u00ed otro."
        r.error == "demasiada_media" -> "Demasiadas fotos (m\u00e1ximo 10)."
        r.error == "post_vacio" -> "Escrib\u00ed algo o agreg\u00e1 una foto."
        r.error == "falta_imagen" -> "No se adjunt\u00f3 ninguna imagen."
        r.error == "falta_video" -> "No se adjunt\u00f3 ning\u00fan video."
        r.error == "es_tu_propio_link" -> "Ese es tu propio link \ud83d\ude42 Compartilo con otro motero."
        r.error == "moto_no_encontrada" -> "Esa moto ya no est\u00e1."
        r.error == "moto_vacia" -> "Ponele al menos marca, modelo o un alias a la moto."
        r.error == "demasiadas_motos" -> "Llegaste al m\u00e1ximo de motos en tu garage."
        r.error == "anio_invalido" -> "El a\u00f1o de la moto no es v\u00e1lido."
        r.error == "confirmacion_requerida" -> "Para borrar la cuenta hay que confirmar."
        r.error == "email_invalido" -> "Ese email no parece v\u00e1lido."
        r.error == "email_ya_registrado" -> "Ese email ya est\u00e1 registrado. Prob\u00e1 iniciar sesi\u00f3n."
        r.error == "no_sos_miembro_club" -> "Unite al club antes de invitar a otros."
        r.error == "ya_invitado" -> "Ya tiene una invitaci\u00f3n pendiente para esta salida."
        // The three session codes below share one "session expired" message; this function does
        // not clear the token.
        r.error == "token_vencido" -> "Tu sesi\u00f3n venci\u00f3. Entr\u00e1 de nuevo."
        r.error == "token_invalido" -> "Tu sesi\u00f3n venci\u00f3. Entr\u00e1 de nuevo."
        r.error == "falta_token" -> "Tu sesi\u00f3n venci\u00f3. Entr\u00e1 de nuevo."
        r.error == "credenciales_invalidas" -> "Email o contrase\u00f1a incorrectos."
        r.error == "password_corta" -> "La contrase\u00f1a tiene que tener al menos 8 caracteres."
        r.error == "share_no_encontrado" -> "Ese compartir ya no est\u00e1 activo. Empez\u00e1 uno nuevo."
        r.error == "x_share_token_invalido" -> "El enlace para compartir no es v\u00e1lido."
        r.error == "share_vencido" -> "Ese compartir ya no est\u00e1 activo. Empez\u00e1 uno nuevo."
        r.error == "token_share_invalido" -> "El enlace para compartir no es v\u00e1lido."
        r.error == "media_mixta" -> "Un posteo lleva fotos O un video, no las dos cosas."
        r.error == "video_invalido" -> "No pude leer ese video. Tiene que ser un .mp4."
        r.error == "video_muy_largo" -> "El video es muy largo (m\u00e1ximo 60 segundos)."
        r.error == "no_estaba_bloqueado" -> "No lo ten\u00edas bloqueado."
        r.error == "no_sos_miembro" -> "No sos miembro de este club."
        r.error == "falta_confirmar" -> "Para borrar la cuenta hay que confirmar."
        r.error == "no_sos_creador" -> "Solo quien cre\u00f3 el club puede borrarlo."
        r.error == "usuario_no_encontrado" -> "No encontr\u00e9 ese usuario."
        r.error == "no_podes_invitar" -> "S\u00f3lo quien organiza o participa puede invitar."
        r.error == "texto_muy_largo" -> "El texto es muy largo (m\u00e1ximo 2000 caracteres)."
        r.error == "historia_no_encontrada" -> "Esa historia ya no est\u00e1 o venci\u00f3."
        r.error == "ultimo_admin" -> "Sos el \u00faltimo administrador. Nombr\u00e1 a otro o borr\u00e1 el club antes de salir."
        r.error == "sin_posicion" -> "Todav\u00eda no report\u00e9 tu posici\u00f3n. Dale unos segundos."
        r.error == "bloqueo_propio" -> "No pod\u00e9s bloquearte a vos mismo."
        r.error == "distancia_invalida" -> "La distancia del recorrido no es v\u00e1lida."
        r.error == "destino_invalido" -> "Eleg\u00ed con qui\u00e9n compartir (familiar o la rodada)."
        r.error == "no_es_tuyo" -> "Ese posteo no es tuyo."
        else -> when {
            // Fallback for unknown codes: the server's "mensaje" when present, or else a generic
            // text with the status. A 500 with an empty body gives "No se pudo completar (error
            // 500)."
            r.mensaje != null -> r.mensaje
            else -> "No se pudo completar (error ${r.http})."
        }
    }
}
