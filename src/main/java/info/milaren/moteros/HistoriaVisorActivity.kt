/*
 * Full-screen viewer that plays groups of stories one item at a time. Photos advance on a fixed
 * timer and videos when playback completes, while a row of segmented bars shows progress through
 * the current group. Groups come from the companion holder set before launch, and the starting
 * group and the viewer's own user id come from intent extras. Navigation goes through mostrar,
 * which hands off to irAGrupo when it runs past either end of a group; irAGrupo skips groups with
 * no unexpired items and closes the screen past the last or before the first group. A main-thread
 * ticker fills the current bar, and a shared pausado flag freezes it during touch holds, dialogs
 * and onPause.
 */
package info.milaren.moteros

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import info.milaren.moteros.social.GrupoHistorias
import info.milaren.moteros.social.Historia
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.Moderacion
import info.milaren.moteros.social.SocialApi

import kotlin.collections.emptyList
import kotlin.math.max

/**
 * Visor de historias. Progreso de 5 s por foto; tocá el borde derecho para
 * avanzar, el izquierdo para retroceder; mantené apretado para pausar.
 * Recibe los grupos por un holder estático (no entran por Intent).
 */
class HistoriaVisorActivity : AppCompatActivity() {

    /**
     * datos is read once in onCreate and cleared in onDestroy, so it must be assigned again before
     * every launch; FOTO_MS is how long a photo shows and TICK_MS how often the bar is refreshed.
     */
    companion object {
        /** Grupos de historias a mostrar — se carga antes de abrir la pantalla. */
        var datos: List<GrupoHistorias>? = null
        private const val FOTO_MS = 5000L
        private const val TICK_MS = 40L
    }

    /**
     * histIdx indexes the filtered list from historiasVigentes(grupoIdx), not the raw historias
     * list, so expired items never get an index.
     */
    private lateinit var grupos: List<GrupoHistorias>
    private var grupoIdx = 0
    private var histIdx = 0
    /**
     * -1 means no known user; the ownership check in irAGrupo also requires a positive id.
     */
    private var miUsuarioId = -1

    // Vistas
    private lateinit var barras: LinearLayout
    private lateinit var imagen: ImageView
    private lateinit var video: VideoView
    private lateinit var txtAutor: TextView
    private lateinit var txtTexto: TextView
    private lateinit var avatar: ImageView
    private lateinit var btnReportar: MaterialButton
    private lateinit var btnBorrar: MaterialButton

    // Playback
    private val handler = Handler(Looper.getMainLooper())
    private var ticker: Runnable? = null
    /**
     * For photos, inicioMs is the start time pushed forward by each pause, so elapsed time
     * excludes pauses; pausadoEn is also read by the touch listener to tell a tap from a hold.
     */
    private var inicioMs = 0L
    private var pausado = false
    private var pausadoEn = 0L
    private var esVideoActual = false
    private var duracionActualMs = FOTO_MS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historia_visor)
        SocialApi.init(this)

        grupos = datos ?: emptyList()
        // Clamps the requested group into range: with 3 groups an extra of 7 becomes 2, and with
        // no groups the range collapses to 0..0.
        grupoIdx = intent.getIntExtra("grupo_idx", 0).coerceIn(0, max(0, grupos.size - 1))
        miUsuarioId = intent.getIntExtra("mi_id", -1)

        barras = findViewById(R.id.contBarras)
        imagen = findViewById(R.id.imgHistoria)
        video = findViewById(R.id.videoHistoria)
        txtAutor = findViewById(R.id.txtHistAutor)
        txtTexto = findViewById(R.id.txtHistTexto)
        avatar = findViewById(R.id.imgHistAvatar)
        btnReportar = findViewById(R.id.btnHistReportar)
        btnBorrar = findViewById(R.id.btnHistBorrar)

        findViewById<View>(R.id.btnHistCerrar).setOnClickListener { finish() }
        btnReportar.setOnClickListener { reportarActual() }
        btnBorrar.setOnClickListener { borrarActual() }

        // This runs after the button listeners are set; groups holding only expired items pass
        // this check and are skipped later by irAGrupo.
        if (grupos.isEmpty() || grupos.all { it.historias.isEmpty() }) { finish(); return }
        // Tocar la zona izquierda = anterior, derecha = siguiente.
        findViewById<View>(R.id.zonaIzq).setOnTouchListener(tapListener(derecha = false))
        findViewById<View>(R.id.zonaDer).setOnTouchListener(tapListener(derecha = true))
        // Fin del video = salto directo a la siguiente; error = también salta.
        video.setOnCompletionListener { avanzar() }
        // Returning true marks the error as handled, so Android shows no error dialog and skips
        // the completion callback; the item is skipped instead.
        video.setOnErrorListener { _, _, _ -> avanzar(); true }
        video.setOnPreparedListener { mp ->
            mp.isLooping = false
            // The real media duration replaces the reported or default value once known; playback
            // starts only if the user is not holding or the screen is not paused.
            duracionActualMs = if (mp.duration > 0) mp.duration.toLong() else FOTO_MS
            if (!pausado) video.start()
        }
        irAGrupo(grupoIdx)
    }

    /** Historias del grupo que todavía no vencieron (las barras y la navegación se basan acá). */
    private fun historiasVigentes(idx: Int): List<Historia> =
        grupos.getOrNull(idx)?.historias?.filter { !it.vencida } ?: emptyList()

    /**
     * Entry point for showing a group: sets the header, the owner-only buttons and the bars, then
     * shows its first item. Skipping an empty group always moves forward, even when it was reached
     * by going back, so groups [expired, B] entered at B and navigated back land on B again.
     */
    private fun irAGrupo(idx: Int) {
        if (idx < 0) { finish(); return }
        if (idx >= grupos.size) { finish(); return }
        // Si el grupo entero venció, saltar al siguiente con contenido en vez de
        // dejar la pantalla colgada sin media.
        if (historiasVigentes(idx).isEmpty()) {
            if (idx + 1 < grupos.size) irAGrupo(idx + 1) else finish()
            return
        }
        grupoIdx = idx
        histIdx = 0
        val g = grupos[idx]
        txtAutor.text = g.autor.titulo()
        if (g.autor.fotoUrl.isNullOrBlank()) {
            avatar.setImageResource(R.drawable.ic_person)
            avatar.setColorFilter(getColor(R.color.on_dark))
        } else {
            avatar.clearColorFilter()
            ImgLoader.cargar(g.autor.fotoUrl, avatar, 0)
        }
        // The owner of the group can delete, everyone else can report; exactly one of the two
        // buttons is visible.
        val esMiaHist = miUsuarioId > 0 && g.autor.usuarioId == miUsuarioId
        btnBorrar.visibility = if (esMiaHist) View.VISIBLE else View.GONE
        btnReportar.visibility = if (esMiaHist) View.GONE else View.VISIBLE
        construirBarras(historiasVigentes(idx).size)
        mostrar(0)
    }

    /**
     * Each segment has width 0 and weight 1, so n segments split the row equally; segments after
     * the first get a 4dp gap, and each bar counts from 0 to 1000.
     */
    private fun construirBarras(n: Int) {
        barras.removeAllViews()
        for (i in 0 until n) {
            val seg = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, dp(3), 1f).apply {
                    marginStart = if (i == 0) 0 else dp(4)
                }
                setBackgroundColor(android.graphics.Color.parseColor("#55FFFFFF"))
            }
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, dp(3))
                max = 1000; progress = 0
                progressTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.amber))
                progressBackgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
            }
            seg.addView(bar)
            barras.addView(seg)
        }
    }

    private fun setBarra(i: Int, frac: Float) {
        // An index with no segment is ignored, and frac is clamped, so 0.42 sets progress 420 and
        // 1.3 sets 1000.
        val seg = barras.getChildAt(i) as? FrameLayout ?: return
        (seg.getChildAt(0) as? ProgressBar)?.progress = (frac.coerceIn(0f, 1f) * 1000).toInt()
    }

    /**
     * The old ticker is stopped first so it cannot advance the item being replaced. An index
     * before 0 or past the end moves to the neighbouring group, which always opens at its first
     * item.
     */
    private fun mostrar(index: Int) {
        detenerTicker()
        val lista = historiasVigentes(grupoIdx)
        if (index < 0) { irAGrupo(grupoIdx - 1); return }
        if (index >= lista.size) { irAGrupo(grupoIdx + 1); return }
        histIdx = index
        // Barras previas = completas, la actual vacía, posteriores vacías.
        for (i in 0 until barras.childCount) setBarra(i, if (i < index) 1f else 0f)
        val h = lista[index]
        txtTexto.text = h.texto.orEmpty()
        txtTexto.visibility = if (h.texto.isNullOrBlank()) View.GONE else View.VISIBLE
        pausado = false
        esVideoActual = h.esVideo
        if (h.esVideo) {
            imagen.visibility = View.GONE
            video.visibility = View.VISIBLE
            // Duración informada o, si falta, 10 s.
            val segs = h.duracionSeg?.takeIf { it > 0 } ?: 10
            duracionActualMs = segs * 1000L
            try {
                video.setVideoURI(Uri.parse(h.url))
                video.requestFocus()
                // el inicio de reproducción lo dispara onPrepared
            } catch (_: Throwable) { avanzar(); return }
        } else {
            video.visibility = View.GONE
            imagen.visibility = View.VISIBLE
            ImgLoader.cargar(h.url, imagen, 0)
            duracionActualMs = FOTO_MS
        }
        // inicioMs is set for videos too, but the ticker measures videos by playback position
        // instead.
        inicioMs = System.currentTimeMillis()
        iniciarTicker()
    }

    private fun avanzar() = mostrar(histIdx + 1)
    private fun retroceder() = mostrar(histIdx - 1)

    /**
     * Each tick while paused only reschedules itself. A photo at 2000 ms of 5000 gives 0.4; a
     * video at position 3000 of 12000 gives 0.25, using the reported duration while the player
     * reports none.
     */
    private fun iniciarTicker() {
        detenerTicker()
        val r = object : Runnable {
            override fun run() {
                if (pausado) { handler.postDelayed(this, TICK_MS); return }
                val frac = if (esVideoActual) {
                    val total = if (video.duration > 0) video.duration else duracionActualMs.toInt()
                    if (total > 0) video.currentPosition.toFloat() / total else 0f
                } else {
                    (System.currentTimeMillis() - inicioMs).toFloat() / duracionActualMs
                }
                setBarra(histIdx, frac)
                // Only photos advance from the ticker; a video ends through its completion or
                // error listener.
                if (frac >= 1f && !esVideoActual) { avanzar(); return }
                // videos: el tick sigue solo para mover la barra; el avance lo
                // dispara onCompletionListener.
                handler.postDelayed(this, TICK_MS)
            }
        }
        ticker = r
        handler.postDelayed(r, TICK_MS)
    }

    private fun detenerTicker() { ticker?.let { handler.removeCallbacks(it) }; ticker = null }

    /**
     * Repeated calls do nothing, so pausadoEn keeps the time of the first pause.
     */
    private fun pausar() {
        if (pausado) return
        pausado = true
        pausadoEn = System.currentTimeMillis()
        if (esVideoActual && video.isPlaying) video.pause()
    }

    private fun reanudar() {
        if (!pausado) return
        pausado = false
        // Shifting inicioMs by the pause length keeps photo progress: started at 0, paused at
        // 2000, resumed at 5000 gives inicioMs 3000, so progress is still 0.4.
        if (!esVideoActual) inicioMs += System.currentTimeMillis() - pausadoEn
        if (esVideoActual) video.start()
    }

    /** Hold-to-pause: al mantener pausa; al soltar reanuda; un tap corto navega. */
    private fun tapListener(derecha: Boolean): View.OnTouchListener {
        // DOWN must return true to receive the matching UP or CANCEL. A release within 350 ms of
        // the pause counts as a tap and navigates after resuming; longer holds only resume.
        return View.OnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> { pausar(); true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val fueTap = System.currentTimeMillis() - pausadoEn <= 350
                    reanudar()
                    if (fueTap) (if (derecha) avanzar() else retroceder())
                    // nota: tap izquierdo = retroceder, derecho = avanzar
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Does nothing when no current item exists; the story stays paused after the report call is
     * made.
     */
    private fun reportarActual() {
        val h = historiasVigentes(grupoIdx).getOrNull(histIdx) ?: return
        pausar()
        Moderacion.reportar(this, "historia", h.id, "esta historia")
    }

    /**
     * The story stays paused while the dialog is open. "No", cancelling or a failed delete resumes
     * it; a successful delete returns RESULT_OK and closes the screen.
     */
    private fun borrarActual() {
        val h = historiasVigentes(grupoIdx).getOrNull(histIdx) ?: return
        pausar()
        AlertDialog.Builder(this)
            .setTitle("Borrar historia")
            .setMessage("¿Borrar esta historia? No se puede deshacer.")
            .setNegativeButton("No") { _, _ -> reanudar() }
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarHistoria(this, h.id) { r ->
                    if (r.ok) { setResult(Activity.RESULT_OK); finish() } else reanudar()
                }
            }
            .setOnCancelListener { reanudar() }
            .show()
    }

    /**
     * Pausing here stops the photo timer and the video while the screen is not in the foreground;
     * onResume starts them again.
     */
    override fun onPause() { super.onPause(); pausar() }
    /**
     * reanudar acts only when pausado is set, so the first onResume after onCreate changes
     * nothing.
     */
    override fun onResume() { super.onResume(); reanudar() }

    /**
     * Clearing datos releases the groups from the static holder; errors from stopping playback are
     * ignored so teardown continues.
     */
    override fun onDestroy() {
        detenerTicker()
        try { video.stopPlayback() } catch (_: Throwable) {}
        datos = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, truncating: 3dp at density 2.75 is 8.25, giving 8 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
