/*
 * Builds a key string from a place's latitude and longitude, each formatted to four decimals.
 */
package info.milaren.moteros

import info.milaren.moteros.nav.Place

object DestinoClave : Function1<Place, String> {
    override fun invoke(pl: Place) = "%.4f,%.4f".format(pl.lat, pl.lon)
}
