package info.milaren.moteros

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.switchmaterial.SwitchMaterial

import info.milaren.moteros.social.Privacidad
import info.milaren.moteros.social.SocialApi

/**
 * Pantalla con los dos toggles de privacidad.
 *
 * Cada toggle escribe al backend y respeta lo que devuelve:
 *  - si la escritura sale bien, se muestra el estado que devolvió el backend;
 *  - si falla, se revierte el switch y se avisa con un mensaje amable.
 */
class PrivacidadActivity : AppCompatActivity() {

    private lateinit var swGrupo: SwitchMaterial
    private lateinit var swRadar: SwitchMaterial
    private lateinit var txtEstado: TextView

    /** Mientras cargamos/reconciliamos, los listeners no deben disparar escrituras. */
    internal var seteandoProgramatico = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacidad)
        SocialApi.init(this)

        swGrupo = findViewById(R.id.swCompartirGrupo)
        swRadar = findViewById(R.id.swRadarVisible)
        txtEstado = findViewById(R.id.txtPrivEstado)

        findViewById<View>(R.id.btnPrivVolver).setOnClickListener { finish() }

        swGrupo.setOnCheckedChangeListener(cambio(true))
        swRadar.setOnCheckedChangeListener(cambio(false))

        // Toggles deshabilitados hasta que carguen las preferencias del backend.
        habilitar(false)
    }

    /**
     * Reloads on every resume, which keeps the toggles disabled until fresh backend values arrive.
     */
    override fun onResume() {
        super.onResume()
        cargar()
    }

    private fun cargar() {
        estado("Cargando tus preferencias…")
        habilitar(false)
        SocialApi.privacidad(this) { r, p ->
            if (r.ok) {
                // Removes any leftover retry handler once loading succeeds.
                txtEstado.setOnClickListener(null)
                pintar(p)
                estado(null)
                habilitar(true)
            } else {
                estado("${SocialApi.mensajeAmable(r)}\nTocá acá para reintentar.")
                txtEstado.setOnClickListener {                  // Reintentar
                    // The retry handler removes itself first, so taps during the new load do
                    // nothing. It is set again only if that load also fails.
                    txtEstado.setOnClickListener(null)
                    cargar()
                }
            }
        }
    }

    internal fun pintar(p: Privacidad) {
        // Raised while assigning isChecked so the listener returns early. Without it, painting
        // backend state would trigger new writes.
        seteandoProgramatico = true
        swGrupo.isChecked = p.compartirGrupo
        swRadar.isChecked = p.radarVisible
        seteandoProgramatico = false
    }

    private fun cambio(grupo: Boolean): CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { b, nuevo ->
            if (seteandoProgramatico) return@OnCheckedChangeListener
            // Both switches stay disabled until the callback runs, so a second tap cannot start an
            // overlapping write. They are re-enabled whether the write succeeds or fails.
            habilitar(false)
            estado("Guardando…")
            val cb: (SocialApi.Resp, Privacidad) -> Unit = { r, p ->
                habilitar(true)
                if (r.ok) {
                    pintar(p)
                    estado(mensajeConfirmacion(p))
                } else {
                    // Revertir el toggle para mostrar la verdad del backend.
                    seteandoProgramatico = true
                    // Restores the pre-tap value under the same guard, so the revert does not
                    // start another write.
                    b.isChecked = !nuevo
                    seteandoProgramatico = false
                    estado(SocialApi.mensajeAmable(r))
                }
            }
            // grupo picks which argument carries the new value, and the other is passed as null.
            if (grupo) SocialApi.setPrivacidad(this, nuevo, null, cb)
            else SocialApi.setPrivacidad(this, null, nuevo, cb)
        }

    /** Leyenda que resume el estado efectivo en criollo tras cada cambio confirmado. */
    internal fun mensajeConfirmacion(p: Privacidad): String = when {
        !p.compartirGrupo && !p.radarVisible -> "Listo. Nadie te ve: estás invisible."
        p.compartirGrupo && !p.radarVisible -> "Tu rodada te ve. En el radar no aparecés (y no ves a otros)."
        !p.compartirGrupo && p.radarVisible -> "Aparecés en el radar. Tu rodada todavía no te ve."
        else -> "Listo. Te ve tu rodada y el radar de cercanos."
    }

    internal fun habilitar(on: Boolean) {
        swGrupo.isEnabled = on
        swRadar.isEnabled = on
    }

    internal fun estado(msg: String?) {
        if (msg == null) txtEstado.visibility = View.GONE
        else {
            txtEstado.visibility = View.VISIBLE
            txtEstado.text = msg
        }
    }
}
