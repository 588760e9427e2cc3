/*
 * Turns a zero-based index into its one-based label, so 0 becomes "1".
 */
package info.milaren.moteros

object NumeroOrden : Function1<Int, CharSequence> {
    override fun invoke(k: Int) = (k + 1).toString()
}
