/*
 * A no-argument callback that asks the activity to refresh.
 */
package info.milaren.moteros

class MostrarAccionesPostRefrescar(private val activity: ComunidadActivity) : () -> Unit {
    override fun invoke() {
        activity.refrescar()
    }
}
