/*
 * Handles a post deletion reply: removes the post from the activity's list by id and refreshes, or
 * shows an error.
 */
package info.milaren.moteros

import info.milaren.moteros.social.Post
import info.milaren.moteros.social.SocialApi

class BorrarPostCallback(private val activity: ComunidadActivity, private val post: Post) : (SocialApi.Resp) -> Unit {
    override fun invoke(r: SocialApi.Resp) {
        if (r.ok) {
            // Lo sacamos de la lista local y refrescamos el muro.
            val i = activity.posts.indexOfFirst { it.id == post.id }
            if (i >= 0) { activity.posts.removeAt(i); activity.postsAdapter.notifyDataSetChanged() }
            // Checked even when the id wasn't found, so an empty list still shows the empty-wall
            // message.
            if (activity.posts.isEmpty()) activity.estado("Todavía no hay posteos. Tocá “Postear” y abrí el muro.")
        } else {
            activity.estado(SocialApi.mensajeAmable(r))
        }
    }
}
