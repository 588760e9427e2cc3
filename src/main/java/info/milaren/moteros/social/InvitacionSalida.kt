/*
 * Holds the outing details nested in an invitation; only fotoUrl may be null.
 */
package info.milaren.moteros.social

data class InvitacionSalida(
    val id: Int, val titulo: String, val fechaHora: String, val fotoUrl: String?, val visibilidad: String
)
