/*
 * Stores a non-blank "token" from a successful response through SocialApi.guardarToken before
 * calling the callback, so the token is already saved when it runs.
 */
package info.milaren.moteros.social

import android.content.Context

internal class LoginCallback(
    private val cb: (SocialApi.Resp) -> Unit,
    private val ctx: Context
) : ((SocialApi.Resp) -> Unit) {
    override fun invoke(r: SocialApi.Resp) {
        if (r.ok) r.body?.optString("token")?.takeIf { it.isNotBlank() }
            ?.let { SocialApi.guardarToken(ctx, it) }
        cb(r)
    }
}
