/*
 * Asks the backend for an invite link of a given kind and, once it arrives, wraps it in a
 * ready-made message and opens the system share chooser. Each public entry point passes its kind,
 * an optional target id and a message builder to compartir, which calls SocialApi.crearInvite and
 * hands a usable link to lanzar. onEstado carries the progress: a text while waiting, null once a
 * link is ready, or an error text if the request or the chooser fails.
 */
package info.milaren.moteros.social

import android.content.Context
import android.content.Intent

/**
 * Arma el mensaje de invitación con el link que devuelve el backend y abre
 * el menú nativo para compartir.
 */
object InvitarShare {

    /** Invitar a un club. */
    fun compartirClub(ctx: Context, clubId: Int, nombreClub: String, onEstado: (String?) -> Unit) {
        // A name that is blank after trimming falls back to "mi club", so "  " gives "Te invito a
        // rodar con mi club…".
        compartir(ctx, "club", clubId, onEstado) { url ->
            val nombre = nombreClub.trim().ifBlank { "mi club" }
            "Te invito a rodar con $nombre en S3NDA 🏍️\n$url"
        }
    }

    /** Invitar a una rodada. */
    fun compartirSalida(ctx: Context, salidaId: Int, tituloSalida: String, onEstado: (String?) -> Unit) {
        compartir(ctx, "salida", salidaId, onEstado) { url ->
            val titulo = tituloSalida.trim().ifBlank { "nuestra salida" }
            "Te invito a la rodada “$titulo” en S3NDA 🏍️\n$url"
        }
    }

    /** Invitación general a la app. */
    fun compartirReferido(ctx: Context, onEstado: (String?) -> Unit) {
        // Referral invites have no target object, so the id is null.
        compartir(ctx, "referido", null, onEstado) { url ->
            "Sumate a S3NDA, la comunidad de moteros 🏍️\nRutas, salidas y clubes en un solo lugar:\n$url"
        }
    }

    private fun compartir(
        ctx: Context, tipo: String, objetoId: Int?,
        onEstado: (String?) -> Unit, texto: (String) -> String,
    ) {
        // A non-null status shows a message and null clears it; it is set here before the async
        // call and cleared only when a usable link comes back.
        onEstado("Generando tu invitación…")
        // A failed response or a null or blank link produces SocialApi's friendly error text
        // instead of a share sheet.
        SocialApi.crearInvite(ctx, tipo, objetoId) { r, url ->
            if (r.ok && !url.isNullOrBlank()) {
                onEstado(null)
                lanzar(ctx, texto(url), onEstado)
            } else {
                onEstado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun lanzar(ctx: Context, mensaje: String, onEstado: (String?) -> Unit) {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Te invito a S3NDA")
                putExtra(Intent.EXTRA_TEXT, mensaje)
            }
            // Any exception while building or starting the chooser goes to onEstado rather than
            // propagating.
            ctx.startActivity(Intent.createChooser(send, "Compartir invitación"))
        } catch (e: Exception) {
            onEstado("No pude abrir el menú para compartir.")
        }
    }
}
