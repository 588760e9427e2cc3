/*
 * Loads the signed-in account's profile and its motos through SocialApi, and lets the user edit
 * username, style and bio, change the avatar, and add, edit, activate, photograph or delete motos.
 * Each SocialApi callback updates the views directly, and the single status line driven by estado
 * reports progress and errors. Photo picks use startActivityForResult with two request codes.
 * onActivityResult compresses the chosen image on a background thread, returns to the UI thread to
 * upload it, then stores the resulting URL. The moto list lives in motos and is redrawn by
 * pintarMotos whenever a call returns a fresh list, while the cargando and subiendoFoto flags
 * block repeated save, delete and avatar-upload actions.
 */
package info.milaren.moteros

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import info.milaren.moteros.social.FotoPicker
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.InvitarShare
import info.milaren.moteros.social.Moto
import info.milaren.moteros.social.Perfil
import info.milaren.moteros.social.SocialApi
import info.milaren.moteros.social.Usuario

/**
 * Edición del perfil de la cuenta y de las motos propias.
 */
class PerfilActivity : AppCompatActivity() {

    /**
     * Views are bound in onCreate, so touching any of these lateinit fields before then throws.
     */
    private lateinit var imgFoto: ImageView
    internal lateinit var btnCambiarFoto: MaterialButton
    private lateinit var txtEmail: TextView
    private lateinit var edUsername: EditText
    private lateinit var edEstilo: EditText
    private lateinit var edBio: EditText
    private lateinit var btnGuardar: MaterialButton
    private lateinit var txtEstado: TextView

    /**
     * Current avatar URL, set from the loaded profile and again after a successful upload; guardar
     * sends it back so saving never drops the latest photo.
     */
    internal var fotoUrl: String? = null
    /**
     * True while guardar or account deletion is waiting for its callback; setCargando keeps the
     * Save button disabled during that time.
     */
    private var cargando = false
    /**
     * True from an accepted avatar pick until the upload and its persistence finish; both
     * elegirFoto and elegirFotoMoto return early while it is set.
     */
    internal var subiendoFoto = false
    /**
     * Request code for the avatar picker; onActivityResult uses it to tell this pick apart from
     * the moto photo pick (712).
     */
    private val REQ_PICK = 711

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil)
        // SocialApi is initialised before cargar and cargarMotos below issue their first calls.
        SocialApi.init(this)

        imgFoto = findViewById(R.id.imgPerfilFoto)
        btnCambiarFoto = findViewById(R.id.btnCambiarFoto)
        txtEmail = findViewById(R.id.txtPerfilEmail)
        edUsername = findViewById(R.id.edUsername)
        edEstilo = findViewById(R.id.edEstilo)
        edBio = findViewById(R.id.edBio)
        btnGuardar = findViewById(R.id.btnGuardarPerfil)
        txtEstado = findViewById(R.id.txtPerfilEstado)
        // The moto views are declared further down but must be bound here, before cargarMotos,
        // because pintarMotos writes to them.
        contMotos = findViewById(R.id.contMotos)
        txtMotosVacio = findViewById(R.id.txtMotosVacio)
        btnAgregarMoto = findViewById(R.id.btnAgregarMoto)

        findViewById<View>(R.id.btnPerfilVolver).setOnClickListener { finish() }
        btnGuardar.setOnClickListener { guardar() }
        btnCambiarFoto.setOnClickListener { elegirFoto() }
        btnAgregarMoto.setOnClickListener { dialogoMoto(null) }
        findViewById<MaterialButton>(R.id.btnCerrarSesion).setOnClickListener { cerrarSesion() }
        findViewById<MaterialButton>(R.id.btnInvitarAmigos).setOnClickListener { invitarAmigos() }
        findViewById<MaterialButton>(R.id.btnPrivacidad).setOnClickListener {
            startActivity(Intent(this, PrivacidadActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnBloqueados).setOnClickListener {
            // Usuarios bloqueados: gestión para deshacer bloqueos.
            startActivity(Intent(this, UsuariosBloqueadosActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnBorrarCuenta).setOnClickListener { confirmarBorrarCuenta() }
        // Both loads start without waiting for each other; each callback fills only its own part
        // of the screen.
        cargar()
        cargarMotos()
    }

    private fun cargar() {
        estado("Cargando tu perfil…")
        // On success the email comes from "usuario" and the form fields from "perfil"; on failure
        // only the status text changes and the fields keep their current contents.
        SocialApi.me(this) { r ->
            if (r.ok && r.body != null) {
                // If Usuario.from returns null, the email view keeps whatever it showed before.
                Usuario.from(r.body.optJSONObject("usuario"))?.let { txtEmail.text = it.email }
                pintar(Perfil.from(r.body.optJSONObject("perfil")))
                estado(null)
            } else {
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun pintar(p: Perfil) {
        // Null profile fields become empty text, so the inputs never show the word "null".
        edUsername.setText(p.username ?: "")
        edEstilo.setText(p.estilo ?: "")
        edBio.setText(p.bio ?: "")
        fotoUrl = p.fotoUrl
        pintarAvatar(fotoUrl)
    }

    /** Avatar: foto remota, o placeholder. */
    internal fun pintarAvatar(url: String?) {
        // A null or blank URL shows the tinted, padded person icon and clears the view's tag; any
        // other URL is handed to ImgLoader with no padding.
        if (url.isNullOrBlank()) {
            imgFoto.tag = null
            imgFoto.imageTintList = ColorStateList.valueOf(
                resources.getColor(R.color.on_dark_muted, theme)
            )
            // The icon is inset by 18 dp; at a density of 2.0 that is 36 px on each side.
            imgFoto.setPadding(dp(18), dp(18), dp(18), dp(18))
            imgFoto.setImageResource(R.drawable.ic_person)
        } else {
            imgFoto.setPadding(0, 0, 0, 0)
            ImgLoader.cargar(url, imgFoto, 0)
        }
    }

    private fun elegirFoto() {
        // Ignores taps while an avatar upload is running, so two uploads can never overlap.
        if (subiendoFoto) return
        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
        }
        // If no app can handle the chooser, the exception is caught and reported in the status
        // line instead of crashing.
        try { startActivityForResult(Intent.createChooser(i, "Elegí tu foto"), REQ_PICK) }
        catch (e: Exception) { estado("No pude abrir el selector de fotos.") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks are ignored, and a result without a URI returns without changing any
        // state.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // The flag and disabled button are set before the thread starts, so the interval
            // between pick and upload is already blocked.
            subiendoFoto = true
            btnCambiarFoto.isEnabled = false
            estado("Subiendo foto…")
            // Reading and compressing the image happens off the UI thread; runOnUiThread brings
            // the result back because the next steps touch views.
            Thread {
                val img = FotoPicker.leerComprimida(this, uri, true)
                runOnUiThread {
                    if (img == null) {
                        subiendoFoto = false; btnCambiarFoto.isEnabled = true
                        // On a failed read the flags are restored before the message, since estado
                        // returns Unit and serves as the lambda's early result.
                        return@runOnUiThread estado("No pude leer esa foto. Probá con otra.")
                    }
                    SocialApi.subirImagen(this, img.datos, img.mime, img.nombre) { r, url ->
                        if (r.ok && url != null) {
                            // Stored before the persist call, so a later guardar still sends this
                            // URL even if that call fails.
                            fotoUrl = url            // ya queda en la memoria para el próximo "Guardar"
                            pintarAvatar(url)
                            // La persiste de una vez (no depende de tocar Guardar).
                            SocialApi.guardarPerfil(this, null, null, null, null, url, null) { pr ->
                                subiendoFoto = false; btnCambiarFoto.isEnabled = true
                                // The flag and button are released only here, after the server has
                                // answered the persist request.
                                estado(if (pr.ok) "Foto actualizada." else SocialApi.mensajeAmable(pr))
                            }
                        } else {
                            // Upload failed: the flags are restored and fotoUrl keeps its previous
                            // value.
                            subiendoFoto = false; btnCambiarFoto.isEnabled = true
                            estado(SocialApi.mensajeAmable(r))
                        }
                    }
                }
            }.start()
        } else if (requestCode == REQ_PICK_MOTO && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // The target id is copied now, so a later tap that overwrites motoFotoTargetId cannot
            // redirect this upload.
            val id = motoFotoTargetId
            estado("Subiendo foto de la moto…")
            Thread {
                val img = FotoPicker.leerComprimida(this, uri, true)
                runOnUiThread {
                    if (img == null) return@runOnUiThread estado("No pude leer esa foto. Probá con otra.")
                    SocialApi.subirImagen(this, img.datos, img.mime, img.nombre) { r, url ->
                        if (r.ok && url != null) {
                            // Only the photo URL is non-null here; every other moto field is
                            // passed as null.
                            SocialApi.editarMoto(this, id, null, null, null, null, null, url) { pr, _ ->
                                estado(if (pr.ok) "Foto de la moto actualizada." else SocialApi.mensajeAmable(pr))
                                // The list is reloaded so the moto's row shows the new image.
                                if (pr.ok) cargarMotos()
                            }
                        } else estado(SocialApi.mensajeAmable(r))
                    }
                }
            }.start()
        }
    }

    private fun guardar() {
        // Ignores a second tap while a save or account deletion is pending.
        if (cargando) return
        setCargando(true); estado("Guardando…")
        // Username, style and bio are sent trimmed, or as null when blank; the second and third
        // arguments are always null, and fotoUrl is the current avatar.
        SocialApi.guardarPerfil(
            this,
            guardarOpt(edUsername),
            null,
            null,
            guardarOpt(edEstilo),
            fotoUrl,
            guardarOpt(edBio)
        ) { r ->
            setCargando(false)
            if (r.ok) {
                // When the response carries "perfil", the form is redrawn from it; otherwise the
                // fields keep the typed text.
                r.body?.optJSONObject("perfil")?.let { pintar(Perfil.from(it)) }
                estado("Perfil guardado.")
            } else estado(SocialApi.mensajeAmable(r))
        }
    }

    /** Texto recortado del campo, o null si quedó vacío. */
    private fun guardarOpt(text: EditText) = text.text.toString().trim().ifBlank { null }

    // --- Mis motos ---
    internal val motos = ArrayList<Moto>()
    /**
     * Declared here but bound in onCreate together with the other views.
     */
    private lateinit var contMotos: LinearLayout
    private lateinit var txtMotosVacio: TextView
    private lateinit var btnAgregarMoto: MaterialButton

    /**
     * On failure the list and rows stay as they were and no message is shown.
     */
    internal fun cargarMotos() {
        SocialApi.misMotos(this) { r, lista ->
            if (r.ok) { motos.clear(); motos.addAll(lista); pintarMotos() }
        }
    }

    internal fun pintarMotos() {
        // Rebuilds every row from motos on each call; the empty-list label is visible only when
        // the list has no items.
        contMotos.removeAllViews()
        txtMotosVacio.visibility = if (motos.isEmpty()) View.VISIBLE else View.GONE
        for (m in motos) contMotos.addView(filaMoto(m))
    }

    /**
     * Request code for the moto photo picker; motoFotoTargetId stays -1 until a row's photo button
     * sets it.
     */
    private val REQ_PICK_MOTO = 712
    private var motoFotoTargetId = -1
    /**
     * Also blocked while an avatar upload is running.
     */
    private fun elegirFotoMoto(motoId: Int) {
        if (subiendoFoto) return
        motoFotoTargetId = motoId
        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
        }
        try { startActivityForResult(Intent.createChooser(i, "Foto de la moto"), REQ_PICK_MOTO) }
        catch (e: Exception) { estado("No pude abrir el selector de fotos.") }
    }

    private fun filaMoto(m: Moto): View {
        // Inflated against contMotos for its layout params but not attached; pintarMotos adds the
        // returned row.
        val v = LayoutInflater.from(this).inflate(R.layout.item_moto, contMotos, false)
        v.findViewById<TextView>(R.id.txtMotoTitulo).text = m.titulo()
        val sub = v.findViewById<TextView>(R.id.txtMotoSub)
        val subtitulo = m.subtitulo()
        // A blank subtitle hides its line instead of leaving an empty gap.
        if (subtitulo.isBlank()) sub.visibility = View.GONE
        else { sub.visibility = View.VISIBLE; sub.text = subtitulo }
        v.findViewById<TextView>(R.id.txtMotoActiva).visibility =
            if (m.activa) View.VISIBLE else View.GONE
        // The activate button and the "active" label are shown in opposite cases, so each row
        // shows exactly one of them.
        v.findViewById<MaterialButton>(R.id.btnMotoActivar).apply {
            visibility = if (m.activa) View.GONE else View.VISIBLE
            setOnClickListener { activarMoto(m) }
        }
        v.findViewById<MaterialButton>(R.id.btnMotoEditar).setOnClickListener { dialogoMoto(m) }
        v.findViewById<MaterialButton>(R.id.btnMotoBorrar).setOnClickListener { confirmarBorrarMoto(m) }
        // Foto de la moto (opcional).
        val img = v.findViewById<ImageView>(R.id.imgMoto)
        val fu = m.fotoUrl
        // Without a photo URL the image view is hidden entirely.
        if (!fu.isNullOrBlank()) { img.visibility = View.VISIBLE; ImgLoader.cargar(fu, img, 0) }
        else img.visibility = View.GONE
        v.findViewById<MaterialButton>(R.id.btnMotoFoto).setOnClickListener { elegirFotoMoto(m.id) }
        return v
    }

    private fun activarMoto(m: Moto) {
        // Motos with an id of 0 or below are never sent to the server.
        if (m.id <= 0) return
        estado("Cambiando la moto activa…")
        // The returned list replaces the local one, so the active marker follows the server's
        // answer.
        SocialApi.activarMoto(this, m.id) { r, lista ->
            if (r.ok) {
                motos.clear(); motos.addAll(lista); pintarMotos()
                estado("Moto activa: ${m.titulo()}.")
            } else estado(SocialApi.mensajeAmable(r))
        }
    }

    /**
     * On success the local list is replaced only if the callback gives a non-null list, but the
     * rows are redrawn either way.
     */
    private fun confirmarBorrarMoto(m: Moto) {
        AlertDialog.Builder(this)
            .setTitle("Borrar moto")
            .setMessage("¿Borrar ${m.titulo()} de tus motos?")
            .setNegativeButton("No", null)
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarMoto(this, m.id) { r, lista ->
                    if (r.ok) { lista?.let { motos.clear(); motos.addAll(it) }; pintarMotos() }
                    else estado(SocialApi.mensajeAmable(r))
                }
            }.show()
    }

    /** Alta/edición de moto. Alta reusa la misma hoja con datos vacíos. */
    private fun dialogoMoto(moto: Moto?) {
        // The dialog's form is built in code: a vertical column of labels and inputs.
        val cont = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // Local helper for plain text inputs; numero limits input to digits, which the year field
        // uses.
        fun campo(texto: String?, hint: String, numero: Boolean = false) =
            EditText(this).apply {
                setText(texto ?: ""); this.hint = hint
                setTextColor(getColor(R.color.on_dark)); setHintTextColor(getColor(R.color.on_dark_muted))
                if (numero) inputType = android.text.InputType.TYPE_CLASS_NUMBER
                isSingleLine = true
            }
        // Marca: autocompletado mientras se escribe (tap para ver todas).
        val edMarca = AutoCompleteTextView(this).apply {
            setText(moto?.marca ?: ""); hint = "Marca (ej. Yamaha)"
            setTextColor(getColor(R.color.on_dark)); setHintTextColor(getColor(R.color.on_dark_muted))
            // La lista no incluye "Otra".
            val marcas = resources.getStringArray(R.array.moto_marcas).filter { it != "Otra" }
            setAdapter(ArrayAdapter(this@PerfilActivity,
                android.R.layout.simple_list_item_1, marcas))
            // Tapping the field opens the dropdown, so with empty text every brand is shown.
            setOnClickListener { showDropDown() }   // con field vacío muestra toda la lista
        }
        val edModelo = campo(moto?.modelo, "Modelo (ej. MT-07)")
        val edAnio = campo(moto?.anio?.toString(), "Año (ej. 2021)", numero = true)
        val edAlias = campo(moto?.alias, "Alias (ej. La negra)")
        val chkActiva = CheckBox(this).apply {
            text = "Usar como moto activa"
            setTextColor(getColor(R.color.on_dark))
            // A new moto starts checked only when the user has no motos yet; an existing moto
            // shows its own flag.
            isChecked = moto?.activa ?: motos.isEmpty()   // si no tenés ninguna, la activa
            // For a moto that is already active the box is disabled, so it cannot be unchecked.
            isEnabled = !(moto?.activa ?: false)          // la activa ya lo es: no se desmarca
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
        }
        fun label(t: String) = TextView(this).apply {
            text = t; setTextColor(getColor(R.color.on_dark_muted)); textSize = 13f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        }
        cont.addView(label("Marca")); cont.addView(edMarca)
        cont.addView(label("Modelo")); cont.addView(edModelo)
        cont.addView(label("Año")); cont.addView(edAnio)
        cont.addView(label("Alias")); cont.addView(edAlias)
        cont.addView(chkActiva)
        AlertDialog.Builder(this)
            .setTitle(if (moto == null) "Agregar moto" else "Editar moto")
            .setView(cont)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(if (moto == null) "Agregar" else "Guardar") { _, _ ->
                val marca = guardarOpt(edMarca)
                val modelo = guardarOpt(edModelo)
                val alias = guardarOpt(edAlias)
                // Empty or non-numeric text gives null; for example " 2021" becomes 2021 and "abc"
                // becomes null.
                val anio = edAnio.text.toString().trim().toIntOrNull()
                // A year alone is not enough; when marca, modelo and alias are all blank, only a
                // status message is shown and nothing is sent.
                if (marca == null && modelo == null && alias == null) {
                    estado("Ponele al menos marca, modelo o un alias a la moto.")
                    return@setPositiveButton
                }
                guardarMoto(moto, marca, modelo, anio, alias,
                    activa = if (chkActiva.isEnabled) chkActiva.isChecked else true)
            }.show()
    }

    private fun guardarMoto(moto: Moto?, marca: String?, modelo: String?, anio: Int?,
                            alias: String?, activa: Boolean) {
        estado(if (moto == null) "Agregando moto…" else "Guardando moto…")
        // Shared callback: the returned Moto is ignored and the whole list is reloaded instead.
        val cb: (SocialApi.Resp, Moto?) -> Unit = { r, _ ->
            if (r.ok) { estado(null); cargarMotos() } else estado(SocialApi.mensajeAmable(r))
        }
        if (moto == null) {
            SocialApi.agregarMoto(this, marca, modelo, anio, alias, activa, null, cb)
        } else {
            // 'activa' solo se manda para PROMOVER (true).
            SocialApi.editarMoto(this, moto.id, marca, modelo, anio, alias,
                if (activa && !moto.activa) true else null, null, cb)
        }
    }

    /** Borrado de cuenta con DOBLE confirmación + aviso de borrado en cascada. */
    private fun confirmarBorrarCuenta() {
        // ejecutarBorrarCuenta runs only after the positive buttons of both dialogs are pressed in
        // turn.
        AlertDialog.Builder(this)
            .setTitle("Borrar mi cuenta")
            .setMessage("Vas a borrar tu cuenta de la comunidad S3NDA. Esto es IRREVERSIBLE.\n\n"
                + "También se borran las SALIDAS y los CLUBES que vos creaste, y con ellos la "
                + "participación de los demás. Tus posteos, comentarios, fotos y km quedan eliminados.\n\n"
                + "¿Querés continuar?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle("Confirmación final")
                    .setMessage("No se puede deshacer. ¿Borrar tu cuenta definitivamente?")
                    .setNegativeButton("No, cancelar", null)
                    .setPositiveButton("Sí, borrar mi cuenta") { _, _ -> ejecutarBorrarCuenta() }
                    .show()
            }.show()
    }

    private fun ejecutarBorrarCuenta() {
        // Shares the cargando guard with guardar, so a save and a deletion never run at the same
        // time.
        if (cargando) return
        setCargando(true); estado("Borrando tu cuenta…")
        SocialApi.borrarCuenta(this) { r ->
            setCargando(false)
            // On success a toast is shown and the screen closes; on failure the screen stays open
            // with the error message.
            if (r.ok) {
                Toast.makeText(this, "Tu cuenta fue borrada.",
                    Toast.LENGTH_LONG).show()
                finish()
            } else estado(SocialApi.mensajeAmable(r))
        }
    }

    private fun invitarAmigos() {
        // Any message InvitarShare reports appears in the status line.
        InvitarShare.compartirReferido(this) { msg -> estado(msg) }
    }

    private fun cerrarSesion() {
        estado("Cerrando sesión…")
        // The screen closes as soon as the logout callback fires; its result is not checked.
        SocialApi.logout(this) { finish() }
    }

    /**
     * Only the Save button follows this flag; the other buttons stay enabled.
     */
    private fun setCargando(c: Boolean) { cargando = c; btnGuardar.isEnabled = !c }
    /**
     * Null hides the status line; any text shows it and replaces the previous message.
     */
    internal fun estado(msg: String?) {
        if (msg == null) txtEstado.visibility = View.GONE
        else { txtEstado.visibility = View.VISIBLE; txtEstado.text = msg }
    }
    /**
     * Converts dp to pixels by display density, truncating the result; for example 20 dp at 1.5
     * gives 30 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
