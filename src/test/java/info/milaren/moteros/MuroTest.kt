/*
 * Robolectric tests that drive the community screens against the stub server and check both what
 * the screens show and what the server's SocialMuro collections hold. Each test creates fresh
 * accounts through SocialApi, seeds posts, comments and stories with callbacks that the helpers
 * poll through Entorno.esperar, then builds ComunidadActivity and clicks its views. Whenever a
 * click starts another screen, the test builds that activity from the intent it just recorded
 * (nextStartedActivity or nextStartedActivityForResult), so screens chain together the way they
 * would on a device. The app acts as whichever account last stored its token, either the one most
 * recently created or the one passed to usar. Data accumulates in the server across tests, which
 * is why usernames are random and the paging test empties and restores the posts.
 */
package info.milaren.moteros

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.social.GrupoHistorias
import info.milaren.moteros.social.SocialApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubserver.Servidor
import stubserver.SocialMuro
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import java.util.UUID

/** El muro de la comunidad: posteos, me gusta, comentarios, historias, reportes y bloqueos. */
@RunWith(Corredor::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MuroTest {
    /**
     * A getter rather than a stored value, so every use reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The token is kept so a test can switch back to this account later without logging in again.
     */
    private class Cuenta(val id: Int, val token: String, val usuario: String)

    /**
     * Runs before each test and before any app class is touched, so that the app's base addresses
     * are system properties pointing at the stub server.
     */
    @Before fun preparar() { Entorno.preparar() }

    // ---- ayudas ----
    /** Cuenta nueva (queda puesta en la app), con su token para volver a ella con [usar]. */
    private fun cuenta(): Cuenta {
        // "m" plus the first 8 characters of a random UUID gives a 9-character name that does not
        // clash with accounts left on the shared server by earlier tests.
        val u = "m" + UUID.randomUUID().toString().take(8)
        val id = Entorno.nuevaCuenta(u)
        // nuevaCuenta leaves the new token in the "senda_social" preferences under "token". The
        // `!!` makes the test fail right here if it is missing.
        return Cuenta(id, app.getSharedPreferences("senda_social", 0).getString("token", null)!!, u)
    }
    /**
     * Writing the token is all that switches accounts. Screens that are already open keep what
     * they loaded until they reload.
     */
    private fun usar(c: Cuenta) = SocialApi.guardarToken(app, c.token)
    /**
     * Holds the Servidor.candado monitor while f runs, so reads and edits of SocialMuro's
     * collections are serialized with any other code that synchronizes on that same lock.
     */
    private fun <T> servidor(f: () -> T): T = synchronized(Servidor.candado, f)

    /**
     * Image bytes decoded once per test instance and uploaded with the image/png type wherever a
     * photo is needed.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    /** Un MP4 mínimo: ftyp + moov/mvhd con la duración dada. */
    private fun mp4(seg: Int): ByteArray = ByteBuffer.allocate(136).putInt(20).put("ftypisom".toByteArray()).putInt(0)
        .put("isom".toByteArray()).putInt(116).put("moov".toByteArray()).putInt(108).put("mvhd".toByteArray())
        .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seg * 1000).array()
    /** Un archivo de la galería: content URI registrado en el content resolver de Robolectric. */
    private fun galeria(datos: ByteArray): Uri = Uri.parse("content://galeria.test/" + UUID.randomUUID()).also { u ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(u) { ByteArrayInputStream(datos) }
    }

    /**
     * The id starts at 0, and only a positive id from the callback ends the wait. If the server
     * rejects the post, check throws with its error text.
     */
    private fun postear(texto: String?, media: List<SocialApi.MediaEnvio> = emptyList()): Int {
        var id = 0
        // The post goes out under whichever token is current, so the author is the last account
        // created or the one passed to usar.
        SocialApi.crearPost(app, texto, media) { r, p -> check(r.ok) { r.error!! }; id = p!!.id }
        Entorno.esperar { id > 0 }
        return id
    }
    private fun subida(video: Boolean): SocialApi.MediaEnvio {
        var m: SocialApi.MediaEnvio? = null
        // mp4(12) yields 136 bytes: a 20-byte ftyp box, then a 116-byte moov box holding a
        // 108-byte mvhd box with timescale 1000 and duration 12000 (12 s), zero-filled after that.
        // The duration and the other callback value are passed on to MediaEnvio.video unchanged.
        if (video) SocialApi.subirVideo(app, mp4(12), "video/mp4", "v.mp4") { _, url, d, b -> m = SocialApi.MediaEnvio.video(url!!, d, b) }
        else SocialApi.subirImagen(app, png, "image/png", "f.png") { _, url -> m = SocialApi.MediaEnvio.foto(url!!) }
        // Polls until one of the two upload callbacks has filled m. The `!!` on the URL fails the
        // test if the upload returned none.
        Entorno.esperar { m != null }
        return m!!
    }
    private fun comentar(post: Int, texto: String) {
        var listo = false
        // check(r.ok) fails inside the callback if the server refuses the comment.
        SocialApi.comentar(app, post, texto) { r, _ -> check(r.ok); listo = true }
        Entorno.esperar { listo }
    }
    private fun historiaFoto() {
        val m = subida(video = false)
        var listo = false
        // The story reuses the URL of a photo uploaded just before, with type "imagen". The three
        // trailing arguments are left null.
        SocialApi.crearHistoria(app, m.url, "imagen", null, null, null) { check(it.ok); listo = true }
        Entorno.esperar { listo }
    }

    /** La comunidad con la primera carga del muro ya respondida. */
    private fun comunidad(): ActivityController<ComunidadActivity> =
        Robolectric.buildActivity(ComunidadActivity::class.java).setup().also { Entorno.esperarMuro(it.get()) }
    /**
     * Looked up on every call rather than cached, so it always refers to the given activity's
     * current list.
     */
    private fun lista(c: ComunidadActivity) = c.findViewById<ListView>(R.id.listMuro)
    /** La fila del muro para el posteo [id], armada por el adaptador de la app. */
    private fun fila(c: ComunidadActivity, id: Int): View {
        // Posts arrive from the server on other threads, so the helper first waits until the post
        // is in the activity's list.
        Entorno.esperar { c.posts.any { it.id == id } }
        // Passing a null convertView builds a new row from the current post state. Because of
        // that, tests call fila again after a click instead of reusing an old row.
        return c.postsAdapter.getView(c.posts.indexOfFirst { it.id == id }, null, lista(c))
    }
    private fun mantener(c: ComunidadActivity, id: Int) {
        val v = fila(c, id)
        // The row's position and the post id stand in for the arguments the list would pass on a
        // real long press.
        lista(c).onItemLongClickListener.onItemLongClick(lista(c), v, c.posts.indexOfFirst { it.id == id }, id.toLong())
    }
    private fun abrirPost(c: ComunidadActivity, id: Int): PostDetalleActivity {
        val v = fila(c, id)
        // The click starts PostDetalleActivity for a result. That intent is then used to build the
        // detail screen directly.
        lista(c).performItemClick(v, c.posts.indexOfFirst { it.id == id }, id.toLong())
        val d = Robolectric.buildActivity(PostDetalleActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        // The detail counts as ready once its comments status line is hidden.
        Entorno.esperar { d.findViewById<TextView>(R.id.txtComEstado).visibility == View.GONE }
        return d
    }
    /** La cabecera del detalle (tarjeta del post + "Ver comentarios anteriores" + rótulo). */
    private fun cabecera(d: PostDetalleActivity): ViewGroup {
        val l = d.findViewById<ListView>(R.id.listComentarios)
        // Position 0 of the comments list is the header group. Its child 0 is the post card, child
        // 1 is "Ver comentarios anteriores" and child 2 is the comment count label, as the tests
        // below use them.
        return l.adapter.getView(0, null, l) as ViewGroup
    }
    /**
     * Positions in the activity's own adapter match the indexes of d.comentarios, as the delete
     * and report tests assume.
     */
    private fun filaComentario(d: PostDetalleActivity, i: Int) = d.adapter.getView(i, null, d.findViewById(R.id.listComentarios))

    /**
     * The newest dialog of any kind, cast to AlertDialog. If a different dialog is on top, the
     * cast throws.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun elegir(texto: String) {
        val l = dialogo().listView
        // Clicks the first entry whose text equals the label. If none matches, `first` throws
        // NoSuchElementException, which fails the test with a clear cause.
        l.performItemClick(null, (0 until l.adapter.count).first { l.adapter.getItem(it).toString() == texto }, 0)
    }
    private fun aceptar() = dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /** Manda el reporte abierto (motivo por defecto) y espera el gracias y el reporte guardado. */
    private fun enviarReporte(de: Cuenta, tipo: String, id: Int) {
        // Clearing the toasts first stops an identical "Gracias" from an earlier report in the
        // same test from satisfying the wait.
        ShadowToast.reset()
        aceptar()
        Entorno.esperar { ShadowToast.getTextOfLatestToast() == "Gracias, lo revisamos." }
        // The report must be on the server with this reporter, object type and object id.
        assertTrue(servidor { SocialMuro.reportes.any { it.de == de.id && it.tipo == tipo && it.objetoId == id } })
    }
    /** Baja la lista hasta [pos] y la vuelve a acomodar (como al hacer scroll). */
    private fun bajar(l: ListView, pos: Int) {
        // setSelection alone does not rebuild the rows. Measuring and laying out again at the
        // current size makes the list build the rows for the new position, as after a real scroll.
        l.setSelection(pos)
        l.measure(View.MeasureSpec.makeMeasureSpec(l.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(l.height, View.MeasureSpec.EXACTLY))
        l.layout(l.left, l.top, l.right, l.bottom)
    }
    /**
     * A synthetic event at (1, 1) with down time and event time 0. Only the action differs between
     * a press and a release.
     */
    private fun tocar(v: View, accion: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, 1f, 1f, 0))
    /**
     * Each segment is a FrameLayout whose first child is the ProgressBar. A finished segment reads
     * 1000 in the tests below.
     */
    private fun barra(h: HistoriaVisorActivity, i: Int) =
        ((h.findViewById<LinearLayout>(R.id.contBarras).getChildAt(i) as FrameLayout).getChildAt(0) as ProgressBar).progress
    /**
     * Returns null while no circle has that label yet, which lets the callers use it as a wait
     * condition.
     */
    private fun circulo(c: ComunidadActivity, texto: String): View? = c.findViewById<LinearLayout>(R.id.contHistorias).let { b ->
        (0 until b.childCount).map(b::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.txtCirc).text == texto }
    }
    /** Cuántas historias de [de] tiene la barra: la lista con la que arma los círculos y que le pasa al visor. */
    @Suppress("UNCHECKED_CAST")
    private fun enLaBarra(c: ComunidadActivity, de: Cuenta) = (ComunidadActivity::class.java.getDeclaredField("grupos")
        .apply { isAccessible = true }.get(c) as List<GrupoHistorias>).firstOrNull { it.autor.usuarioId == de.id }?.historias?.size ?: 0

    // ---- el muro ----
    @Test
    fun elMuroPaginaDeA20HastaElFinalYSinPosteosMuestraSuAviso() {
        // A copy is needed because the live map is cleared right after. The finally block puts the
        // posts back so later tests on the same server still see them.
        val guardados = servidor { HashMap(SocialMuro.posts).also { SocialMuro.posts.clear() } }
        try {
            cuenta()
            val c = comunidad().get()
            val estado = c.findViewById<TextView>(R.id.txtEstadoFeed)
            // With no posts at all, the wall shows its empty-wall hint.
            Entorno.esperar { estado.text == "Todavía no hay posteos. Tocá “Postear” y abrí el muro." }
            // 21 posts is one more than a page of 20.
            repeat(21) { postear("posteo $it") }
            c.refrescar()
            // The newest post comes first, so page one runs from "posteo 20" down to "posteo 1".
            Entorno.esperar { c.posts.size == 20 && estado.visibility == View.GONE }
            assertEquals("posteo 20", c.posts.first().texto)
            // Al llegar cerca del final pide la página siguiente (mientras tanto, otra recarga no se encima).
            bajar(lista(c), 19)
            // Scrolled to row 19 of 20, the wall has asked for the next page. This refresh must
            // not start while that request runs, so the status line stays hidden.
            c.refrescar()
            assertEquals(View.GONE, estado.visibility)
            // The second page brings only the oldest post, "posteo 0", which lands at the end of
            // the list.
            Entorno.esperar { c.posts.size == 21 }
            assertEquals("posteo 0", c.posts.last().texto)
            // Sin cursor siguiente el muro terminó: bajar de nuevo no pide nada (la recarga sí arranca).
            bajar(lista(c), 20)
            c.refrescar()
            // With no cursor left, scrolling to row 20 asks for nothing, so this refresh really
            // starts and shows the loading status.
            assertEquals(View.VISIBLE, estado.visibility)
            // Arriba, la primera página de la recarga no pide la siguiente (al final de la lista sí la pediría).
            bajar(lista(c), 0)
            // The reload replaces the list with page one (20 posts). At the top of the list it
            // must not fetch page two.
            Entorno.esperar { c.posts.size == 20 }
        } finally {
            // Restores every post that existed before the test, keyed by id.
            servidor { SocialMuro.posts.putAll(guardados) }
        }
    }

    @Test
    fun publicaTextoConFotosDeLaGaleriaSubidasAntes() {
        cuenta()
        val ctl = comunidad(); val c = ctl.get()
        // The main button opens CrearPostActivity for a result.
        c.findViewById<View>(R.id.btnAccionPrincipal).performClick()
        val cp = Robolectric.buildActivity(CrearPostActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        cp.findViewById<EditText>(R.id.edPostTexto).setText("Salimos el domingo")
        cp.findViewById<View>(R.id.btnAgregarFoto).performClick()
        val pick = shadowOf(cp).nextStartedActivityForResult.intent
        // Photos are picked through a chooser intent, so the test answers that intent with the
        // result.
        assertEquals(Intent.ACTION_CHOOSER, pick.action)
        // Two separate content URIs, each backed by its own registered stream of the same image
        // bytes.
        val fotos = ClipData.newRawUri("", galeria(png)).apply { addItem(ClipData.Item(galeria(png))) }
        shadowOf(cp).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = fotos })
        // The uploading message shows synchronously with the count, before any upload finishes.
        assertEquals("Subiendo 2 fotos…", cp.findViewById<TextView>(R.id.txtPostEstado).text)
        // Each finished upload adds one preview, so 2 previews means both uploads are done.
        Entorno.esperar { cp.findViewById<LinearLayout>(R.id.contPreviewFotos).childCount == 2 }
        cp.findViewById<View>(R.id.btnPublicar).performClick()
        Entorno.esperar { cp.isFinishing }
        // Publishing closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cp).resultCode)

        // The wall is paused and resumed, then polled until the new post comes first.
        ctl.pause().resume()
        Entorno.esperar { c.posts.firstOrNull()?.texto == "Salimos el domingo" }
        val p = c.posts.first()
        assertEquals(2, p.media.size)
        // Every photo URL must be a file served by the stub server under /social/archivos/.
        assertTrue(p.media.all { it.esFoto && it.url.startsWith(Entorno.base + "/social/archivos/") })
        assertEquals(2, fila(c, p.id).findViewById<LinearLayout>(R.id.contPostFotos).childCount)
    }

    @Test
    fun publicaUnVideoMp4DeLaGaleria() {
        cuenta()
        val ctl = comunidad(); val c = ctl.get()
        c.findViewById<View>(R.id.btnAccionPrincipal).performClick()
        val cp = Robolectric.buildActivity(CrearPostActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        cp.findViewById<View>(R.id.btnAgregarVideo).performClick()
        // A single video comes back as the intent's data, not as ClipData. Its header says 12 s.
        shadowOf(cp).receiveResult(shadowOf(cp).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(galeria(mp4(12))))
        cp.findViewById<View>(R.id.btnAgregarFoto).performClick()   // mientras el video sube, no entran fotos
        assertEquals("Un posteo lleva fotos O un video. Quitá el video para agregar fotos.", cp.findViewById<TextView>(R.id.txtPostEstado).text)
        Entorno.esperar { cp.findViewById<View>(R.id.contPreviewVideo).visibility == View.VISIBLE }
        // 12 seconds shows as minutes:seconds, "0:12".
        assertEquals("0:12", cp.findViewById<TextView>(R.id.txtPreviewVideoDur).text)
        // Once a video is attached, the photo button stays disabled.
        assertFalse(cp.findViewById<View>(R.id.btnAgregarFoto).isEnabled)
        cp.findViewById<View>(R.id.btnPublicar).performClick()
        Entorno.esperar { cp.isFinishing }

        ctl.pause().resume()
        Entorno.esperar { c.posts.firstOrNull()?.media?.firstOrNull()?.esVideo == true }
        val v = fila(c, c.posts.first().id)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.contPostVideo).visibility)
        assertEquals("0:12", v.findViewById<TextView>(R.id.txtPostVideoDur).text)
    }

    @Test
    fun lasReglasDeMediaDanSusMensajes() {
        cuenta()
        // Built without an intent, so the screen opens empty.
        val cp = Robolectric.buildActivity(CrearPostActivity::class.java).setup().get()
        val estado = cp.findViewById<TextView>(R.id.txtPostEstado)
        cp.findViewById<View>(R.id.btnPublicar).performClick()
        // With no text and no media, publishing only shows a hint.
        assertEquals("Escribí algo, agregá fotos o un video.", estado.text)

        // Un video de más de 60 s no pasa.
        val largo = galeria(mp4(75))
        // Registers 75000 ms for this URI in Robolectric's retriever, so a MediaMetadataRetriever
        // read agrees with the 75 s written in the file header.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, largo), MediaMetadataRetriever.METADATA_KEY_DURATION, "75000")
        cp.findViewById<View>(R.id.btnAgregarVideo).performClick()
        shadowOf(cp).receiveResult(shadowOf(cp).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(largo))
        // 75 s is over the 60 s limit, so the video is rejected with its duration in the message.
        Entorno.esperar { estado.text == "El video dura 75s. El máximo son 60 segundos." }

        // Once fotos de una: suben 10 y avisa el máximo; mientras suben, no entra un video.
        cp.findViewById<View>(R.id.btnAgregarFoto).performClick()
        val pick = shadowOf(cp).nextStartedActivityForResult.intent
        // One URI in newRawUri plus 10 added items makes 11 photos.
        val once = ClipData.newRawUri("", galeria(png)).apply { repeat(10) { addItem(ClipData.Item(galeria(png))) } }
        shadowOf(cp).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = once })
        // The message appears immediately and only 10 uploads start.
        assertEquals("Máximo 10 fotos por posteo.", estado.text)
        cp.findViewById<View>(R.id.btnAgregarVideo).performClick()
        // While photos are attached, a video is refused.
        assertEquals("Un posteo lleva fotos O un video. Quitá las fotos para subir un video.", estado.text)
        cp.findViewById<View>(R.id.btnPublicar).performClick()
        // Publishing waits for the uploads in progress.
        assertEquals("Esperá a que termine de subir la media.", estado.text)
        Entorno.esperar { cp.findViewById<LinearLayout>(R.id.contPreviewFotos).childCount == 10 }
        cp.findViewById<View>(R.id.btnAgregarFoto).performClick()
        // At the limit of 10, picking more photos only repeats the maximum message.
        assertEquals("Máximo 10 fotos por posteo.", estado.text)
        assertFalse(cp.findViewById<View>(R.id.btnAgregarVideo).isEnabled)
    }

    @Test
    fun meGustaYYaNoMeGustaEnElMuro() {
        // The first account writes the post. The second account, created last and therefore
        // active, likes it.
        cuenta(); val post = postear("para likear")
        val yo = cuenta()
        val c = comunidad().get()
        fila(c, post).findViewById<View>(R.id.btnPostLike).performClick()
        // Optimista: cambia antes de la respuesta.
        assertEquals("1", fila(c, post).findViewById<TextView>(R.id.txtPostLikes).text)
        Entorno.esperar { servidor { yo.id in SocialMuro.posts[post]!!.likes } }
        fila(c, post).findViewById<View>(R.id.btnPostLike).performClick()
        assertEquals("0", fila(c, post).findViewById<TextView>(R.id.txtPostLikes).text)
        Entorno.esperar { servidor { SocialMuro.posts[post]!!.likes.isEmpty() } }
        // The post's meGusta flag ends false as well as the count.
        assertFalse(c.posts.first { it.id == post }.meGusta)
    }

    @Test
    fun elMeGustaSeRevierteSiFalla() {
        // The author writes both posts, then another account opens them before the author deletes
        // them, so the likes below hit posts that no longer exist.
        val autor = cuenta(); val enMuro = postear("se borra 1"); val enDetalle = postear("se borra 2")
        val yo = cuenta()
        val c = comunidad().get()
        // Building the row makes sure the post is already on the wall before it is deleted.
        fila(c, enMuro)
        val d = abrirPost(c, enDetalle)
        // Deleting needs the author's token, and the test switches back to the viewer right after.
        usar(autor)
        var borrados = 0
        SocialApi.borrarPost(app, enMuro) { borrados++ }; SocialApi.borrarPost(app, enDetalle) { borrados++ }
        Entorno.esperar { borrados == 2 }
        usar(yo)

        fila(c, enMuro).findViewById<View>(R.id.btnPostLike).performClick()
        val p = c.posts.first { it.id == enMuro }
        assertTrue(p.meGusta)
        // The like flips on at once, and the server's failure flips it back.
        Entorno.esperar { !p.meGusta }
        assertEquals("0", fila(c, enMuro).findViewById<TextView>(R.id.txtPostLikes).text)

        // The count is read from the view of an earlier cabecera call than the one clicked, so
        // these assertions depend on position 0 giving back the same header view.
        val likes = cabecera(d).findViewById<TextView>(R.id.txtPostLikes)
        cabecera(d).findViewById<View>(R.id.btnPostLike).performClick()
        assertEquals("1", likes.text)
        Entorno.esperar { likes.text == "0" }
        // Besides reverting the like, the detail says the post is gone.
        assertEquals("Ese posteo ya no está.", d.findViewById<TextView>(R.id.txtComEstado).text)
    }

    // ---- el detalle y los comentarios ----
    @Test
    fun elDetalleTraeComentariosAnterioresComentaYBorra() {
        // The post's owner creates it, then a second account writes 21 comments.
        val yo = cuenta(); val post = postear("mi posteo")
        val otro = cuenta(); repeat(21) { comentar(post, "comentario $it") }
        // Back to the owner, so the delete buttons show for all comments on the post.
        usar(yo)
        val c = comunidad().get()
        Entorno.esperar { fila(c, post).findViewById<View>(R.id.btnPostBorrar).visibility == View.VISIBLE }
        val d = abrirPost(c, post)
        // The first load brings 20 comments in ascending order, ending with the newest,
        // "comentario 20".
        assertEquals(20, d.comentarios.size)
        assertEquals("comentario 20", d.comentarios.last().texto)
        val anteriores = cabecera(d).getChildAt(1)
        assertEquals(View.VISIBLE, anteriores.visibility)
        anteriores.performClick()
        // The one remaining comment, "comentario 0", is inserted at the front, and the
        // "anteriores" link hides.
        Entorno.esperar { d.comentarios.size == 21 }
        assertEquals("comentario 0", d.comentarios.first().texto)
        assertEquals(View.GONE, anteriores.visibility)
        // The label counts all 21 comments loaded.
        assertEquals("21 comentarios", (cabecera(d).getChildAt(2) as TextView).text)

        // Comentar: aparece enseguida y queda con el id del servidor.
        d.findViewById<EditText>(R.id.edComentario).setText("¡Vamos!")
        d.findViewById<View>(R.id.btnEnviarComentario).performClick()
        // The new comment appears at once. Until the reply, its id is not positive.
        assertEquals("¡Vamos!", d.comentarios.last().texto)
        Entorno.esperar { d.comentarios.last().id > 0 }
        // Borrar el mío y el de otro en mi posteo.
        for (i in listOf(21, 0)) {
            // With 22 comments, index 21 is the owner's new one and index 0 is the other account's
            // oldest. Deleting 21 first keeps index 0 valid. In the opposite order, index 21 would
            // be out of range.
            val comentario = d.comentarios[i]
            filaComentario(d, i).findViewById<View>(R.id.btnComBorrar).performClick()
            aceptar()
            Entorno.esperar { d.comentarios.none { it.id == comentario.id } }
            assertTrue(servidor { !SocialMuro.comentarios.containsKey(comentario.id) })
        }
        assertEquals(20, d.comentarios.size)
        // 22 - 2 = 20 comments remain, all from the other account.
        assertEquals(20, servidor { SocialMuro.comentarios.values.count { it.post == post && it.autor == otro.id } })
    }

    @Test
    fun borraSuPosteoDesdeElMuroYDesdeElDetalle() {
        cuenta(); val enMuro = postear("borrar del muro"); val enDetalle = postear("borrar del detalle")
        val c = comunidad().get()
        // A lambda so every check gets a freshly built row.
        val borrar = { fila(c, enMuro).findViewById<View>(R.id.btnPostBorrar) }
        Entorno.esperar { borrar().visibility == View.VISIBLE }
        borrar().performClick()
        aceptar()
        Entorno.esperar { c.posts.none { it.id == enMuro } }

        val d = abrirPost(c, enDetalle)
        // Child 0 of the header is the post card, which holds the delete button.
        cabecera(d).getChildAt(0).findViewById<View>(R.id.btnPostBorrar).performClick()
        aceptar()
        Entorno.esperar { d.isFinishing }
        // Deleting from the detail closes it with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(d).resultCode)
        assertTrue(servidor { SocialMuro.posts[enMuro] == null && SocialMuro.posts[enDetalle] == null })
    }

    @Test
    fun comparteElTextoDelPosteo() {
        val yo = cuenta(); val post = postear("Qué lindo día para rodar")
        val c = comunidad().get()
        fila(c, post).findViewById<View>(R.id.btnPostCompartir).performClick()
        val chooser = shadowOf(c).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val texto = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is the post's text, a blank line, then "— @" and the author's username
        // followed by a space.
        assertTrue(texto.startsWith("Qué lindo día para rodar\n\n— @${yo.usuario} "))
    }

    @Test
    fun elVisorDeVideoRecibeLaUrlYAvisaSiFalta() {
        // A post with only a video and no text, viewed afterwards by a different account.
        val autor = cuenta(); val m = subida(video = true); val post = postear(null, listOf(m))
        cuenta()
        val c = comunidad().get()
        fila(c, post).findViewById<View>(R.id.contPostVideo).performClick()
        val intent = shadowOf(c).nextStartedActivity
        val v = Robolectric.buildActivity(VideoVisorActivity::class.java, intent).setup().get()
        // The player gets the uploaded URL as it is.
        assertEquals(m.url, shadowOf(v.findViewById<VideoView>(R.id.videoView)).videoURIString)
        assertEquals(autor.usuario, v.findViewById<TextView>(R.id.txtVideoTitulo).text)
        assertEquals(View.GONE, v.findViewById<View>(R.id.txtVideoError).visibility)

        // Without an intent extra, the viewer shows its error and sets no video.
        val sin = Robolectric.buildActivity(VideoVisorActivity::class.java).setup().get()
        assertEquals("No encontré el video.", sin.findViewById<TextView>(R.id.txtVideoError).text)
        assertEquals(View.VISIBLE, sin.findViewById<View>(R.id.txtVideoError).visibility)
        assertEquals(null, shadowOf(sin.findViewById<VideoView>(R.id.videoView)).videoURIString)
    }

    // ---- historias ----
    @Test
    fun publicaHistoriasFotoYVideoYLasVeEnLaBarra() {
        val yo = cuenta()
        val c = comunidad().get()
        // The own-story circle labelled "Tu historia" shows once the story strip has loaded.
        Entorno.esperar { circulo(c, "Tu historia") != null }
        val video = galeria(mp4(8))
        // n is 0 for the photo and 1 for the video, so after each publish the strip must hold n +
        // 1 of this account's stories.
        for ((n, elegida) in listOf("Foto de la galería" to galeria(png), "Video de la galería" to video).withIndex()) {
            // Clearing the toasts keeps the first publish's toast from satisfying the second wait.
            ShadowToast.reset()
            circulo(c, "Tu historia")!!.performClick()
            elegir(elegida.first)
            // The choice in the dialog starts a picker for a result. The test answers it with the
            // gallery URI.
            shadowOf(c).receiveResult(shadowOf(c).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(elegida.second))
            // Publicada, la barra se vuelve a armar con ella (una recarga de antes puede llegar primero, sin ella).
            Entorno.esperar { ShadowToast.getTextOfLatestToast() == "Tu historia está publicada." && enLaBarra(c, yo) == n + 1 && circulo(c, "Tú") != null }
        }
        // Once the account has stories, its own circle reads "Tú".
        circulo(c, "Tú")!!.performClick()
        val h = Robolectric.buildActivity(HistoriaVisorActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        assertEquals(2, h.findViewById<LinearLayout>(R.id.contBarras).childCount)
        // The first story is the photo, so the image view shows.
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.imgHistoria).visibility)
        // A full tap on the right zone moves on to the second story, the video.
        tocar(h.findViewById(R.id.zonaDer), MotionEvent.ACTION_DOWN); tocar(h.findViewById(R.id.zonaDer), MotionEvent.ACTION_UP)
        val vv = h.findViewById<VideoView>(R.id.videoHistoria)
        assertEquals(View.VISIBLE, vv.visibility)
        // The video's URL is a file served by the stub server.
        assertTrue(shadowOf(vv).videoURIString!!.startsWith(Entorno.base + "/social/archivos/"))
    }

    @Test
    fun elVisorDeHistoriasAvanzaRetrocedeYPausa() {
        // The author posts two photo stories. A second account then views them.
        val autor = cuenta(); historiaFoto(); historiaFoto()
        cuenta()
        val c = comunidad().get()
        Entorno.esperar { circulo(c, autor.usuario) != null }
        circulo(c, autor.usuario)!!.performClick()
        val h = Robolectric.buildActivity(HistoriaVisorActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        val der = h.findViewById<View>(R.id.zonaDer); val izq = h.findViewById<View>(R.id.zonaIzq)
        // The main looper's shadow, used to advance Robolectric's clock.
        val reloj = shadowOf(Looper.getMainLooper())
        assertEquals(autor.usuario, h.findViewById<TextView>(R.id.txtHistAutor).text)
        assertEquals(2, h.findViewById<LinearLayout>(R.id.contBarras).childCount)
        // Tocar a la derecha avanza; a la izquierda vuelve.
        tocar(der, MotionEvent.ACTION_DOWN); tocar(der, MotionEvent.ACTION_UP)
        // Skipping forward fills the first segment to 1000.
        assertEquals(1000, barra(h, 0))
        tocar(izq, MotionEvent.ACTION_DOWN); tocar(izq, MotionEvent.ACTION_UP)
        // Going back resets the first segment to 0.
        assertEquals(0, barra(h, 0))
        // Mantener apretado pausa sin navegar; al soltar sigue desde donde estaba (el visor mide en tiempo real).
        val seguir = { hasta: () -> Boolean -> Entorno.esperar { reloj.idleFor(Duration.ofMillis(40)); hasta() } }
        // Each poll advances the clock 40 ms, and the loop ends once the first segment has passed
        // 200.
        seguir { barra(h, 0) >= 200 }
        tocar(der, MotionEvent.ACTION_DOWN)
        // The progress and the real time are taken at the moment of the press.
        val antes = barra(h, 0); val t0 = System.currentTimeMillis()
        seguir { System.currentTimeMillis() - t0 > 1000 }
        // After more than one real second of holding, the segment has not moved.
        assertEquals(antes, barra(h, 0))
        tocar(der, MotionEvent.ACTION_UP)
        reloj.idleFor(Duration.ofMillis(40))
        // 40 ms after release, progress stays under antes + 150. For example, if it was 200 when
        // held, it must still be below 350, so the held second was not counted.
        assertTrue(barra(h, 0) < antes + 150)
        // A pause must never advance to the next story.
        assertEquals(0, barra(h, 1))
    }

    @Test
    fun borraSuHistoriaYReportaLaDeOtro() {
        // Each account publishes one photo story. The viewer ends as the second account.
        val otro = cuenta(); historiaFoto()
        val yo = cuenta(); historiaFoto()
        val c = comunidad().get()
        Entorno.esperar { circulo(c, "Tú") != null && circulo(c, otro.usuario) != null }
        // The viewer's own story id is read from the server, to check the deletion there.
        val mia = servidor { SocialMuro.historias.values.first { it.autor == yo.id }.id }
        circulo(c, "Tú")!!.performClick()
        val h = Robolectric.buildActivity(HistoriaVisorActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        // On its own story, the viewer sees delete but not report.
        assertEquals(View.GONE, h.findViewById<View>(R.id.btnHistReportar).visibility)
        h.findViewById<View>(R.id.btnHistBorrar).performClick()
        aceptar()
        Entorno.esperar { h.isFinishing }
        // Deleting closes the viewer with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(h).resultCode)
        assertTrue(servidor { SocialMuro.historias[mia] == null })

        circulo(c, otro.usuario)!!.performClick()
        val h2 = Robolectric.buildActivity(HistoriaVisorActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        // On another account's story, the delete button is hidden and report is offered.
        assertEquals(View.GONE, h2.findViewById<View>(R.id.btnHistBorrar).visibility)
        h2.findViewById<View>(R.id.btnHistReportar).performClick()
        enviarReporte(yo, "historia", servidor { SocialMuro.historias.values.first { it.autor == otro.id }.id })
    }

    // ---- reportes y bloqueos ----
    @Test
    fun reportaPosteoFotoComentarioYUsuario() {
        // The author posts with one photo and comments on it. A second account then reports all of
        // them.
        val autor = cuenta(); val post = postear("con foto", listOf(subida(video = false))); comentar(post, "feo comentario")
        val yo = cuenta()
        val c = comunidad().get()
        // A long press on the row opens the post menu.
        mantener(c, post); elegir("Reportar esta publicación")
        enviarReporte(yo, "post", post)
        // A long press on the first photo opens the report for that photo, reported by its media
        // id.
        fila(c, post).findViewById<LinearLayout>(R.id.contPostFotos).getChildAt(0).performLongClick()
        enviarReporte(yo, "foto", c.posts.first { it.id == post }.media[0].id)
        // The author's actions are a submenu of the post menu.
        mantener(c, post); elegir("Acciones de @${autor.usuario}"); elegir("Reportar a @${autor.usuario}")
        enviarReporte(yo, "usuario", autor.id)
        val d = abrirPost(c, post)
        // A long press on a comment row opens its menu.
        filaComentario(d, 0).performLongClick(); elegir("Reportar este comentario")
        enviarReporte(yo, "comentario", d.comentarios[0].id)
    }

    @Test
    fun bloquearOcultaSusPosteosYComentariosParaAmbos() {
        // A third account posts, the account to be blocked posts and comments there, and then the
        // blocking account does the same.
        cuenta(); val ajeno = postear("de un tercero")
        val el = cuenta(); val suyo = postear("del bloqueado"); comentar(ajeno, "comenta el bloqueado")
        val yo = cuenta(); val mio = postear("del que bloquea"); comentar(ajeno, "comento yo")
        val c = comunidad().get()
        // Building the blocker's own row makes sure the wall has loaded before the menu is used.
        fila(c, mio)
        mantener(c, suyo); elegir("Acciones de @${el.usuario}"); elegir("Bloquear a @${el.usuario}")
        ShadowToast.reset(); aceptar()
        // The block is confirmed in a dialog and then acknowledged by a toast.
        Entorno.esperar { ShadowToast.getTextOfLatestToast() == "Listo. Bloqueaste a @${el.usuario}." }
        Entorno.esperar { c.posts.none { it.id == suyo } }
        // On the third party's post, only the blocker's comment remains visible.
        assertEquals(listOf("comento yo"), abrirPost(c, ajeno).comentarios.map { it.texto })

        // Switching to the blocked account checks that the block hides content in both directions.
        usar(el)
        val c2 = comunidad().get()
        fila(c2, suyo); fila(c2, ajeno)
        // Both of the blocked account's rows have loaded, yet the blocker's post is absent.
        assertTrue(c2.posts.none { it.id == mio })
        assertEquals(listOf("comenta el bloqueado"), abrirPost(c2, ajeno).comentarios.map { it.texto })
    }

    // ---- otra cuenta en el mismo teléfono ----
    @Test
    fun alEntrarOtraCuentaLaComunidadLaTomaComoPropia() {
        // Each account posts and publishes a story. B is created last, so the test switches back
        // to A.
        val a = cuenta(); val deA = postear("de A"); historiaFoto()
        val b = cuenta(); val deB = postear("de B"); historiaFoto()
        usar(a)
        val ctl = comunidad(); val c = ctl.get()
        val borrar = { id: Int -> fila(c, id).findViewById<View>(R.id.btnPostBorrar).visibility }
        // A's delete button on its own post shows that the wall treats A as its owner.
        Entorno.esperar { borrar(deA) == View.VISIBLE }
        // A cierra la sesión en Perfil; de vuelta, la comunidad pide entrar y entra B.
        c.findViewById<View>(R.id.btnPerfil).performClick()
        // Perfil is started without a result, so it is built from nextStartedActivity.
        val perfil = Robolectric.buildActivity(PerfilActivity::class.java, shadowOf(c).nextStartedActivity).setup().get()
        perfil.findViewById<View>(R.id.btnCerrarSesion).performClick()
        Entorno.esperar { perfil.isFinishing }
        // On resume after logging out, the wall asks for a login through AuthActivity, started for
        // a result.
        ctl.pause().resume()
        val pedido = shadowOf(c).nextStartedActivityForResult.intent
        val auth = Robolectric.buildActivity(AuthActivity::class.java, pedido).setup().get()
        auth.findViewById<View>(R.id.btnModoEntrar).performClick()
        // The same email and password that nuevaCuenta registered.
        auth.findViewById<EditText>(R.id.txtEmail).setText("${b.usuario}@test.ar")
        auth.findViewById<EditText>(R.id.txtPass).setText("clave-segura")
        auth.findViewById<View>(R.id.btnAccion).performClick()
        Entorno.esperar { auth.isFinishing }
        // The login result is delivered between pause and resume, as when returning from the login
        // screen.
        ctl.pause(); shadowOf(c).receiveResult(pedido, shadowOf(auth).resultCode, null); ctl.resume()

        // After B logs in, B's post is deletable and A's story shows under A's name.
        Entorno.esperar { borrar(deB) == View.VISIBLE && circulo(c, a.usuario) != null }
        assertEquals(View.GONE, borrar(deA))
        // "Tú" now means B, so no circle carries B's name.
        assertTrue(circulo(c, "Tú") != null && circulo(c, b.usuario) == null)
    }
}
