package info.milaren.moteros

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import info.milaren.moteros.social.FotoPicker
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.VideoPicker

/**
 * Crea un posteo del feed: texto opcional + hasta 10 fotos **o un video**.
 *
 * Un posteo lleva **fotos O un video**, nunca las dos cosas: o arrancás
 * agregando fotos, o seleccionás un video. Reglas:
 *  - Fotos: se comprimen (`FotoPicker`) y se suben con `SocialApi.subirImagen`
 *    mostrando progreso. Máx. 10 por posteo.
 *  - Video: se lee con `VideoPicker` y se sube con `SocialApi.subirVideo`.
 *
 * Al publicar llama `SocialApi.crearPost` con los medios (foto o video) y
 * vuelve al feed (`RESULT_OK`). El texto puede estar vacío si hay media.
 */
class CrearPostActivity : AppCompatActivity() {

    private val MAX_FOTOS = 10
    /**
     * Request codes tell the two picker results apart in onActivityResult.
     */
    private val REQ_PICK = 701
    private val REQ_PICK_VIDEO = 702

    private lateinit var edTexto: EditText
    private lateinit var scrollFotos: android.view.View
    private lateinit var contPreview: LinearLayout
    private lateinit var contPreviewVideo: android.view.View
    private lateinit var txtPreviewVideoDur: TextView
    private lateinit var btnAgregar: MaterialButton
    private lateinit var btnAgregarVideo: MaterialButton
    private lateinit var btnQuitarVideo: MaterialButton
    private lateinit var btnPublicar: MaterialButton
    private lateinit var txtEstado: TextView

    /** URLs ya subidas y listas para el post (fotos). */
    private val urls = ArrayList<String>()
    /** Contador de subidas de fotos en curso. */
    private var subiendo = 0

    /** URL del video ya subido (null si no hay). */
    private var videoUrl: String? = null
    /**
     * 0 means the duration or size is unknown.
     */
    private var videoDurSeg = 0
    private var videoBytes = 0L
    private var subiendoVideo = false
    private var publicando = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crear_post)
        // Must run before any SocialApi call in this screen.
        SocialApi.init(this)

        edTexto = findViewById(R.id.edPostTexto)
        scrollFotos = findViewById(R.id.scrollFotos)
        contPreview = findViewById(R.id.contPreviewFotos)
        contPreviewVideo = findViewById(R.id.contPreviewVideo)
        txtPreviewVideoDur = findViewById(R.id.txtPreviewVideoDur)
        btnAgregar = findViewById(R.id.btnAgregarFoto)
        btnAgregarVideo = findViewById(R.id.btnAgregarVideo)
        btnQuitarVideo = findViewById(R.id.btnQuitarVideo)
        btnPublicar = findViewById(R.id.btnPublicar)
        txtEstado = findViewById(R.id.txtPostEstado)

        findViewById<View>(R.id.btnPostVolver).setOnClickListener { finish() }
        btnAgregar.setOnClickListener { elegirFotos() }
        btnAgregarVideo.setOnClickListener { elegirVideo() }
        btnQuitarVideo.setOnClickListener { quitarVideo() }
        btnPublicar.setOnClickListener { publicar() }
    }

    // ---- Fotos ----

    private fun elegirFotos() {
        // A video still uploading blocks photos too, not only a finished one.
        if (videoUrl != null || subiendoVideo) {
            estado("Un posteo lleva fotos O un video. Quitá el video para agregar fotos.")
            return
        }
        // In-flight uploads count too, so reopening the picker while photos are still uploading
        // can't get past MAX_FOTOS.
        if (urls.size + subiendo >= MAX_FOTOS) {
            estado("Máximo $MAX_FOTOS fotos por posteo.")
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // If the picker can't be started, the activity stays open and shows a message instead.
        try {
            startActivityForResult(Intent.createChooser(intent, "Elegí fotos"), REQ_PICK)
        } catch (e: Exception) {
            estado("No pude abrir el selector de fotos.")
        }
    }

    private fun elegirVideo() {
        // Photos still uploading also block the video, not only finished ones.
        if (urls.isNotEmpty() || subiendo > 0) {
            estado("Un posteo lleva fotos O un video. Quitá las fotos para subir un video.")
            return
        }
        if (videoUrl != null || subiendoVideo) {
            estado("Ya hay un video en este posteo.")
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "video/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(Intent.createChooser(intent, "Elegí un video"), REQ_PICK_VIDEO)
        } catch (e: Exception) {
            estado("No pude abrir el selector de videos.")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an empty result changes nothing. No upload counter has been touched
        // yet.
        if (resultCode != RESULT_OK || data == null) return

        if (requestCode == REQ_PICK) {
            // Selección múltiple: clipData (varias) o data (una sola).
            val uris = ArrayList<Uri>()
            val clip = data.clipData
            // Several selections arrive in clipData, and a single one arrives in data.
            if (clip != null) {
                for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            } else {
                data.data?.let { uris.add(it) }
            }
            for (u in uris) {
                // The limit counts finished and in-flight uploads. If a multi-select goes past it,
                // the first photos are uploaded and the rest are dropped. For example, with 7 done
                // and 2 uploading, picking 4 starts just one.
                if (urls.size + subiendo >= MAX_FOTOS) {
                    estado("Máximo $MAX_FOTOS fotos por posteo.")
                    break
                }
                subirUna(u)
            }
        } else if (requestCode == REQ_PICK_VIDEO) {
            data.data?.let { subirVideo(it) }
        }
    }

    /** Sube UNA foto (lee comprimida → SocialApi.subirImagen) y la muestra en el preview. */
    private fun subirUna(uri: Uri) {
        // Counted before the background read starts, so publicar() and the limit checks see this
        // photo right away.
        subiendo++
        actualizarEstado()
        Thread {
            val foto = FotoPicker.leerComprimida(this, uri)
            runOnUiThread {
                if (foto == null) {
                    // A photo that can't be read must also release its slot in the counter.
                    subiendo--; actualizarEstado()
                    estado("No pude leer una de las fotos. Probá con otra.")
                    return@runOnUiThread
                }
                // The counter drops on success and on failure alike. Otherwise a failed upload
                // would keep Publicar disabled forever.
                SocialApi.subirImagen(this, foto.datos, foto.mime, foto.nombre) { r, url ->
                    subiendo--
                    if (r.ok && url != null) {
                        urls.add(url)
                        agregarPreview(url)
                    } else {
                        estado(SocialApi.mensajeAmable(r))
                    }
                    actualizarEstado()
                }
            }
        }.start()
    }

    /** Lee el video con VideoPicker en segundo plano y lo sube con SocialApi.subirVideo. */
    private fun subirVideo(uri: Uri) {
        subiendoVideo = true
        actualizarEstado()
        estado("Procesando el video…")
        Thread {
            val res = VideoPicker.leer(this, uri)
            runOnUiThread {
                when (res) {
                    is VideoPicker.Resultado.Error -> {
                        subiendoVideo = false
                        actualizarEstado()
                        estado(res.motivo)
                    }
                    is VideoPicker.Resultado.Ok -> {
                        estado("Subiendo el video…")
                        val v = res.video
                        SocialApi.subirVideo(this, v.datos, v.mime, v.nombre) { r, url, durSeg, bytes ->
                            subiendoVideo = false
                            if (r.ok && url != null) {
                                videoUrl = url
                                // The duration from the server wins when it is positive. Otherwise
                                // the one VideoPicker read locally is used.
                                videoDurSeg = if (durSeg > 0) durSeg else v.duracionSeg
                                videoBytes = bytes
                                mostrarPreviewVideo()
                                estado(null)
                            } else {
                                estado(SocialApi.mensajeAmable(r))
                            }
                            actualizarEstado()
                        }
                    }
                }
            }
        }.start()
    }

    private fun mostrarPreviewVideo() {
        contPreviewVideo.visibility = View.VISIBLE
        txtPreviewVideoDur.text = formatoDur(videoDurSeg)
        btnAgregarVideo.isEnabled = false   // ya hay uno
        btnAgregar.isEnabled = false        // un post es fotos O video
    }

    private fun quitarVideo() {
        videoUrl = null; videoDurSeg = 0; videoBytes = 0L
        contPreviewVideo.visibility = View.GONE
        // After removing the video, each button comes back only if its kind of upload isn't still
        // running.
        btnAgregarVideo.isEnabled = !subiendoVideo
        btnAgregar.isEnabled = subiendo == 0
        actualizarEstado()
    }

    /** Agrega un tile de preview con la miniatura y tap para quitarla. */
    private fun agregarPreview(url: String) {
        scrollFotos.visibility = View.VISIBLE
        // Una vez que hay una foto, ya no se puede meter video (un post es fotos o video).
        btnAgregarVideo.isEnabled = false
        val iv = ShapeableImageView(this).apply {
            shapeAppearanceModel = ShapeAppearanceModel.builder()
                .setAllCornerSizes(dp(12).toFloat()).build()
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(dp(96), dp(96)).apply { marginEnd = dp(8) }
            setBackgroundColor(getColor(R.color.asphalt_700))
        }
        contPreview.addView(iv)
        ImgLoader.cargar(url, iv, 0)
        iv.setOnClickListener {
            // Quitar esta foto del set.
            val idx = urls.indexOf(url)
            // indexOf gives -1 when the URL is no longer in the list, so nothing is removed then.
            if (idx >= 0) urls.removeAt(idx)
            contPreview.removeView(iv)
            // The video button comes back only when no thumbnail is left and no video exists or is
            // uploading.
            if (contPreview.childCount == 0) {
                scrollFotos.visibility = View.GONE
                // Con 0 fotos vuelve a ser posible agregar un video.
                if (videoUrl == null && !subiendoVideo) btnAgregarVideo.isEnabled = true
            }
        }
    }

    // ---- Publicar ----

    private fun publicar() {
        if (publicando) return
        if (subiendo > 0 || subiendoVideo) {
            estado("Esperá a que termine de subir la media.")
            return
        }
        // Text that is only whitespace counts as no text. So a post of spaces with no media is
        // rejected below.
        val texto = edTexto.text.toString().trim().ifBlank { null }
        if (texto == null && urls.isEmpty() && videoUrl == null) {
            estado("Escribí algo, agregá fotos o un video.")
            return
        }
        // Un posteo lleva fotos O un video: se arma el payload acorde.
        val medios = ArrayList<SocialApi.MediaEnvio>()
        val vUrl = videoUrl
        // When there is a video, it is the only media sent and urls is ignored.
        if (vUrl != null) {
            // Zero duration or size means unknown, so null is sent instead of 0.
            medios.add(SocialApi.MediaEnvio.video(
                vUrl,
                if (videoDurSeg > 0) videoDurSeg else null,
                if (videoBytes > 0) videoBytes else null
            ))
        } else {
            urls.forEach { medios.add(SocialApi.MediaEnvio.foto(it)) }
        }

        // Disabled before the request, together with the publicando guard, so a double tap doesn't
        // create two posts.
        setPublicando(true)
        estado("Publicando…")
        SocialApi.crearPost(this, texto, medios) { r, _ ->
            setPublicando(false)
            if (r.ok) {
                setResult(RESULT_OK)
                finish()
            } else {
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun actualizarEstado() {
        val ocupado = subiendo > 0 || subiendoVideo
        btnPublicar.isEnabled = !ocupado && !publicando
        // Estados de subida (sin pisar el estado de procesamiento del video).
        if (subiendoVideo) return
        when {
            subiendo > 0 -> estado(if (subiendo == 1) "Subiendo 1 foto…" else "Subiendo $subiendo fotos…")
            // Clears only the progress text this method sets. Error messages stay visible.
            txtEstado.text.toString().startsWith("Subiendo") -> estado(null)
        }
    }

    private fun setPublicando(v: Boolean) {
        publicando = v
        // Recomputed from upload state, so finishing a failed publish doesn't re-enable the button
        // while media is still uploading.
        btnPublicar.isEnabled = !v && subiendo == 0 && !subiendoVideo
        btnPublicar.text = if (v) "Publicando…" else "Publicar"
    }

    private fun estado(msg: String?) {
        if (msg == null) txtEstado.visibility = View.GONE else {
            txtEstado.visibility = View.VISIBLE
            txtEstado.text = msg
        }
    }

    /**
     * For example, 125 seconds gives "2:05".
     */
    private fun formatoDur(seg: Int): String = String.format("%d:%02d", seg / 60, seg % 60)

    /**
     * Converts dp to pixels, truncating. At density 2.75, dp(96) = 264 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
