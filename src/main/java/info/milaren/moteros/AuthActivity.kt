/*
 * Runs a sign-in and registration screen. A toggle sets modoRegistro and pintarModo relabels the
 * screen to match. The action button checks the email and password, then calls SocialApi.login or
 * SocialApi.register. enCurso blocks a second submission while a request is pending. On success
 * the activity returns RESULT_OK and closes; otherwise it shows the text from
 * SocialApi.mensajeAmable.
 */
package info.milaren.moteros

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import info.milaren.moteros.social.SocialApi

class AuthActivity : AppCompatActivity() {
    private var modoRegistro = false
    private var enCurso = false
    private lateinit var toggle: MaterialButtonToggleGroup
    private lateinit var btnEntrar: MaterialButton
    private lateinit var btnCrear: MaterialButton
    private lateinit var txtEmail: EditText
    private lateinit var txtPass: EditText
    private lateinit var btnAccion: MaterialButton
    private lateinit var txtError: TextView
    private lateinit var txtAyuda: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        SocialApi.init(this)

        toggle = findViewById(R.id.toggleAuth)
        btnEntrar = findViewById(R.id.btnModoEntrar)
        btnCrear = findViewById(R.id.btnModoCrear)
        txtEmail = findViewById(R.id.txtEmail)
        txtPass = findViewById(R.id.txtPass)
        btnAccion = findViewById(R.id.btnAccion)
        txtError = findViewById(R.id.txtAuthError)
        txtAyuda = findViewById(R.id.txtAuthAyuda)

        // Checking Entrar before the listener is added keeps modoRegistro false without running
        // the callback, so pintarModo is called by hand below.
        toggle.check(R.id.btnModoEntrar)
        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            modoRegistro = checkedId == R.id.btnModoCrear
            pintarModo()
        }
        pintarModo()

        btnAccion.setOnClickListener { enviar() }
        findViewById<android.view.View>(R.id.btnAuthVolver).setOnClickListener { finish() }
    }

    private fun pintarModo() {
        btnAccion.text = if (modoRegistro) "Crear cuenta" else "Entrar"
        txtAyuda.text = if (modoRegistro)
            "Creá tu cuenta para armar salidas y sumarte a las de otros. La contraseña va de 8 caracteres para arriba."
        else
            "Entrá con tu email y contraseña."
        // Switching modes hides any earlier error message.
        txtError.visibility = android.view.View.GONE
    }

    private fun enviar() {
        // Ignores taps while a request is pending, so a double tap sends only one request.
        if (enCurso) return
        val email = txtEmail.text.toString().trim()
        val pass = txtPass.text.toString()
        // Only checks that an "@" is present, so "a@" passes.
        if (email.isEmpty() || !email.contains("@")) {
            mostrarError("Escribí un email válido.")
            return
        }
        if (pass.isEmpty()) {
            mostrarError("Escribí tu contraseña.")
            return
        }
        // The length rule applies only when registering, so a 5-character password still goes to
        // login.
        if (modoRegistro && pass.length < 8) {
            mostrarError("La contraseña tiene que tener al menos 8 caracteres.")
            return
        }
        setCargando(true)
        // Re-enables the button first. It then either closes with RESULT_OK or shows the error and
        // leaves the form open for another try.
        val cb: (SocialApi.Resp) -> Unit = { r ->
            setCargando(false)
            if (r.ok) {
                setResult(RESULT_OK)
                finish()
            } else {
                mostrarError(SocialApi.mensajeAmable(r))
            }
        }
        if (modoRegistro) SocialApi.register(this, email, pass, cb)
        else SocialApi.login(this, email, pass, cb)
    }

    private fun setCargando(on: Boolean) {
        enCurso = on
        btnAccion.isEnabled = !on
        // When loading ends, the button label goes back to the same text pintarModo sets for the
        // current mode.
        btnAccion.text = if (on) "Conectando…" else if (modoRegistro) "Crear cuenta" else "Entrar"
    }

    private fun mostrarError(msg: String) {
        txtError.text = msg
        txtError.visibility = android.view.View.VISIBLE
    }
}
