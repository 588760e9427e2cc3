/*
 * Shows nearby riders on a live map, but only while the user's radar visibility is on. When the
 * privacy settings load, onPrivacidadCargada either calls arrancarVivo or shows a banner. Each
 * tick asks SocialApi.radar for riders within radioM metres, then updates the count, the map and
 * the status. The toggle group changes radioM and refreshes at once, and a radar_apagado reply
 * clears radarVisible and shows the banner instead.
 */
package info.milaren.moteros

import android.os.Bundle
import android.view.View
import com.google.android.material.button.MaterialButtonToggleGroup
import info.milaren.moteros.social.SocialApi
import org.osmdroid.util.GeoPoint

/**
 * Radar de moteros cercanos, en vivo (ver [VivoBaseActivity]). Solo funciona con
 * “aparecer en el radar” prendido: si está apagado se muestra un aviso, también cuando
 * el backend responde radar_apagado.
 */
class RadarActivity : VivoBaseActivity() {

    /**
     * The default of 5000 matches btnRadio5, which onCreate checks at startup.
     */
    private var radioM = 5000   // 1 km / 5 km / 20 km

    override fun layoutRes() = R.layout.activity_radar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.btnRadarVolver).setOnClickListener { finish() }
        val grupo = findViewById<MaterialButtonToggleGroup>(R.id.toggleRadio)
        // The initial check runs before the listener is added, so it does not trigger a tick.
        grupo.check(R.id.btnRadio5)
        grupo.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Any unrecognised button id falls back to 5000.
            radioM = when (checkedId) {
                R.id.btnRadio1 -> 1000
                R.id.btnRadio20 -> 20000
                else -> 5000
            }
            // A change made before the privacy settings load, or after radar_apagado, sends no
            // request.
            if (radarVisible) tick()
        }
    }

    override fun onPrivacidadCargada() {
        if (radarVisible) arrancarVivo()
        else mostrarBannerPrivacidad(
            "Prendé “Aparecer en el radar de cercanos” para usarlo. Si no te dejás " +
                "ver, tampoco ves a otros (reciprocidad)."
        )
    }

    override fun tick() {
        SocialApi.radar(this, null, null, radioM) { r, rad ->
            when {
                r.ok -> {
                    ocultarBanner(); estado(null)
                    contar(rad.cercanos.size, "motero cerca", "moteros cerca")
                    // The centre is passed only when both coordinates are present; otherwise it is
                    // null.
                    val centro = if (rad.centroLat != null && rad.centroLon != null)
                        GeoPoint(rad.centroLat!!, rad.centroLon!!) else null
                    mostrarRiders(
                        rad.cercanos, centro,
                        "No hay moteros cerca ahora mismo (radio ${radioTexto()})."
                    )
                }
                r.error == "radar_apagado" -> {
                    // Clearing the flag stops later radius changes from calling tick.
                    radarVisible = false
                    mostrarBannerPrivacidad(
                        "El radar está apagado. Prendé “Aparecer en el radar de " +
                            "cercanos” para verlo."
                    )
                }
                else -> estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    /**
     * Uses integer division, so 20000 gives "20 km".
     */
    private fun radioTexto() =
        if (radioM >= 1000) "${radioM / 1000} km" else "$radioM m"
}
