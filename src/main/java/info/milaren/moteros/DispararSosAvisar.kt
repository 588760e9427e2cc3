/*
 * Callback that takes optional context text and asks the activity to notify contacts with the
 * latitude and longitude of the fix given at construction.
 */
package info.milaren.moteros

import android.location.Location

class DispararSosAvisar(
    private val activity: MainActivity,
    private val fix: Location,
) : Function1<String?, Unit> {
    override fun invoke(ctx: String?) {
        activity.avisarContactos(fix.latitude, fix.longitude, ctx)
    }
}
