package info.milaren.moteros

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Robolectric, con el servidor sustituto fuera del sandbox: una sola instancia y su estado, para todas las pruebas. */
class Corredor(clase: Class<*>) : RobolectricTestRunner(clase) {
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubserver").build()
}
