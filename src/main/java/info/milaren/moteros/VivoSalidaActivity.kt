package info.milaren.moteros

import android.os.Bundle
import android.view.View
import android.widget.TextView

import info.milaren.moteros.social.SocialApi

/**
 * Modo vivo de una salida: muestra a los de la rodada que estan compartiendo su ubicacion. Hereda de
 * VivoBaseActivity y solo pone el recurso de layout, el encabezado y el polleo de posicionesSalida.
 */
class VivoSalidaActivity : VivoBaseActivity() {

    /**
     * -1 means the extra was missing. onPrivacidadCargada refuses to start with it.
     */
    private var salidaId: Int = -1

    override fun layoutRes() = R.layout.activity_vivo_salida

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        salidaId = intent.getIntExtra("salida_id", -1)
        // A blank title is treated as absent, so the header falls back to "En vivo".
        val salidaTitulo = intent.getStringExtra("salida_titulo")?.ifBlank { null }
        findViewById<TextView>(R.id.txtVivoTitulo).text = salidaTitulo?.let { "En vivo · $it" } ?: "En vivo"
        findViewById<View>(R.id.btnVivoVolver).setOnClickListener { finish() }
    }

    override fun onPrivacidadCargada() {
        // Runs after every privacy load, so every onResume.
        if (salidaId < 0) { estado("No encuentro la salida."); return }
        if (compartirGrupo) arrancarVivo() else mostrarBannerPrivacidad("Para ver a tu rodada en vivo —y que ellos te vean a vos— prendé “Compartir mi ubicación con mi rodada”.")
    }

    override fun tick() {
        SocialApi.posicionesSalida(this, salidaId) { r, pos ->
            if (r.ok) {
                // A good response also clears a leftover retry banner.
                ocultarBanner()
                estado(if (!pos.tengoPosicion) "Todavía no reporté tu posición. Dale unos segundos." else null)
                contar(pos.riders.size, "compañero en vivo", "compañeros en vivo")
                // No centro is passed, so centering relies only on the user's own first fix.
                mostrarRiders(pos.riders, centro = null, vacioMsg = "Nadie de la rodada está compartiendo su ubicación ahora.")
            } else if (r.error == "no_sos_participante") {
                // no esta sumado a la salida: se corta el vivo
                detenerVivo(); estado("No estás sumado a esta salida. Sumate desde el detalle para verla en vivo.")
            } else estado(SocialApi.mensajeAmable(r))
        }
    }
}
