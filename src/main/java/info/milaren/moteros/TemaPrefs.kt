package info.milaren.moteros

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/** Preferencia de tema por dispositivo: seguir al sistema, o forzar claro/oscuro. */
object TemaPrefs {
    const val SISTEMA = "sistema"
    const val CLARO = "claro"
    const val OSCURO = "oscuro"
    private const val PREFS = "senda_tema"
    private const val KEY = "tema"

    /**
     * A missing or null value falls back to SISTEMA.
     */
    fun leer(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SISTEMA) ?: SISTEMA

    fun guardar(ctx: Context, valor: String) {
        // apply() persists in the background. fijar applies the mode without waiting for it.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, valor).apply()
    }

    /**
     * Any unrecognised stored value follows the system.
     */
    private fun modo(valor: String) = when (valor) {
        CLARO -> AppCompatDelegate.MODE_NIGHT_NO
        OSCURO -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    /** Aplica el tema guardado al arrancar la app (se llama desde S3ndaApp). */
    fun aplicar(ctx: Context) = AppCompatDelegate.setDefaultNightMode(modo(leer(ctx)))

    /** Guarda y aplica al instante; la actividad se recrea sola al cambiar de modo. */
    fun fijar(ctx: Context, valor: String) {
        guardar(ctx, valor)
        AppCompatDelegate.setDefaultNightMode(modo(valor))
    }
}
