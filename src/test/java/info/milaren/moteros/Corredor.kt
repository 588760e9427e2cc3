package info.milaren.moteros

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.lang.reflect.Method

/** Robolectric, con el servidor sustituto fuera del sandbox: una sola instancia y su estado, para todas las pruebas. */
class Corredor(clase: Class<*>) : RobolectricTestRunner(clase) {
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubserver").build()

    /** Cada prueba termina con lo que la app dejó andando ([Entorno.asentar]), dentro de su sandbox. */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        try {
            val entorno = Class.forName(Entorno::class.java.name, true, bootstrappedMethod.declaringClass.classLoader)
            entorno.getMethod("asentar").invoke(entorno.getField("INSTANCE").get(null))
        } finally { super.afterTest(method, bootstrappedMethod) }
    }
}
