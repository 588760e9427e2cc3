package info.milaren.moteros

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import info.milaren.moteros.social.SocialApi

/**
 * UnirseActivity — puerta de entrada de los links de invitación (a CLUB o a
 * SALIDA); el código viene en el último segmento del path.
 *
 * Flujo:
 *  · hay sesión → canjea el código y lee el resultado (tipo + qué se sumó)
 *    para decirle al usuario exactamente qué pasó.
 *  · NO hay sesión → guarda el código (SocialApi.guardarInvitePendiente) y
 *    manda a AuthActivity (registro / login). Si vuelve con sesión, se canjea.
 */
class UnirseActivity : AppCompatActivity() {

    /**
     * Must match the request code checked in onActivityResult.
     */
    private val REQ_AUTH = 940

    private lateinit var txtTitulo: TextView
    private lateinit var txtEstado: TextView
    private lateinit var btnIr: MaterialButton
    private lateinit var btnReintentar: MaterialButton
    private lateinit var btnCerrar: MaterialButton
    private var codigo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unirse)
        SocialApi.init(this)

        txtTitulo = findViewById(R.id.txtUnirseTitulo)
        txtEstado = findViewById(R.id.txtUnirseEstado)
        btnIr = findViewById(R.id.btnUnirseIr)
        btnReintentar = findViewById(R.id.btnUnirseReintentar)
        btnCerrar = findViewById(R.id.btnUnirseCerrar)

        btnIr.setOnClickListener { irAComunidad() }
        btnCerrar.setOnClickListener { finish() }
        btnReintentar.setOnClickListener { codigo?.let { arrancar(it) } }

        procesarIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent() matches the newest link, not the one that
        // first opened the screen.
        setIntent(intent)
        procesarIntent(intent)
    }

    private fun procesarIntent(intent: Intent?) {
        val cod = extraerCodigo(intent?.data)
        if (cod == null) {
            // Cleared so a code from an earlier link is not reused by onActivityResult.
            codigo = null
            mostrarError("Ese link de invitación no es válido. Pedile a quien te invitó que te lo mande de nuevo.")
            return
        }
        codigo = cod
        arrancar(cod)
    }

    /** Saca el código del último segmento con sentido del path. */
    private fun extraerCodigo(data: Uri?): String? {
        data ?: return null
        // Takes the last non-blank segment, so "/unirse/ABCD/" still yields "ABCD".
        val seg = data.pathSegments
            ?.lastOrNull { it.isNotBlank() }
            ?: data.lastPathSegment
        val limpio = seg?.trim() ?: return null
        // Only 4 to 24 letters, digits, "_" or "-" are accepted; "abc" (3 chars) or a code with
        // "." is rejected and the user sees the invalid-link error.
        return if (limpio.matches(Regex("[A-Za-z0-9_-]{4,24}"))) limpio else null
    }

    // ───── canje ─────

    private fun arrancar(cod: String) {
        ocultarBotones()
        if (SocialApi.hayToken(this)) {
            canjear(cod)
        } else {
            // Sin sesión: guardo el código y mando a registrarse / entrar.
            SocialApi.guardarInvitePendiente(this, cod)
            estado("Para sumarte necesitás tu cuenta de S3NDA. Te llevo a entrar o crear una…")
            startActivityForResult(Intent(this, AuthActivity::class.java), REQ_AUTH)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_AUTH) return
        val cod = codigo
        // All three are required: RESULT_OK alone is not enough if no token was stored, and codigo
        // may be null after an invalid link arrived via onNewIntent.
        if (resultCode == Activity.RESULT_OK && SocialApi.hayToken(this) && cod != null) {
            canjear(cod)
        } else {
            // Sin sesión todavía: el código quedó pendiente para la próxima.
            estado("Cuando entres a tu cuenta vas a sumarte solo. Tu invitación quedó guardada.")
            mostrarBoton(btnCerrar)
        }
    }

    private fun canjear(cod: String) {
        estado("Sumándote…")
        ocultarBotones()
        SocialApi.canjearInvite(this, cod) { r ->
            // Con cualquier respuesta el código deja de ser pendiente.
            SocialApi.olvidarInvitePendiente(this)
            if (r.ok) {
                // A missing "canjeado" becomes "", which falls through to the generic welcome
                // text.
                val canjeado = r.body?.optString("canjeado").orEmpty()
                val seUnio = r.body?.optJSONObject("se_unio_a")
                val nombreClub = seUnio?.optString("nombre")?.takeIf { it.isNotBlank() }
                val tituloSalida = seUnio?.optString("titulo")?.takeIf { it.isNotBlank() }
                txtTitulo.text = "¡Listo!"
                estado(
                    when (canjeado) {
                        "club" ->
                            "Te uniste al club ${nombreClub ?: "de tu amigo"}. Ya aparece en tu comunidad."
                        "salida" ->
                            "Vas a la rodada ${tituloSalida ?: "a la que te invitaron"}. Nos vemos en el asfalto."
                        else -> "¡Bienvenido a S3NDA! Ya sos parte de la comunidad motera."
                    }
                )
                mostrarBoton(btnIr)
            } else if (esSesionVencida(r)) {
                // Sesión vencida: vuelvo a dejar el código pendiente, cierro
                // sesión y rehago el login desde acá.
                SocialApi.guardarInvitePendiente(this, cod)
                // Auth opens only after logout finishes, so AuthActivity starts with no stale
                // token; its result comes back through onActivityResult with REQ_AUTH.
                SocialApi.logout(this) {
                    startActivityForResult(Intent(this, AuthActivity::class.java), REQ_AUTH)
                }
            } else {
                mostrarError(SocialApi.mensajeAmable(r))
                // Retry is offered. With a session the user can also continue to the community;
                // without one, close is offered.
                mostrarBoton(btnReintentar)
                if (SocialApi.hayToken(this)) mostrarBoton(btnIr) else mostrarBoton(btnCerrar)
            }
        }
    }

    private fun irAComunidad() {
        startActivity(Intent(this, ComunidadActivity::class.java))
        finish()
    }

    /**
     * Any of these three server errors is treated as needing a fresh login.
     */
    private fun esSesionVencida(r: SocialApi.Resp): Boolean =
        r.error == "falta_token" || r.error == "token_invalido" || r.error == "token_vencido"

    // ───── UI helpers ─────

    private fun estado(msg: String) { txtEstado.text = msg }

    private fun mostrarError(msg: String) {
        txtTitulo.text = "No pude sumarte"
        txtEstado.text = msg
    }

    private fun ocultarBotones() {
        btnIr.visibility = View.GONE
        btnReintentar.visibility = View.GONE
        btnCerrar.visibility = View.GONE
    }

    private fun mostrarBoton(b: MaterialButton) { b.visibility = View.VISIBLE }
}
