package info.milaren.moteros.social

import org.json.JSONArray

/** Lista de [RiderVivo] desde un JSONArray; salta los elementos que no son objetos. */
internal fun parsearRiders(arr: JSONArray?): List<RiderVivo> {
    // A null array gives an empty list.
    if (arr == null) return emptyList()
    // Elements that are not objects are dropped, and order is kept.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> RiderVivo.from(o) } }
}
