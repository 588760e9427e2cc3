package info.milaren.moteros

import android.app.Application

/** Aplicación: fija el tema día/noche guardado antes de que se pinte ninguna vista. */
class S3ndaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity exists, so the first screen uses the saved mode.
        TemaPrefs.aplicar(this)
    }
}
