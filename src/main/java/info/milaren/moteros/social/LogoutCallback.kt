/*
 * Clears the stored token whatever the response says, and only then forwards the response to the
 * callback.
 */
package info.milaren.moteros.social

import android.content.Context

internal class LogoutCallback(
    private val ctx: Context,
    private val cb: (SocialApi.Resp) -> Unit
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        SocialApi.olvidarToken(ctx)
        cb(r)
    }
}
