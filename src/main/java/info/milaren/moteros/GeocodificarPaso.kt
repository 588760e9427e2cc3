/*
 * One step of a sequential geocoding loop. The callback for line i stores the first place's
 * coordinates, or records the line as failed, then starts the step for i + 1.
 */
package info.milaren.moteros

import info.milaren.moteros.nav.Place

class GeocodificarPaso(
    private val coords: ArrayList<Pair<Double, Double>>,
    private val fallidas: ArrayList<String>,
    private val lineas: List<String>,
    private val i: Int,
    private val activity: MainActivity,
) : Function1<List<Place>, Unit> {
    override fun invoke(pl: List<Place>) {
        // Only the first match is used, and an empty result marks the line as failed.
        val encontrada = pl.firstOrNull()
        if (encontrada != null) coords.add(encontrada.lat to encontrada.lon)
        else fallidas.add(lineas[i])
        MainActivity.geocodificarListaPaso(lineas = lineas, coords = coords, activity = activity, fallidas = fallidas, i = i + 1)
    }
}
