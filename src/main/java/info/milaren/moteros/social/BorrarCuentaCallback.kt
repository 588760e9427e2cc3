/*
 * Forwards the response to the caller, dropping the stored token only when the request succeeded.
 */
package info.milaren.moteros.social

import android.content.Context
import info.milaren.moteros.social.SocialApi.Resp

internal class BorrarCuentaCallback(
    private val ctx: Context,
    private val cb: (Resp) -> Unit,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        if (r.ok) SocialApi.olvidarToken(ctx)   // cuenta borrada: limpiamos el token local.
        // The caller is called after the token is dropped, and also on failure.
        cb(r)
    }
}
