/*
 * When a route arrives, starts navigation with its points, maneuvers, minutes and kilometres. It
 * passes a label of formatted time and distance joined by a dot, then shows the suggested order
 * given at construction.
 */
package info.milaren.moteros

import info.milaren.moteros.nav.Fmt
import info.milaren.moteros.nav.SendaClient

class EjecutarVueltaRuta(
    private val activity: MainActivity,
    private val orden: String,
) : Function1<SendaClient.Route, Unit> {
    override fun invoke(r: SendaClient.Route) {
        activity.beginSenda(r.points, r.maneuvers, r.minutos, r.km, "${Fmt.tiempo(r.minutos)} · ${Fmt.km(r.km)}")
        activity.txtStatus.text = "Orden sugerido: $orden"
    }
}
