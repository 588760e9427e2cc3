/*
 * Applies the server's reply to a like toggle on one post, keeping the server's values on success
 * and undoing the optimistic change on failure.
 */
package info.milaren.moteros

import info.milaren.moteros.social.Post
import info.milaren.moteros.social.SocialApi

// Actualizamos el estado real con lo que devolvió el servidor.
class AlternarLikeCallback(private val post: Post, private val nuevo: Boolean, private val activity: ComunidadActivity) : (SocialApi.Resp) -> Unit {
    override fun invoke(r: SocialApi.Resp) {
        if (r.ok) {
            r.body?.let {
                // Missing keys keep the current local value.
                post.meGusta = it.optBoolean("me_gusta", post.meGusta)
                post.likes = it.optInt("likes", post.likes)
                activity.postsAdapter.notifyDataSetChanged()
            }
        } else {
            // Revertimos el cambio optimista.
            post.meGusta = !nuevo
            // Undoing a like that raised likes to 5 gives 4; the count never drops below zero.
            post.likes = (post.likes + if (nuevo) -1 else 1).coerceAtLeast(0)
            activity.postsAdapter.notifyDataSetChanged(); activity.estado(SocialApi.mensajeAmable(r))
        }
    }
}
