/*
 * Persists sharing options per destination, and one active share session, in a single private
 * SharedPreferences file. Option keys carry the destination as a suffix, so link and group
 * settings stay separate. Session keys have no suffix, so only one session is held at a time.
 * ultima rebuilds a config from stored values or defaults, and guardar writes one back.
 * guardarSesion, sesionViva and limpiarSesion write, read and clear the session.
 */
package info.milaren.moteros.social

import android.content.Context
import android.content.SharedPreferences

object CompartirPrefs {
    private const val P = "senda_compartir"
    private const val K_SHARE_ID = "share_id"
    private const val K_OWNER = "owner_token"
    private const val K_VIEW = "view_token"
    private const val K_URL = "share_url"
    /**
     * For example, kDur("grupo") yields the key dur_grupo.
     */
    private fun kDur(d: String) = "dur_$d"
    private fun kPrec(d: String) = "prec_$d"
    private fun kMuestra(d: String) = "muestra_$d"
    private fun kOfus(d: String) = "ofus_$d"
    private fun kAviso(d: String) = "aviso_$d"
    private fun kInact(d: String) = "inact_$d"

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)

    fun ultima(ctx: Context, destino: String): CompartirConfig {
        val s = sp(ctx)
        // With nothing saved, GRUPO falls back to PUNTO_DESTINO_ETA and any other destination
        // falls back to PUNTO.
        val defMuestra = if (destino == CompartirDestino.GRUPO)
            CompartirMuestra.PUNTO_DESTINO_ETA else CompartirMuestra.PUNTO
        // salidaId is never stored, so configs read here always have it null.
        return CompartirConfig(
            destino = destino,
            duracion = s.getString(kDur(destino), CompartirDuracion.SALIDA) ?: CompartirDuracion.SALIDA,
            precision = s.getString(kPrec(destino), CompartirPrecision.EXACTA) ?: CompartirPrecision.EXACTA,
            muestra = s.getString(kMuestra(destino), defMuestra) ?: defMuestra,
            ofuscarCasa = s.getBoolean(kOfus(destino), true),
            avisoLlegada = s.getBoolean(kAviso(destino), true),
            autoStopInactividad = s.getBoolean(kInact(destino), true),
        )
    }

    fun guardar(ctx: Context, c: CompartirConfig) {
        // apply() updates memory at once and writes to disk in the background.
        sp(ctx).edit()
            .putString(kDur(c.destino), c.duracion)
            .putString(kPrec(c.destino), c.precision)
            .putString(kMuestra(c.destino), c.muestra)
            .putBoolean(kOfus(c.destino), c.ofuscarCasa)
            .putBoolean(kAviso(c.destino), c.avisoLlegada)
            .putBoolean(kInact(c.destino), c.autoStopInactividad)
            .apply()
    }

    fun guardarSesion(ctx: Context, s: CompartirSesion) {
        sp(ctx).edit()
            .putString(K_SHARE_ID, s.shareId)
            .putString(K_OWNER, s.ownerToken)
            .putString(K_VIEW, s.viewToken)
            .putString(K_URL, s.urlWeb)
            .apply()
    }

    fun sesionViva(ctx: Context): CompartirSesion? {
        val s = sp(ctx)
        // A missing share id or owner token returns null straight from the elvis. A missing view
        // token or URL becomes an empty string.
        val sesion = CompartirSesion(
            shareId = s.getString(K_SHARE_ID, null) ?: return null,
            ownerToken = s.getString(K_OWNER, null) ?: return null,
            viewToken = s.getString(K_VIEW, "") ?: "",
            urlWeb = s.getString(K_URL, "") ?: "",
        )
        // A stored session that fails valido is reported as absent but left in storage.
        return if (sesion.valido) sesion else null
    }

    fun limpiarSesion(ctx: Context) {
        // Removes only the session keys, so the per-destination options stay.
        sp(ctx).edit()
            .remove(K_SHARE_ID).remove(K_OWNER).remove(K_VIEW).remove(K_URL).apply()
    }
}
