package info.milaren.moteros.social

import android.content.Context
import info.milaren.moteros.social.SocialApi.Resp

/** Callback de [SocialApi.register]: si hubo éxito y vino token, lo guarda antes de avisar. */
internal class RegisterCallback(
    private val cb: (Resp) -> Unit,
    private val ctx: Context,
) : (Resp) -> Unit {
    override fun invoke(r: Resp) {
        // The token is saved only when r.ok is set and it is non-blank, and before cb, so cb finds
        // it stored.
        if (r.ok) r.body?.optString("token")?.takeIf { it.isNotBlank() }?.let { SocialApi.guardarToken(ctx, it) }
        cb(r)
    }
}
