package info.milaren.moteros

class CargarMiIdVacio : () -> Unit {
    /**
     * An empty action for places that need a () -> Unit value.
     */
    override fun invoke() {
        // No hace nada.
    }
}
