/*
 * Drives the community screen, which switches between a paged post wall (with a stories bar above
 * it) and a list of scheduled rides. SocialApi callbacks refill the in-memory lists that two list
 * adapters read by position. onResume is the entry point for data. With a token, it fetches the
 * user's own id, redeems any pending invite, reloads the active section and checks for
 * invitations. Without a token, it opens the auth screen once and finishes if that is cancelled.
 * Story uploads read the file on a plain thread, return to the UI thread to upload, then create
 * the story and rebuild the bar. Any response flagged as a missing, invalid or expired token logs
 * out and restarts auth through the same request code.
 */
package info.milaren.moteros

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import info.milaren.moteros.social.FotoPicker
import info.milaren.moteros.social.GrupoHistorias
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.Moderacion
import info.milaren.moteros.social.Post
import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.VideoPicker
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Comunidad S3NDA: barra de historias, muro de posteos y salidas programadas.
 *   • Historias: barra de círculos (“Tu historia” siempre primero) + visor de pantalla completa.
 *   • Muro:      publicaciones con texto, fotos y video.
 *   • Salidas:   las rodadas programadas (lista; toca para ver, me sumo, crear).
 */
class ComunidadActivity : AppCompatActivity() {

    /**
     * Only one of the two lists is visible at a time; aplicarSeccion chooses it from seccion.
     */
    private lateinit var listMuro: ListView
    private lateinit var listSalidas: ListView
    private lateinit var txtEstado: TextView
    private lateinit var btnAccion: MaterialButton   // "Postear" o "Crear salida" según la sección
    private lateinit var btnInvitaciones: MaterialButton
    /**
     * This is shown only when the invitations request returns a non-empty list, and tapping it
     * opens the same screen as btnInvitaciones.
     */
    private lateinit var txtInvAviso: TextView
    private lateinit var toggle: MaterialButtonToggleGroup
    /**
     * This is the container of the stories row, and it is hidden together with the wall when the
     * rides section is active.
     */
    private lateinit var scrollHistorias: View
    private lateinit var contHistorias: LinearLayout

    internal lateinit var postsAdapter: PostsAdapter
    internal lateinit var salidasAdapter: SalidasAdapter

    /**
     * The adapters read these lists directly by position, so every change to them is followed by
     * notifyDataSetChanged.
     */
    internal val posts = ArrayList<Post>()
    internal val salidas = ArrayList<Salida>()

    /**
     * The stories bar hands the viewer positions in this list, so it is replaced whole on each
     * successful load.
     */
    private val grupos = ArrayList<GrupoHistorias>()   // barra de historias

    /**
     * aplicarSeccion and refrescar compare only against "muro", so any other value behaves as the
     * rides section.
     */
    private var seccion = "muro"                       // "muro" | "salidas"
    /**
     * This stays -1 until /me answers, and every ownership check also requires a positive id, so
     * nothing is treated as the user's own before then.
     */
    private var miUsuarioId = -1                       // para identificar “Tu historia” y “Tú”
    /**
     * This is true while the auth screen is open, so onResume, which runs again when this screen
     * returns to the front, does not launch a second one.
     */
    private var esperandoAuth = false

    /**
     * onActivityResult acts only on REQ_AUTH and the two story picker codes; returns from the
     * other screens are picked up by the reload in onResume.
     */
    private val REQ_AUTH = 601
    private val REQ_CREAR = 602
    private val REQ_DETALLE = 603
    private val REQ_POST = 604
    private val REQ_INVIT = 605
    private val REQ_POST_DET = 606
    private val REQ_CLUBES = 607
    private val REQ_MISKM = 608

    // Paginación del muro (scroll infinito) + estado de subida de historia.
    private var cursor: Int? = null
    /**
     * This is set when a page comes back with no next cursor, and the scroll listener stops asking
     * for more until a reset clears it.
     */
    private var finMuro = false
    /**
     * This guards cargarMuro against overlapping requests, and the feed callback clears it
     * whatever the result.
     */
    private var cargandoMas = false
    /**
     * This is held through the whole pick, read, upload and create chain so crearHistoria refuses
     * a second story; each failure path and the final create callback clear it.
     */
    internal var subiendoHistoria = false

    // Subir una historia desde la galería (foto o video).
    private val REQ_HIST_FOTO = 610
    private val REQ_HIST_VIDEO = 611
    private val REQ_HIST_VISOR = 612

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comunidad)
        // SocialApi is initialised with this context before any listener below can issue a
        // request.
        SocialApi.init(this)

        val root = findViewById<View>(R.id.comunidadRoot)
        // The layout's own padding is captured once, so each insets pass adds the system bar sizes
        // to the original values instead of stacking on padding set by an earlier pass.
        val padT = root.paddingTop; val padB = root.paddingBottom
        val padL = root.paddingLeft; val padR = root.paddingRight
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(padL + sb.left, padT + sb.top, padR + sb.right, padB + sb.bottom)
            insets
        }

        listMuro = findViewById(R.id.listMuro)
        listSalidas = findViewById(R.id.listSalidas)
        txtEstado = findViewById(R.id.txtEstadoFeed)
        btnAccion = findViewById(R.id.btnAccionPrincipal)
        btnInvitaciones = findViewById(R.id.btnInvitaciones)
        txtInvAviso = findViewById(R.id.txtInvitacionesAviso)
        toggle = findViewById(R.id.toggleSeccion)
        scrollHistorias = findViewById(R.id.scrollHistorias)
        contHistorias = findViewById(R.id.contHistorias)

        postsAdapter = PostsAdapter()
        listMuro.adapter = postsAdapter
        salidasAdapter = SalidasAdapter()
        listSalidas.adapter = salidasAdapter

        // Ride rows map one-to-one to salidas, so the clicked position gives the ride id for the
        // detail screen.
        listSalidas.setOnItemClickListener { _, _, pos, _ -> abrirDetalle(salidas[pos].id) }
        // Positions outside posts are ignored.
        listMuro.setOnItemClickListener { _, _, pos, _ -> if (pos < posts.size) abrirPost(posts[pos]) }
        // Mantener para abrir opciones (borrar o reportar un post).
        listMuro.setOnItemLongClickListener { _, _, pos, _ ->
            if (pos < posts.size) mostrarAccionesPost(posts[pos]); true
        }

        // Paginación del muro: al llegar al final de la lista, cargar más.
        listMuro.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(v: AbsListView, first: Int, visible: Int, total: Int) {
                // The next page loads when the last visible row is within three of the end. For
                // example, first 15, visible 3 and total 20 gives 18 >= 17 and triggers. It does
                // not trigger while a load is running or after the wall has ended, and total > 0
                // keeps an empty list from triggering before the first page.
                if (total > 0 && first + visible >= total - 3 && !cargandoMas && !finMuro) {
                    cargarMuro(reset = false)
                }
            }
            override fun onScrollStateChanged(view: AbsListView, st: Int) {}
        })

        findViewById<View>(R.id.btnComVolver).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnPerfil).setOnClickListener {
            startActivity(Intent(this, PerfilActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnRadar).setOnClickListener {
            startActivity(Intent(this, RadarActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnClubes).setOnClickListener {
            // The clubs screen receives the user's id, which is still -1 if /me has not answered
            // yet.
            startActivityForResult(Intent(this, ClubesActivity::class.java)
                .putExtra("mi_id", miUsuarioId), REQ_CLUBES)
        }
        findViewById<MaterialButton>(R.id.btnMisKm).setOnClickListener {
            startActivityForResult(Intent(this, MisKmActivity::class.java), REQ_MISKM)
        }
        findViewById<MaterialButton>(R.id.btnSumarmeCodigo).setOnClickListener {
            dialogoSumarmeCodigo()   // pegar un código de invitación
        }
        btnInvitaciones.setOnClickListener {
            startActivityForResult(Intent(this, InvitacionesActivity::class.java), REQ_INVIT)
        }
        btnAccion.setOnClickListener {
            // The same button creates a post or a ride, depending on the active section.
            if (seccion == "muro") startActivityForResult(Intent(this, CrearPostActivity::class.java), REQ_POST)
            else startActivityForResult(Intent(this, CrearSalidaActivity::class.java), REQ_CREAR)
        }

        // The initial check is made before the listener is attached, so it does not fire;
        // aplicarSeccion is called once explicitly at the end instead.
        toggle.check(R.id.btnTabMuro)
        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // The listener also fires for the button being unchecked, so only the newly checked
            // one changes the section; anything other than the rides tab means the wall.
            seccion = if (checkedId == R.id.btnTabSalidas) "salidas" else "muro"
            aplicarSeccion()
        }

        aplicarSeccion()
    }

    /**
     * This runs on every return to this screen, including after child screens close, so it is what
     * reloads data after posting, joining or editing elsewhere. The own id is fetched while it is
     * unknown: on the first pass and again after each sign-in.
     */
    override fun onResume() {
        super.onResume()
        if (SocialApi.hayToken(this)) {
            if (miUsuarioId < 0) cargarMiId()
            drenarInvitePendiente()
            refrescar()
            cargarInvitacionesAviso()
            // Stories are loaded only for the wall, because their bar is shown only there.
            if (seccion == "muro") cargarHistorias()
        } else if (!esperandoAuth) {
            esperandoAuth = true
            startActivityForResult(Intent(this, AuthActivity::class.java), REQ_AUTH)
        }
    }

    /**
     * Cancelling auth, or returning without a token, closes this screen. Picker results carry the
     * chosen content Uri in data, and a cancelled pick does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_AUTH) {
            esperandoAuth = false
            // onResume runs right after this and reloads too; for the wall, the cargandoMas guard
            // drops the second request while the first is still running.
            // The account signed in now may be another one, so its own id is fetched again.
            if (resultCode == Activity.RESULT_OK && SocialApi.hayToken(this)) { miUsuarioId = -1; refrescar() }
            else finish()
        } else if (requestCode == REQ_HIST_FOTO && resultCode == Activity.RESULT_OK) {
            data?.data?.let { subirHistoriaFoto(it) }
        } else if (requestCode == REQ_HIST_VIDEO && resultCode == Activity.RESULT_OK) {
            data?.data?.let { subirHistoriaVideo(it) }
        }
    }

    // ============ secciones ============
    private fun aplicarSeccion() {
        // This switches visibility and the action label, then reloads the newly visible section
        // when logged in, so every tab switch refetches.
        val muro = seccion == "muro"
        listMuro.visibility = if (muro) View.VISIBLE else View.GONE
        listSalidas.visibility = if (muro) View.GONE else View.VISIBLE
        scrollHistorias.visibility = if (muro) View.VISIBLE else View.GONE
        btnAccion.text = if (muro) "Postear" else "Crear salida"
        if (SocialApi.hayToken(this)) { refrescar(); if (muro) cargarHistorias() }
    }

    internal fun refrescar() {
        // A wall reload resets paging, while the rides feed has no paging and is replaced whole.
        if (seccion == "muro") cargarMuro(reset = true) else cargarFeedSalidas()
    }

    // ============ historias (barra + visor) ============
    private fun cargarHistorias() {
        // On success the groups are replaced and the bar is rebuilt. A session error triggers
        // re-auth, and any other failure keeps the previous bar.
        SocialApi.historias(this) { r, lista ->
            if (r.ok) { grupos.clear(); grupos.addAll(lista); construirBarraHistorias() }
            else if (esSesionVencida(r)) reautenticar()
            // si falla, simplemente no se muestra la barra (no bloquea nada)
        }
    }

    /** Arma la fila de círculos: primero "Tu historia" (siempre), después los demás con historias. */
    private fun construirBarraHistorias() {
        // The row is rebuilt from scratch each time, which lets cargarMiId call this again once
        // the own id arrives.
        contHistorias.removeAllViews()
        val inflater = LayoutInflater.from(this)

        // --- "Tu historia" primero, con tu foto y un "+" de crear ---
        val vTuya = inflater.inflate(R.layout.item_historia_circulo, contHistorias, false)
        vTuya.findViewById<ImageView>(R.id.imgCircPlus).visibility = View.VISIBLE
        vTuya.findViewById<TextView>(R.id.txtCirc).text = "Tu historia"
        // Si ya tenés historias activas, tu círculo muestra tu foto; si no, avatar genérico.
        val miGrupo = grupos.firstOrNull { it.autor.usuarioId == miUsuarioId && miUsuarioId > 0 }
        pintarCirculo(vTuya.findViewById(R.id.imgCirc), miGrupo?.autor?.fotoUrl)
        // Your own circle always starts a new story, even when you already have active ones; those
        // are reached through their own circle labelled Tú.
        vTuya.setOnClickListener { crearHistoria() }
        contHistorias.addView(vTuya)

        // --- el resto, con historias activas ---
        grupos.forEachIndexed { idx, g ->
            if (g.historias.isEmpty()) return@forEachIndexed   // no mostrar círculos vacíos
            // idx is the position in grupos, counting the skipped empty groups, so it matches the
            // copy handed to the viewer.
            val v = inflater.inflate(R.layout.item_historia_circulo, contHistorias, false)
            val esMio = g.autor.usuarioId == miUsuarioId && miUsuarioId > 0
            v.findViewById<TextView>(R.id.txtCirc).text = if (esMio) "Tú" else g.autor.titulo()
            pintarCirculo(v.findViewById(R.id.imgCirc), g.autor.fotoUrl)
            v.setOnClickListener { abrirVisorHistorias(idx) }
            contHistorias.addView(v)
        }
    }

    /** Pinta un círculo con la foto del autor (o el avatar genérico si no hay). */
    private fun pintarCirculo(iv: ShapeableImageView, fotoUrl: String?) {
        // A photo is drawn with no padding, while the generic avatar is tinted with the muted
        // color and inset by 12 dp.
        if (!fotoUrl.isNullOrBlank()) {
            iv.setPadding(0, 0, 0, 0)
            ImgLoader.cargar(fotoUrl, iv, 0)
        } else {
            iv.tag = null
            iv.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.on_dark_muted, theme))
            iv.setPadding(dp(12), dp(12), dp(12), dp(12))
            iv.setImageResource(R.drawable.ic_person)
        }
    }

    private fun abrirVisorHistorias(grupoIdx: Int) {
        // A copy is handed over through a static property rather than the Intent, so later reloads
        // of grupos do not change what the viewer shows.
        HistoriaVisorActivity.datos = ArrayList(grupos)
        startActivityForResult(Intent(this, HistoriaVisorActivity::class.java)
            .putExtra("grupo_idx", grupoIdx).putExtra("mi_id", miUsuarioId), REQ_HIST_VISOR)
    }

    // ---- subir una historia: elegir foto o video ----
    // Una historia por vez: mientras está subiendo no se abre otro selector.
    private fun crearHistoria() {
        if (subiendoHistoria) { estado("Esperá a que suba la historia…"); return }
        val ops = arrayOf("Foto de la galería", "Video de la galería")
        AlertDialog.Builder(this).setTitle("Nueva historia")
            .setItems(ops) { _, i ->
                val mime: String
                val req: Int
                // Choice 0 picks images and choice 1 picks videos. The request code carries the
                // choice back to onActivityResult, which routes it to the matching upload.
                if (i == 0) { mime = "image/*"; req = REQ_HIST_FOTO }
                else        { mime = "video/*"; req = REQ_HIST_VIDEO }
                val pick = Intent(Intent.ACTION_GET_CONTENT); pick.type = mime
                pick.addCategory(Intent.CATEGORY_OPENABLE)
                // If the chooser cannot be started, a message is shown in the status line instead
                // of the exception escaping.
                try { startActivityForResult(Intent.createChooser(pick, "Elegí"), req) }
                catch (_: Exception) { estado("No pude abrir el selector.") }
            }.show()
    }

    /** Foto elegida → se lee comprimida en un hilo, se sube y se publica como historia. */
    private fun subirHistoriaFoto(uri: Uri) {
        // The flag is set before the thread starts and cleared on every failure below; on success,
        // publicarHistoria clears it.
        subiendoHistoria = true
        estado("Subiendo tu historia…")
        Thread {
            // Reading and compressing run off the main thread, and a null result means the file
            // could not be read.
            val foto = FotoPicker.leerComprimida(this, uri)
            // Everything after the read, including starting the upload and touching views, runs
            // back on the UI thread.
            runOnUiThread {
                if (foto == null) {
                    subiendoHistoria = false
                    estado("No pude leer esa foto.")
                    return@runOnUiThread
                }
                // A failed upload or a blank URL stops here with a readable message; otherwise the
                // URL is published as an image story with no duration or size.
                SocialApi.subirImagen(this, foto.datos, foto.mime, foto.nombre) { rUp, urlFoto ->
                    if (!rUp.ok || urlFoto.isNullOrBlank()) {
                        subiendoHistoria = false
                        estado(SocialApi.mensajeAmable(rUp)); return@subirImagen
                    }
                    publicarHistoria(urlFoto, "imagen", null, null)
                }
            }
        }.start()
    }

    /** Video elegido → se procesa en un hilo antes de subir y publicar. */
    private fun subirHistoriaVideo(uri: Uri) {
        subiendoHistoria = true
        estado("Procesando el video…")
        Thread {
            // The video is read off the main thread, and an Error result carries the message shown
            // to the user.
            val res = VideoPicker.leer(this, uri)
            runOnUiThread {
                if (res is VideoPicker.Resultado.Error) {
                    subiendoHistoria = false
                    estado(res.motivo)
                    return@runOnUiThread
                }
                if (res is VideoPicker.Resultado.Ok) {
                    estado("Subiendo tu historia…")
                    val video = res.video
                    // The last two values of the upload callback are not used here.
                    SocialApi.subirVideo(this, video.datos, video.mime, video.nombre) { rUp, urlVid, _, _ ->
                        if (!rUp.ok || urlVid.isNullOrBlank()) {
                            subiendoHistoria = false
                            estado(SocialApi.mensajeAmable(rUp)); return@subirVideo
                        }
                        // duración y peso se registran con la historia.
                        publicarHistoria(urlVid, "video", video.duracionSeg, video.datos.size.toLong())
                    }
                }
            }
        }.start()
    }

    /** Paso final común: la historia (ya subida) se crea y recargamos la barra. */
    internal fun publicarHistoria(url: String, tipo: String, durSeg: Int?, bytes: Long?) {
        // The flag is cleared on either outcome. On success, the status line is hidden and the bar
        // is reloaded so the new story appears.
        SocialApi.crearHistoria(this, url, tipo, null, durSeg, bytes) { rH ->
            subiendoHistoria = false
            if (rH.ok) {
                estado(null)
                Toast.makeText(this, "Tu historia está publicada.", Toast.LENGTH_SHORT).show()
                cargarHistorias()
            } else estado(SocialApi.mensajeAmable(rH))
        }
    }

    // ============ muro (posteos) ============
    private fun cargarMuro(reset: Boolean) {
        // This returns at once while a request is running, so scroll events and repeated reloads
        // never fetch overlapping pages.
        if (cargandoMas) return
        cargandoMas = true
        // A reset starts over from the first page; the old posts stay on screen until the response
        // arrives and are cleared only then.
        if (reset) { cursor = null; finMuro = false; estado("Cargando el muro…") }
        // Pages hold 20 posts, and the callback returns the next cursor, with null meaning no more
        // pages. For example, a reset that gets 20 posts and a non-null cursor shows 20 rows, and
        // the next scroll near the end asks for 20 more from that cursor.
        SocialApi.feedPosts(this, 20, cursor) { r, lista, sig ->
            cargandoMas = false
            if (r.ok) {
                if (reset) posts.clear()
                posts.addAll(lista)
                postsAdapter.notifyDataSetChanged()
                cursor = sig
                finMuro = (sig == null)
                // The empty message appears only when no posts exist after the merge. A failed
                // later page leaves the status untouched, and only a failed reset shows the error.
                estado(if (posts.isEmpty()) "Todavía no hay posteos. Tocá “Postear” y abrí el muro." else null)
            } else if (esSesionVencida(r)) reautenticar()
            else if (reset) estado(SocialApi.mensajeAmable(r))
        }
    }

    /**
     * The detail screen gets the post's fields as extras instead of loading it again. Photo URLs
     * and photo ids are filtered with the same condition, so the two arrays line up index by
     * index. Only the first non-blank video is passed, with duration 0 when it is unknown.
     */
    private fun abrirPost(p: Post) {
        // Pasamos la info clave al detalle.
        startActivityForResult(Intent(this, PostDetalleActivity::class.java)
            .putExtra("post_id", p.id)
            .putExtra("post_texto", p.texto)
            .putExtra("post_creado", p.creadoEn)
            .putExtra("autor_id", p.autor.usuarioId)
            .putExtra("autor_user", p.autor.username)
            .putExtra("autor_moto", p.autor.moto)
            .putExtra("autor_foto", p.autor.fotoUrl)
            .putExtra("post_likes", p.likes)
            .putExtra("post_megusta", p.meGusta)
            .putExtra("post_comentarios", p.comentarios)
            // TODAS las fotos con sus ids (id > 0 = reportable).
            .putExtra("post_media", p.media.filter { it.esFoto && it.url.isNotBlank() }.map { it.url }.toTypedArray())
            .putExtra("post_media_ids", p.media.filter { it.esFoto && it.url.isNotBlank() }.map { it.id }.toIntArray())
            .putExtra("post_video_url", p.media.firstOrNull { it.esVideo && it.url.isNotBlank() }?.url)
            .putExtra("post_video_dur", p.media.firstOrNull { it.esVideo && it.url.isNotBlank() }?.duracionSeg ?: 0)
            .putExtra("mi_id", miUsuarioId), REQ_POST_DET)
    }

    /** Opciones de un post: borrar (si es mío) y/o reportar. */
    private fun mostrarAccionesPost(p: Post) {
        // A positive own id is required, so no post is treated as the user's own before /me
        // answers.
        val esMio = miUsuarioId > 0 && p.autor.usuarioId == miUsuarioId
        // Labels and actions are appended in step, so the tapped index i runs the matching action.
        val ops = ArrayList<String>(); val acciones = ArrayList<() -> Unit>()
        ops.add("Reportar esta publicación"); acciones.add { Moderacion.reportar(this, "post", p.id, "esta publicación") }
        // Author actions appear only for another author with a positive id, and their completion
        // reloads the active section.
        if (!esMio && p.autor.usuarioId > 0) {
            // Acciones sobre el autor.
            ops.add("Acciones de @" + p.autor.username)
            acciones.add { Moderacion.accionesUsuario(this, p.autor.usuarioId, p.autor.username, { refrescar() }) }
        }
        // Delete is added after report, so the user's own post lists Reportar first and Borrar
        // second.
        if (esMio) { ops.add("Borrar esta publicación"); acciones.add { borrarPost(p, 0) } }
        AlertDialog.Builder(this).setItems(ops.toTypedArray()) { _, i -> acciones[i]() }.show()
    }

    /** “Me gusta” con update optimista. */
    private fun alternarLike(p: Post, pos: Int) {
        // The row changes before the request is sent. For example, 5 likes and not liked becomes 6
        // and liked; if the request fails, it goes back to 5 and not liked. Counts never go below
        // 0.
        val quiero = !p.meGusta
        p.meGusta = quiero; p.likes = (p.likes + if (quiero) 1 else -1).coerceAtLeast(0)
        postsAdapter.notifyDataSetChanged()
        SocialApi.like(this, p.id, quiero) { r ->
            if (r.ok) return@like
            p.meGusta = !quiero; p.likes = (p.likes + if (quiero) -1 else 1).coerceAtLeast(0)
            postsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The post is removed only after the server confirms, and removal is by object, so the right
     * entry goes even if the list has shifted meanwhile.
     */
    private fun borrarPost(p: Post, pos: Int) {
        AlertDialog.Builder(this).setTitle("Borrar posteo")
            .setMessage("¿Seguro que querés borrar este posteo? No se puede deshacer.")
            .setNegativeButton("No", null)
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarPost(this, p.id) { r ->
                    if (r.ok) { posts.remove(p); postsAdapter.notifyDataSetChanged()
                        if (posts.isEmpty()) estado("Todavía no hay posteos. Tocá “Postear” y abrí el muro.") }
                    else estado(SocialApi.mensajeAmable(r))
                }
            }.show()
    }

    /** Compartir el post con el selector nativo del sistema: texto + autor. */
    private fun compartirPost(p: Post) {
        // The caption is the trimmed text, a blank line, then the author line; a post without text
        // shares only the author line.
        val autor = p.autor.username.trim()
        val caption = buildString {
            val txt = p.texto
            if (!txt.isNullOrBlank()) append(txt.trim()).append("\n\n")
            append("— @").append(autor).append(" en S3NDA Motos")
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, caption)
        }
        // If no share target can be opened, the status line shows a message.
        try { startActivity(Intent.createChooser(send, "Compartir")) }
        catch (_: Exception) { estado("No pude abrir para compartir.") }
    }

    /** Abrir un video del muro en el reproductor interno. */
    private fun abrirVideo(url: String, titulo: String) {
        // The author's username is passed as the player's title.
        startActivity(Intent(this, VideoVisorActivity::class.java)
            .putExtra("video_url", url).putExtra("titulo", titulo))
    }

    // ============ salidas ============
    internal fun cargarFeedSalidas() {
        // The rides feed has no paging, so each load replaces the whole list.
        estado("Cargando salidas…")
        SocialApi.feed(this) { r, lista ->
            if (r.ok) {
                salidas.clear(); salidas.addAll(lista); salidasAdapter.notifyDataSetChanged()
                estado(if (salidas.isEmpty()) "Todavía no hay salidas. Tocá “Crear salida” y armá la primera." else null)
            } else if (esSesionVencida(r)) reautenticar()
            else estado(SocialApi.mensajeAmable(r))
        }
    }

    /**
     * Returns from the ride detail are not handled in onActivityResult; onResume reloads the list
     * when this screen comes back.
     */
    private fun abrirDetalle(id: Int) { startActivityForResult(Intent(this, SalidaDetalleActivity::class.java).putExtra("salida_id", id), REQ_DETALLE) }

    private fun alternarSumarme(s: Salida, pos: Int) {
        // One callback serves both join and leave. Success reloads the active section, a session
        // error re-authenticates, and anything else shows a message.
        val cb = { r: SocialApi.Resp -> if (r.ok) refrescar() else if (esSesionVencida(r)) reautenticar() else estado(SocialApi.mensajeAmable(r)) }
        // meSumo picks the opposite action, so the button toggles the current membership.
        if (s.meSumo) SocialApi.bajarme(this, s.id, cb) else SocialApi.sumarme(this, s.id, cb)
    }

    // ============ mi id / invitaciones / helpers ============
    /** Saca mi id de /me (identifica “Tu historia”/“Tú” y los posts propios). Re-pinta el muro
     *  si aparece después del primer render (para mostrar el borrar en los posteos propios). */
    private fun cargarMiId() {
        // usuario.id is read from the body, defaulting to -1 when missing. Only a positive id that
        // differs from the current one triggers the repaint, so repeated calls with the same id
        // change nothing visible.
        SocialApi.me(this) { r ->
            if (r.ok) {
                val u = r.body?.optJSONObject("usuario")
                val id = u?.optInt("id", -1) ?: -1
                if (id > 0 && id != miUsuarioId) {
                    miUsuarioId = id
                    postsAdapter.notifyDataSetChanged()
                    if (seccion == "muro") construirBarraHistorias()
                }
                // Términos pendientes: si el server los avisa, se muestran al entrar.
                if (u?.optBoolean("terminos_pendientes", false) == true) {
                    // The first callback does nothing, and the trailing one reloads the active
                    // section.
                    Moderacion.gateTerminos(this, {}) { refrescar() }
                }
            }
        }
    }

    /**
     * The notice is hidden for an empty list, and a failed request leaves it as it was. For
     * example, 1 gives the singular text and 3 gives Tenés 3 invitaciones pendientes.
     */
    private fun cargarInvitacionesAviso() {
        SocialApi.invitaciones(this) { r, lista ->
            if (r.ok) { val n = lista.size
                if (n > 0) { txtInvAviso.visibility = View.VISIBLE; txtInvAviso.text = if (n == 1) "Tenés 1 invitación pendiente" else "Tenés $n invitaciones pendientes"
                    txtInvAviso.setOnClickListener { startActivityForResult(Intent(this, InvitacionesActivity::class.java), REQ_INVIT) }
                } else txtInvAviso.visibility = View.GONE }
        }
    }

    /** Canjea el código de invitación guardado (ver SocialApi.invitePendiente).
     *  Éxito, código propio o invitación no disponible: se olvida. Otro fallo NO lo borra
     *  (lo reintenta la próxima entrada). */
    private fun drenarInvitePendiente() {
        // This returns without a request when no code is stored, which is the usual case on each
        // onResume.
        val code = SocialApi.invitePendiente(this) ?: return
        SocialApi.canjearInvite(this, code) { r ->
            when {
                // Only success shows the welcome message and reloads; the two known errors just
                // drop the stored code.
                r.ok -> { SocialApi.olvidarInvitePendiente(this); mostrarCanjeOk(r); refrescar() }
                (r.error == "es_tu_propio_link" || r.error == "invite_no_disponible") -> SocialApi.olvidarInvitePendiente(this)
                else -> Unit   // fallo de red/servidor: reintenta la próxima entrada
            }
        }
    }

    /** “Sumarme con un código”: pega un código de invitación y te une. */
    private fun dialogoSumarmeCodigo() {
        val input = EditText(this).apply {
            hint = "Pegá tu código"; isSingleLine = true
            setTextColor(resources.getColor(R.color.on_dark, theme))
            setHintTextColor(resources.getColor(R.color.on_dark_muted, theme))
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(input)
        }
        AlertDialog.Builder(this).setTitle("Sumarme con un código")
            .setMessage("¿Te pasaron un código de invitación de S3NDA? Pegalo acá y te sumás.")
            .setView(wrap).setNegativeButton("Cancelar", null)
            .setPositiveButton("Sumarme") { _, _ ->
                val code = input.text.toString().trim()
                // A blank or whitespace-only code sends no request, and the status line asks for a
                // code instead.
                if (code.isEmpty()) { estado("Pegá un código para sumarte."); return@setPositiveButton }
                canjearCodigoManual(code)
            }.show()
    }

    /** Canjea un código pegado a mano. */
    private fun canjearCodigoManual(code: String) {
        estado("Sumándote con el código…")
        // Unlike the pending invite, a typed code is never stored, so a failure only shows a
        // message.
        SocialApi.canjearInvite(this, code) { r ->
            if (r.ok) { mostrarCanjeOk(r); refrescar() }
            else estado(SocialApi.mensajeAmable(r))
        }
    }

    /** Mensaje de bienvenida según lo canjeado (club, salida u otro). */
    private fun mostrarCanjeOk(r: SocialApi.Resp) {
        // A missing body or field falls back to an empty type and null names, and blank names
        // count as missing. For example, canjeado club with a blank nombre gives the generic club
        // text, and any unknown type gives the general welcome.
        val tipo = r.body?.optString("canjeado") ?: ""
        val seUnio = r.body?.optJSONObject("se_unio_a")
        val nombre = seUnio?.optString("nombre")?.takeIf { it.isNotBlank() }
        val titulo = seUnio?.optString("titulo")?.takeIf { it.isNotBlank() }
        val msg = when (tipo) {
            "club" -> "Te uniste al club ${nombre ?: "de tu amigo"}."
            "salida" -> "Vas a la rodada ${titulo ?: "a la que te invitaron"}."
            else -> "¡Bienvenido a S3NDA!"
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        estado(null)
    }

    /**
     * Only these three error codes count as an expired session; callers show every other error as
     * a message.
     */
    private fun esSesionVencida(r: SocialApi.Resp) = r.error == "falta_token" || r.error == "token_invalido" || r.error == "token_vencido"
    /**
     * This logs out, then marks auth as pending before opening it, so neither onResume nor another
     * failed request (several answer at once) opens another auth screen on top.
     */
    private fun reautenticar() { if (esperandoAuth) return; SocialApi.logout(this) { }; esperandoAuth = true; startActivityForResult(Intent(this, AuthActivity::class.java), REQ_AUTH) }

    /**
     * Null hides the status line, and any text shows it.
     */
    internal fun estado(msg: String?) {
        if (msg == null) { txtEstado.visibility = View.GONE } else { txtEstado.visibility = View.VISIBLE; txtEstado.text = msg }
    }

    /**
     * The result is minutes and zero-padded seconds; for example, 125 seconds gives 2:05.
     */
    private fun formatoDur(seg: Int): String =
        String.format("%d:%02d", seg / 60, seg % 60)

    // ============ adaptador de posts ============
    inner class PostsAdapter : BaseAdapter() {
        // Formatos pre-instanciados (fuera de getView).
        private val fmtFecha = SimpleDateFormat("d 'de' MMM, HH:mm 'hs'", Locale("es", "AR"))
        // This is the input pattern for post timestamps after formatearFecha normalises them. Both
        // formats are created once per adapter and used from getView on the UI thread.
        private val fmtEntrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        /** Bordes redondeados para las fotos del post (se construye UNA vez y se comparte
         *  entre todas las vistas del adapter). */
        private val fotoShape = ShapeAppearanceModel.builder().setAllCornerSizes(dp(14).toFloat()).build()
        // Counts and ids come straight from posts, with each id being the post id widened to Long.
        override fun getCount() = posts.size
        override fun getItem(pos: Int) = posts[pos]
        override fun getItemId(pos: Int) = posts[pos].id.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled, so every part below is set in both its shown and hidden state to
            // clear what the previous post left.
            val v = convertView ?: LayoutInflater.from(this@ComunidadActivity).inflate(R.layout.item_post, parent, false)
            val p = posts[pos]

            v.findViewById<TextView>(R.id.txtPostUser).text = p.autor.username
            // Moto and date are joined with a dot, skipping whichever is empty, so a post with
            // neither leaves the line blank.
            v.findViewById<TextView>(R.id.txtPostMeta).text =
                listOf(p.autor.moto?.trim() ?: "", formatearFecha(p.creadoEn)).filter { it.isNotEmpty() }.joinToString(" · ")

            val img = v.findViewById<ImageView>(R.id.imgPostAvatar)
            if (!p.autor.fotoUrl.isNullOrBlank()) {
                ImgLoader.cargar(p.autor.fotoUrl, img, 0)
            } else {
                img.tag = null; img.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.on_dark_muted, theme))
                img.setPadding(dp(9), dp(9), dp(9), dp(9)); img.setImageResource(R.drawable.ic_person)
            }

            val txtP = v.findViewById<TextView>(R.id.txtPostTexto)
            if (!p.texto.isNullOrBlank()) { txtP.visibility = View.VISIBLE; txtP.text = p.texto } else txtP.visibility = View.GONE

            // TODAS las imágenes del post (una → una; varias → una debajo de la otra con aire).
            // Cada una se reporta por separado (id > 0), o el post si no tiene id.
            val contFotos = v.findViewById<LinearLayout>(R.id.contPostFotos)
            // Photo views are rebuilt on every bind, because a recycled row may still hold another
            // post's photos.
            contFotos.removeAllViews()
            val fotos = p.media.filter { it.esFoto && it.url.isNotBlank() }
            if (fotos.isEmpty()) {
                contFotos.visibility = View.GONE
            } else {
                contFotos.visibility = View.VISIBLE
                fotos.forEachIndexed { i, media ->
                    val foto = ShapeableImageView(this@ComunidadActivity)
                    foto.shapeAppearanceModel = fotoShape   // UNA instancia compartida
                    foto.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Each photo is full width and 220 dp tall, and every one after the first gets
                    // 8 dp of top margin.
                    foto.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(220)).apply { if (i > 0) topMargin = dp(8) }
                    foto.setBackgroundColor(resources.getColor(R.color.asphalt_700, theme))
                    // Mantener = reportar ESA foto (id > 0), o el post si no tiene id en la respuesta.
                    foto.setOnLongClickListener {
                        // A long press reports the photo itself when it has a positive id, and
                        // otherwise reports the whole post.
                        if (media.id > 0) Moderacion.reportar(this@ComunidadActivity, "foto", media.id, "esta foto")
                        else Moderacion.reportar(this@ComunidadActivity, "post", p.id, "esta publicación")
                        true
                    }
                    contFotos.addView(foto)
                    ImgLoader.cargar(media.url, foto, 0)
                }
            }

            // Video: duración y miniatura vacía. Toca → abrir video.
            val contVideo = v.findViewById<FrameLayout>(R.id.contPostVideo)
            // Only the first non-blank video is shown. Its thumbnail is cleared, and a missing
            // duration shows as 0:00.
            val video = p.media.firstOrNull { it.esVideo && it.url.isNotBlank() }
            if (video == null) {
                contVideo.visibility = View.GONE
            } else {
                contVideo.visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.txtPostVideoDur).text = formatoDur(video.duracionSeg ?: 0)
                v.findViewById<ImageView>(R.id.imgPostVideoThumb).setImageDrawable(null)
                contVideo.setOnClickListener { abrirVideo(video.url, p.autor.username) }
                contVideo.setOnLongClickListener {
                    Moderacion.reportar(this@ComunidadActivity, "post", p.id, "esta publicación"); true
                }
            }

            // Like (rojo lleno si dio me gusta).
            val btnLike = v.findViewById<MaterialButton>(R.id.btnPostLike)
            // Icon and tint follow meGusta, which alternarLike flips before its request is sent.
            btnLike.setIconResource(if (p.meGusta) R.drawable.ic_heart_filled else R.drawable.ic_heart)
            btnLike.setIconTintResource(if (p.meGusta) R.color.danger else R.color.on_dark_muted)
            // The listener captures this row's post object, so a recycled row gets a fresh
            // listener on each bind.
            btnLike.setOnClickListener { alternarLike(p, pos) }
            v.findViewById<TextView>(R.id.txtPostLikes).text = p.likes.toString()
            // Zero or a negative count shows Comentar, 1 shows the singular, and anything higher
            // shows the count.
            v.findViewById<TextView>(R.id.txtPostComentarios).text =
                when { p.comentarios <= 0 -> "Comentar"; p.comentarios == 1 -> "1 comentario"; else -> "${p.comentarios} comentarios" }
            v.findViewById<MaterialButton>(R.id.btnPostComentar).setOnClickListener { abrirPost(p) }
            // Compartir: selector nativo con el texto del post.
            v.findViewById<MaterialButton>(R.id.btnPostCompartir).setOnClickListener { compartirPost(p) }

            val btnBorrar = v.findViewById<MaterialButton>(R.id.btnPostBorrar)
            // Delete is shown only for the user's own posts with a known positive id; otherwise it
            // is hidden, which also clears a recycled row.
            if (miUsuarioId > 0 && p.autor.usuarioId == miUsuarioId) {
                btnBorrar.visibility = View.VISIBLE; btnBorrar.setOnClickListener { borrarPost(p, pos) }
            } else btnBorrar.visibility = View.GONE

            return v
        }

        // The T separator is replaced with a space, the text is cut at a plus sign or Z, and the
        // first 19 characters are kept to match the input pattern, which also drops fractional
        // seconds or a negative offset. Blank or unparseable input gives an empty string, so the
        // meta line then shows only the moto.
        private fun formatearFecha(iso: String): String {
            if (iso.isBlank()) return ""
            return try { fmtEntrada.parse(iso.replace("T", " ").substringBefore("+").substringBefore("Z").take(19))?.let { fmtFecha.format(it) } ?: "" } catch (_: Exception) { "" }
        }
    }

    // ============ adaptador de salidas ============
    inner class SalidasAdapter : BaseAdapter() {
        // Entrada: fecha ISO sin zona; se interpreta como hora local del celular.
        private val fmtEntrada = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // Salida: "Sáb 12 de jun, 11:00 hs". El formato da el día en minúsculas → capitalizamos.
        private val fmtSalida = SimpleDateFormat("EEE d 'de' MMM, HH:mm 'hs'", Locale("es", "AR"))
        override fun getCount() = salidas.size
        override fun getItem(pos: Int) = salidas[pos]
        override fun getItemId(pos: Int) = salidas[pos].id.toLong()
        /**
         * The join button is restyled both ways on each bind: joined rows show Me bajo on asphalt,
         * and the others show Me sumo on amber.
         */
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: LayoutInflater.from(this@ComunidadActivity).inflate(R.layout.item_salida, parent, false)
            val s = salidas[pos]
            val imgSal = v.findViewById<ImageView>(R.id.imgSalFoto)
            // Rides without a photo hide the image view.
            if (!s.fotoUrl.isNullOrBlank()) { imgSal.visibility = View.VISIBLE; ImgLoader.cargar(s.fotoUrl, imgSal, 0) } else imgSal.visibility = View.GONE
            v.findViewById<TextView>(R.id.txtSalTitulo).text = s.titulo
            v.findViewById<TextView>(R.id.txtSalFecha).text = formatearFecha(s.fechaHora)
            v.findViewById<TextView>(R.id.txtSalAutor).text = s.autorLinea()
            // A count of 1 gives the singular, and 0 or any other count uses the plural.
            v.findViewById<TextView>(R.id.txtSalParticipantes).text = if (s.participantes == 1) "1 motero" else "${s.participantes} moteros"
            // The private label shows only for the exact value privada.
            v.findViewById<TextView>(R.id.txtSalPrivada).visibility = if (s.visibilidad == "privada") View.VISIBLE else View.GONE
            val btn = v.findViewById<MaterialButton>(R.id.btnSalSumarme)
            if (s.meSumo) { btn.text = "Me bajo"; btn.backgroundTintList = resources.getColorStateList(R.color.asphalt_700, theme); btn.setTextColor(resources.getColor(R.color.on_dark, theme)) }
            else { btn.text = "Me sumo"; btn.backgroundTintList = resources.getColorStateList(R.color.amber, theme); btn.setTextColor(resources.getColor(R.color.on_amber, theme)) }
            btn.setOnClickListener { alternarSumarme(s, pos) }
            return v
        }
        /**
         * The input must keep its T separator; the text is cut at a plus sign or Z and trimmed to
         * 19 characters. The first letter of the output is capitalized, and a null parse or an
         * exception shows the raw string instead of a blank.
         */
        private fun formatearFecha(iso: String): String {
            if (iso.isBlank()) return ""
            return try { val d = fmtEntrada.parse(iso.substringBefore("+").substringBefore("Z").take(19))
                when { d != null -> fmtSalida.format(d).replaceFirstChar { it.uppercase() }; else -> iso } } catch (_: Exception) { iso }
        }
    }

    /**
     * Converts dp to pixels, truncating the result; for example, 14 dp at density 2.75 gives 38
     * px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
