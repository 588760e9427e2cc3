package info.milaren.moteros.nav

/** Un lugar/POI con nombre, coordenadas y de dónde salió (por ejemplo, una búsqueda de OsmAnd). */
data class Place(val name: String, val lat: Double, val lon: Double, val source: String)
