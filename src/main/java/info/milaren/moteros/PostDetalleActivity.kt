package info.milaren.moteros

import android.content.Intent
import android.graphics.Typeface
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel

import info.milaren.moteros.social.Comentario
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.Moderacion
import info.milaren.moteros.social.Post
import info.milaren.moteros.social.PostAutor
import info.milaren.moteros.social.PostMedia
import info.milaren.moteros.social.SocialApi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Detalle de un posteo: el post completo arriba (ítem fijo de cabecera) y, debajo, sus
 * comentarios en orden cronológico (más viejo arriba, más nuevo abajo).
 *
 * Los datos del post llegan por intent; los comentarios se traen de a 20 y se muestran
 * invertidos para quedar en orden cronológico. Un botón arriba del todo pide los anteriores
 * con el cursor devuelto por la API y los mete más arriba.
 */
class PostDetalleActivity : AppCompatActivity() {

    /** Comentarios en memoria en ORDEN CRONOLÓGICO (más viejo → más nuevo). */
    val comentarios = ArrayList<Comentario>()
    lateinit var adapter: ComentariosAdapter
    lateinit var post: Post

    private var postId = -1
    private var miUsuarioId = -1
    private var miUsername: String? = null
    private var miMoto: String? = null
    private var miFoto: String? = null      // foto de perfil para mostrar tu avatar en comentarios optimistas

    // Vistas
    private lateinit var lista: ListView
    private lateinit var header: LinearLayout      // headerView de la lista: post + botón + "Comentarios"
    private lateinit var txtComLabel: TextView
    private lateinit var btnVerAnteriores: MaterialButton
    private lateinit var edComentario: EditText
    private lateinit var btnEnviar: MaterialButton
    private lateinit var txtEstado: TextView

    // Paginación / orden
    /** Cursor devuelto por la API para pedir los comentarios anteriores. */
    private var cursor: Int? = null
    /** ¿hay anteriores por cargar? (cursor no nulo) */
    private var hayMas = false
    /**
     * Stops overlapping page loads. It is cleared as soon as the callback runs, even on error, so
     * a failed load can be retried.
     */
    private var cargando = false

    /** Ids temporales negativos para los comentarios optimistas: se reemplazan al confirmar. */
    private var tempSeq = -1
    /**
     * Blocks a second send until the pending one answers. The callback resets it on success and on
     * failure, as it also re-enables the button.
     */
    private var enviando = false

    /**
     * This format both parses server dates and stamps optimistic comments (ahoraIso), so drafts
     * and confirmed comments go through the same parsing path. Parse and format use the same
     * default zone, so the clock digits are shown unchanged.
     */
    private val fmtEntrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val fmtFecha = SimpleDateFormat("d 'de' MMM, HH:mm 'hs'", Locale("es", "AR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detalle)
        // Initialised before any SocialApi call in this screen.
        SocialApi.init(this)

        postId = intent.getIntExtra("post_id", -1)
        miUsuarioId = intent.getIntExtra("mi_id", -1)
        // The post must exist before construirHeader, since bindPostCard reads it.
        post = reconstruirPost()

        lista = findViewById(R.id.listComentarios)
        edComentario = findViewById(R.id.edComentario)
        btnEnviar = findViewById(R.id.btnEnviarComentario)
        txtEstado = findViewById(R.id.txtComEstado)

        findViewById<View>(R.id.btnPostDetVolver).setOnClickListener { finish() }
        btnEnviar.setOnClickListener { enviar() }

        // The header is added before the adapter is set, because ListView on older platform
        // versions rejects header views added after setAdapter.
        construirHeader()
        adapter = ComentariosAdapter()
        lista.adapter = adapter

        // Sin mi_id o sin username → resuelvo el perfil para poder reconocer mis comentarios,
        // moderarlos y firmar mis borradores optimistas.
        if (miUsuarioId <= 0 || miUsername == null) cargarMiPerfil()

        cargarComentarios(reset = true)
    }

    // ─────────────────────────── Post (cabecera) ───────────────────────────

    private fun reconstruirPost(): Post {
        val urls = intent.getStringArrayExtra("post_media") ?: emptyArray()
        val ids = intent.getIntArrayExtra("post_media_ids") ?: intArrayOf()
        // Media ids are matched to URLs by position. URLs beyond the ids array get -1, which makes
        // long-pressing that photo report the whole post instead.
        val media = urls.mapIndexed { i, u ->
            PostMedia(url = u, tipo = "foto", orden = i, id = if (i in ids.indices) ids[i] else -1)
        }.toMutableList()
        val videoUrl = intent.getStringExtra("post_video_url")
        if (!videoUrl.isNullOrBlank()) {
            val dur = intent.getIntExtra("post_video_dur", 0)
            // The video is always appended after the photos. A missing or non-positive duration
            // becomes null, which renders as "0:00".
            media.add(PostMedia(url = videoUrl, tipo = "video", orden = media.size, id = -1, duracionSeg = dur.takeIf { it > 0 }))
        }
        return Post(
            id = postId,
            texto = intent.getStringExtra("post_texto"),
            media = media,
            creadoEn = intent.getStringExtra("post_creado").orEmpty(),
            autor = PostAutor(
                usuarioId = intent.getIntExtra("autor_id", -1),
                username = intent.getStringExtra("autor_user") ?: "alguien",
                moto = intent.getStringExtra("autor_moto"),
                fotoUrl = intent.getStringExtra("autor_foto")
            ),
            likes = intent.getIntExtra("post_likes", 0),
            meGusta = intent.getBooleanExtra("post_megusta", false),
            comentarios = intent.getIntExtra("post_comentarios", 0)
        )
    }

    /** Infla la “tarjeta” del post (item_post) como cabecera fija de la lista. */
    private fun construirHeader() {
        header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A ListView header needs AbsListView params: ListView casts them on every layout.
            layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Inflated against the header as parent, without attaching, so the card gets LinearLayout
        // params. It is added explicitly on the next lines.
        val card = LayoutInflater.from(this).inflate(R.layout.item_post, header, false)
        bindPostCard(card)
        header.addView(card)

        btnVerAnteriores = MaterialButton(
            this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            text = "Ver comentarios anteriores"
            isAllCaps = false
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
            setTextColor(getColor(R.color.on_dark_muted))
            setOnClickListener { cargarComentarios(reset = false) }
        }
        header.addView(btnVerAnteriores)

        txtComLabel = TextView(this).apply {
            text = "Comentarios"
            setTextColor(getColor(R.color.on_dark))
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(16); bottomMargin = dp(4) }
        }
        header.addView(txtComLabel)

        // El header es una sola fila fija (la "tarjeta" del post); el contenido scrolleable son
        // los comentarios. `false` = headerView no seleccionable.
        lista.addHeaderView(header, null, false)
    }

    /** Pinta una tarjeta de post (= item_post) con todas sus interacciones. */
    private fun bindPostCard(v: View) {
        v.findViewById<TextView>(R.id.txtPostUser).text = post.autor.username
        // Joins only the non-empty parts. With no moto and no parseable date the meta line is
        // empty.
        val meta = listOf(post.autor.moto?.trim().orEmpty(), formatearFecha(post.creadoEn))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        v.findViewById<TextView>(R.id.txtPostMeta).text = meta

        val avatar = v.findViewById<ImageView>(R.id.imgPostAvatar)
        if (!post.autor.fotoUrl.isNullOrBlank()) {
            ImgLoader.cargar(post.autor.fotoUrl, avatar, 0)
        } else {
            avatar.tag = null
            avatar.imageTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.on_dark_muted))
            avatar.setPadding(dp(9), dp(9), dp(9), dp(9))
            avatar.setImageResource(R.drawable.ic_person)
        }

        val txtTexto = v.findViewById<TextView>(R.id.txtPostTexto)
        if (!post.texto.isNullOrBlank()) {
            txtTexto.visibility = View.VISIBLE; txtTexto.text = post.texto
        } else txtTexto.visibility = View.GONE

        val contFotos = v.findViewById<LinearLayout>(R.id.contPostFotos)
        // Clears earlier images so that rebinding the card does not duplicate photos.
        contFotos.removeAllViews()
        val fotos = post.media.filter { it.esFoto && !it.url.isNullOrBlank() }
        val radio = ShapeAppearanceModel.builder().setAllCornerSizes(dp(14).toFloat()).build()
        if (fotos.isEmpty()) contFotos.visibility = View.GONE
        else {
            contFotos.visibility = View.VISIBLE
            fotos.forEachIndexed { i, media ->
                val img = ShapeableImageView(this).apply {
                    shapeAppearanceModel = radio
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(220)
                    ).apply { if (i > 0) topMargin = dp(8) }
                    setBackgroundColor(getColor(R.color.asphalt_700))
                    // Mantener apretada la foto = reportarla. Sin id válido cae al reporte
                    // de la publicación entera.
                    setOnLongClickListener {
                        if (media.id > 0) Moderacion.reportar(this@PostDetalleActivity, "foto", media.id, "esta foto")
                        else Moderacion.reportar(this@PostDetalleActivity, "post", post.id, "esta publicación")
                        true
                    }
                }
                contFotos.addView(img)
                ImgLoader.cargar(media.url, img, 0)
            }
        }

        val contVideo = v.findViewById<FrameLayout>(R.id.contPostVideo)
        val video = post.media.firstOrNull { it.esVideo && !it.url.isNullOrBlank() }
        if (video == null) contVideo.visibility = View.GONE
        else {
            contVideo.visibility = View.VISIBLE
            val dur = video.duracionSeg ?: 0
            // Seconds as m:ss. For example, 125 becomes "2:05".
            v.findViewById<TextView>(R.id.txtPostVideoDur).text = String.format("%d:%02d", dur / 60, dur % 60)
            v.findViewById<ImageView>(R.id.imgPostVideoThumb).setImageDrawable(null)
            contVideo.setOnClickListener {
                startActivity(Intent(this, VideoVisorActivity::class.java).apply {
                    putExtra("video_url", video.url)
                    putExtra("titulo", post.autor.username)
                })
            }
            // Mantener apretado el video = reportar el posteo.
            contVideo.setOnLongClickListener {
                Moderacion.reportar(this, "post", post.id, "esta publicación"); true
            }
        }

        val btnLike = v.findViewById<MaterialButton>(R.id.btnPostLike)
        val txtLikes = v.findViewById<TextView>(R.id.txtPostLikes)
        fun pintarLike() {
            btnLike.setIconResource(if (post.meGusta) R.drawable.ic_heart_filled else R.drawable.ic_heart)
            btnLike.setIconTintResource(if (post.meGusta) R.color.danger else R.color.on_dark_muted)
            txtLikes.text = post.likes.toString()
        }
        pintarLike()
        btnLike.setOnClickListener {
            // The requested state is kept so that a failure can undo exactly this toggle.
            val quiero = !post.meGusta
            post.meGusta = quiero
            // The count never goes below zero, even if the local value was already 0 when
            // unliking.
            post.likes = (post.likes + if (quiero) 1 else -1).coerceAtLeast(0)
            pintarLike()
            SocialApi.like(this, post.id, quiero) { r ->
                if (r.ok) {
                    // Server values win when present. Missing keys keep the optimistic values.
                    r.body?.let { post.meGusta = it.optBoolean("me_gusta", post.meGusta); post.likes = it.optInt("likes", post.likes) }
                } else {
                    post.meGusta = !quiero
                    // Undoes the optimistic delta in the opposite direction, still clamped at
                    // zero.
                    post.likes = (post.likes + if (quiero) -1 else 1).coerceAtLeast(0)
                    estado(SocialApi.mensajeAmable(r))
                }
                pintarLike()
            }
        }

        // El contador de comentarios de la tarjeta no se muestra en el detalle.
        v.findViewById<TextView>(R.id.txtPostComentarios).visibility = View.GONE

        // Borrar el posteo (solo su autor).
        val btnBorrar = v.findViewById<MaterialButton>(R.id.btnPostBorrar)
        // Requires a known user id. Both miUsuarioId and autor_id default to -1, and two unknown
        // ids would otherwise count as a match.
        if (miUsuarioId > 0 && post.autor.usuarioId == miUsuarioId) {
            btnBorrar.visibility = View.VISIBLE
            btnBorrar.setOnClickListener { confirmarBorrarPost() }
        } else btnBorrar.visibility = View.GONE

        // Manteniendo apretada la tarjeta: pantalla de acciones (reportar / borrar / acciones
        // de moderación sobre el autor). Las fotos y el video tienen su propio long-press =
        // reporte directo.
        v.setOnLongClickListener { mostrarAccionesPost(); true }
    }

    /**
     * Acciones sobre el posteo manteniendo apretada la tarjeta: reportar, acciones sobre el
     * autor si es ajeno, o borrar si es tuyo.
     */
    private fun mostrarAccionesPost() {
        val esMio = miUsuarioId > 0 && post.autor.usuarioId == miUsuarioId
        val cuales = ArrayList<Pair<String, () -> Unit>>()
        cuales.add("Reportar esta publicación" to {
            Moderacion.reportar(this, "post", post.id, "esta publicación")
        })
        // An author without a known id gets no user actions.
        if (!esMio && post.autor.usuarioId > 0) {
            cuales.add("Acciones de @${post.autor.username}" to {
                Moderacion.accionesUsuario(this, post.autor.usuarioId, post.autor.username) {
                    // After acting on the post's author, the detail closes with RESULT_OK.
                    setResult(RESULT_OK); finish()
                }
            })
        }
        if (esMio) cuales.add("Borrar esta publicación" to { confirmarBorrarPost() })
        AlertDialog.Builder(this)
            .setItems(cuales.map { it.first }.toTypedArray()) { _, which -> cuales[which].second() }
            .show()
    }

    /** Confirma y borra el posteo; si sale bien cierra el detalle con RESULT_OK. */
    private fun confirmarBorrarPost() {
        AlertDialog.Builder(this)
            .setTitle("Borrar posteo")
            .setMessage("¿Seguro que querés borrar este posteo? No se puede deshacer.")
            .setNegativeButton("No", null)
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarPost(this, post.id) { r ->
                    if (r.ok) { setResult(RESULT_OK); finish() } else estado(SocialApi.mensajeAmable(r))
                }
            }
            .show()
    }

    // ─────────────────────────── Comentarios (orden cronológico) ───────────────────────────

    /**
     * Pide comentarios de a 20. reset=true: primera tanda → se invierte y queda cronológica,
     * reemplazando la lista. reset=false: "anteriores" (con el cursor) → se insertan al inicio
     * de la lista.
     */
    fun cargarComentarios(reset: Boolean) {
        if (cargando) return
        cargando = true
        // A reset drops the cursor so the newest page is requested, not an older one.
        if (reset) { cursor = null; hayMas = false }
        // The loading text only appears on a first load with nothing shown yet. Any other load
        // clears the status line instead.
        estado(if (reset && comentarios.isEmpty()) "Cargando comentarios…" else null)
        SocialApi.comentarios(this, postId, 20, cursor) { r, lst, siguiente ->
            cargando = false
            if (!r.ok) { estado(SocialApi.mensajeAmable(r)); return@comentarios }

            // La página se invierte para mostrarla en orden cronológico.
            val pagina = lst.reversed()
            // Each page is reversed before it is stored. A first page [c20 … c1] becomes [c1 …
            // c20]. An older page [c0 … c-19] becomes [c-19 … c0] and goes in front, so the whole
            // list stays oldest to newest.
            if (reset) { comentarios.clear(); comentarios.addAll(pagina) }
            else comentarios.addAll(0, pagina)    // los anteriores quedan más arriba

            // El cursor devuelto pide la página anterior; null = no hay más.
            cursor = siguiente
            // A null cursor hides the "Ver comentarios anteriores" button. The button is only
            // updated after a successful load.
            hayMas = siguiente != null
            btnVerAnteriores.visibility = if (hayMas) View.VISIBLE else View.GONE

            adapter.notifyDataSetChanged()
            actualizarLabel()
            estado(null)

            // Al cargar de cero se baja al comentario más nuevo, el último.
            if (reset && comentarios.isNotEmpty()) lista.setSelection(adapter.count)
        }
    }

    fun actualizarLabel() {
        val n = comentarios.size
        txtComLabel.text = when {
            n == 0 -> "Todavía no hay comentarios. Escribí el primero."
            n == 1 -> "1 comentario"
            else -> "$n comentarios"
        }
    }

    private fun enviar() {
        if (enviando) return
        val texto = edComentario.text.toString().trim()
        if (texto.isBlank()) { estado("Escribí algo para comentar."); return }
        enviando = true
        btnEnviar.isEnabled = false
        // The field is emptied right away. On failure the text is put back.
        edComentario.setText("")

        // Optimista: se pinta de inmediato y se reemplaza al confirmar.
        val optimista = Comentario(
            id = tempSeq--, texto = texto, creadoEn = ahoraIso(),
            autor = PostAutor(miUsuarioId, miUsername ?: "Vos", miMoto, miFoto)
        )
        comentarios.add(optimista)               // [más nuevo], justo abajo (orden cronológico)
        adapter.notifyDataSetChanged()
        actualizarLabel()
        // The list has one header row at position 0, so list position comentarios.size is the last
        // comment. With 3 comments they sit at 1..3 and setSelection(3) shows the newest.
        lista.setSelection(adapter.count)

        SocialApi.comentar(this, postId, texto) { r, real ->
            enviando = false
            btnEnviar.isEnabled = true
            // The draft is found again by its temporary id, not its old index, because prepending
            // earlier comments while the request was pending shifts positions. If it is no longer
            // in the list (-1), nothing is replaced or removed.
            val idx = comentarios.indexOfFirst { it.id == optimista.id }
            if (r.ok && real != null) {
                if (idx >= 0) comentarios[idx] = real
                adapter.notifyDataSetChanged(); actualizarLabel()
            } else {
                // Sin comentario confirmado: saco el borrador y devuelvo el texto.
                if (idx >= 0) comentarios.removeAt(idx)
                adapter.notifyDataSetChanged(); actualizarLabel()
                edComentario.setText(texto)
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    /** Borra un comentario tras confirmar: recién cuando el servidor responde OK desaparece. */
    private fun confirmarBorrarComentario(c: Comentario) {
        AlertDialog.Builder(this)
            .setTitle("Borrar comentario")
            .setMessage("¿Borrar este comentario? No se puede deshacer.")
            .setNegativeButton("No", null)
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarComentario(this, c.id) { r ->
                    if (r.ok) {
                        // Looked up by id when the server answers, since the list may have changed
                        // while the request was pending.
                        val idx = comentarios.indexOfFirst { it.id == c.id }
                        if (idx >= 0) comentarios.removeAt(idx)
                        adapter.notifyDataSetChanged(); actualizarLabel()
                    } else estado(SocialApi.mensajeAmable(r))
                }
            }.show()
    }

    /** Traigo mi perfil para reconocer mis comentarios y firmar los optimistas. */
    private fun cargarMiPerfil() {
        SocialApi.me(this) { r ->
            val body = r.body ?: return@me
            if (r.ok) {
                // Only a positive id replaces the current one. An unknown id keeps what the intent
                // gave.
                body.optJSONObject("usuario")?.optInt("id", -1)?.takeIf { it > 0 }?.let {
                    miUsuarioId = it
                    // The card and the rows were bound before the id was known: rebound, so the
                    // delete buttons for my post and my comments show.
                    bindPostCard(header.getChildAt(0)); adapter.notifyDataSetChanged()
                }
                body.optJSONObject("perfil")?.let { p ->
                    miUsername = p.optString("username", "").ifBlank { null }
                    miMoto = listOf(p.optString("moto_marca", "").trim(), p.optString("moto_modelo", "").trim())
                        .filter { it.isNotEmpty() }.joinToString(" ").ifBlank { null }
                    miFoto = p.optString("foto_url", "").ifBlank { null }
                }
            }
        }
    }

    /**
     * Manteniendo apretado un comentario abre una pantalla de acciones:
     *  - AJENO ⇒ reportar el comentario + Acciones de @AUTOR.
     *  - SUYO o de MI POSTEO ⇒ borrar.
     * Comentario sin id confirmado (temporal/optimista): nada que reportar ni borrar.
     */
    private fun mostrarAccionesComentario(c: Comentario, esMio: Boolean) {
        val cuales = ArrayList<Pair<String, () -> Unit>>()

        // Negative ids are unconfirmed drafts and are never offered for reporting or deletion.
        if (!esMio && c.id > 0) {
            cuales.add("Reportar este comentario" to {
                Moderacion.reportar(this, "comentario", c.id, "este comentario")
            })
        }
        if (!esMio && c.autor.usuarioId > 0) {
            cuales.add("Acciones de @${c.autor.username}" to {
                Moderacion.accionesUsuario(this, c.autor.usuarioId, c.autor.username) {
                    // After a user action the comments are reloaded from scratch.
                    cargarComentarios(reset = true)
                }
            })
        }

        val esDueñoDelPost = miUsuarioId > 0 && post.autor.usuarioId == miUsuarioId
        if ((esMio || esDueñoDelPost) && c.id > 0) {
            cuales.add("Borrar este comentario" to { confirmarBorrarComentario(c) })
        }

        // With no options, for example your own unconfirmed draft, no dialog is shown.
        if (cuales.isEmpty()) return
        AlertDialog.Builder(this)
            .setItems(cuales.map { it.first }.toTypedArray()) { _, which -> cuales[which].second() }
            .show()
    }

    // ─────────────────────────── Adapter de comentarios ───────────────────────────

    inner class ComentariosAdapter : BaseAdapter() {
        override fun getCount() = comentarios.size
        override fun getItem(position: Int) = comentarios[position]
        /**
         * Drafts report their negative temporary id here.
         */
        override fun getItemId(position: Int) = comentarios[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled, so every field below is set in both branches to avoid showing a
            // previous comment's state.
            val v = convertView
                ?: LayoutInflater.from(this@PostDetalleActivity).inflate(R.layout.item_comentario, parent, false)
            val c = comentarios[position]

            v.findViewById<TextView>(R.id.txtComUser).text = c.autor.username
            val meta = listOf(c.autor.moto?.trim().orEmpty(), formatearFecha(c.creadoEn))
                .filter { it.isNotEmpty() }.joinToString(" · ")
            v.findViewById<TextView>(R.id.txtComMeta).text = meta
            v.findViewById<TextView>(R.id.txtComTexto).text = c.texto

            val avatar = v.findViewById<ImageView>(R.id.imgComAvatar)
            if (!c.autor.fotoUrl.isNullOrBlank()) {
                ImgLoader.cargar(c.autor.fotoUrl, avatar, 0)
            } else {
                avatar.tag = null
                avatar.imageTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.on_dark_muted))
                avatar.setPadding(dp(8), dp(8), dp(8), dp(8))
                avatar.setImageResource(R.drawable.ic_person)
            }

            // Borrar lo puede quien lo escribió O el autor del posteo.
            val esMio = miUsuarioId > 0 && c.autor.usuarioId == miUsuarioId
            val esDeMiPost = miUsuarioId > 0 && post.autor.usuarioId == miUsuarioId
            val btnBorrar = v.findViewById<MaterialButton>(R.id.btnComBorrar)
            // Solo los ya confirmados por el servidor (id > 0): los temporales no tienen fila que
            // borrar.
            if ((esMio || esDeMiPost) && c.id > 0) {
                btnBorrar.visibility = View.VISIBLE
                btnBorrar.setOnClickListener { confirmarBorrarComentario(c) }
            } else {
                btnBorrar.visibility = View.GONE
                btnBorrar.setOnClickListener(null)   // no arrastrar el click de una celda reciclada
            }

            // Mantener apretado = acciones del comentario (reporte + acciones sobre el autor
            // si es ajeno; borrar si es tuyo o del posteo).
            v.setOnLongClickListener {
                // Captures this row's comment. The listener is replaced on every bind.
                mostrarAccionesComentario(c, esMio); true
            }
            return v
        }
    }

    // ─────────────────────────── Helpers ───────────────────────────

    private fun formatearFecha(iso: String): String {
        // A blank date yields an empty string, which is filtered out of the meta line.
        if (iso.isBlank()) return ""
        return try {
            // Turns an ISO value into the 19-character "yyyy-MM-dd HH:mm:ss" shape. The T becomes
            // a space, a "+hh:mm" offset or Z suffix is cut, and take(19) also drops fractional
            // seconds and any "-hh:mm" offset. The offset is discarded, not applied.
            val limpio = iso.replace("T", " ").substringBefore("+").substringBefore("Z").take(19)
            val d = fmtEntrada.parse(limpio)
            // Parse failures also yield an empty string.
            if (d != null) fmtFecha.format(d) else ""
        } catch (e: Exception) { "" }
    }

    private fun ahoraIso(): String = fmtEntrada.format(Date())

    fun estado(msg: String?) {
        // null hides the status line instead of showing empty text.
        if (msg == null) { txtEstado.visibility = View.GONE; return }
        txtEstado.visibility = View.VISIBLE; txtEstado.text = msg
    }

    /**
     * Truncates to whole pixels. At density 2.75, 10 dp gives 27 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
