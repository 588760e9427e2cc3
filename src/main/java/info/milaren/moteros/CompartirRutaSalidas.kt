/*
 * Handles the rides list returned by the server. On failure it reports the error. Otherwise it
 * keeps only the user's own rides and shows a picker. Choosing one sends the activity's current
 * planned stops, surface and preference to that ride, and CompartirRutaRespuesta reports the
 * outcome.
 */
package info.milaren.moteros

import androidx.appcompat.app.AlertDialog
import info.milaren.moteros.social.Salida
import info.milaren.moteros.social.SocialApi

class CompartirRutaSalidas(
    private val activity: MainActivity,
    private val miId: Int,
) : Function2<SocialApi.Resp, List<Salida>, Unit> {
    override fun invoke(r: SocialApi.Resp, salidas: List<Salida>) {
        if (!r.ok) {
            activity.txtStatus.text = "No pude leer tus rodadas (${r.error ?: "error"})."
            return
        }
        // Solo se ofrecen las rodadas creadas por el usuario.
        val mias = salidas.filter { it.creador.usuarioId == miId }
        if (mias.isEmpty()) {
            activity.txtStatus.text =
                "No tenés rodadas propias. Creá una en la Comunidad y volvé a compartir."
            return
        }
        // Each label is the title plus the first ten characters of fechaHora, for example "Sierras
        // · " followed by those characters. Labels follow the order of mias, so the clicked index
        // i picks the matching ride.
        val nombres = mias.map { "${it.titulo} · ${it.fechaHora.take(10)}" }
                .toTypedArray<CharSequence?>()
        AlertDialog.Builder(activity)
            .setTitle("Compartir ruta a…")
            .setItems(nombres) { _, i ->
                val s = mias[i]
                activity.txtStatus.text = "Compartiendo a \"${s.titulo}\"…"
                SocialApi.compartirRutaASalida(
                    activity, s.id, activity.paradasPlaneadasJson(),
                    activity.superficieActual(), activity.preferirActual(),
                    CompartirRutaRespuesta(activity, s),
                )
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
