/*
 * Builds moderation dialogs in code: a report form with a reason list and optional text, a user
 * menu that leads to reporting or blocking, and a gate that shows the community rules and records
 * their acceptance. Every backend call goes through SocialApi with a callback, and outcomes are
 * shown as long toasts. accionesUsuario reuses reportar and confirmarBloqueo. Ids of zero or less
 * are rejected with a toast before any dialog opens.
 */
package info.milaren.moteros.social

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import info.milaren.moteros.R

/** Reportar, bloquear y aceptar las normas de la comunidad. */
object Moderacion {

    /**
     * Each pair is the code sent to the backend and the label shown. List order sets the radio
     * ids, so reordering changes which code an id maps to, and the first entry is the default.
     */
    private val MOTIVOS = listOf(
        "spam" to "Spam o engaño",
        "acoso" to "Acoso o agresión",
        "contenido_inapropiado" to "Contenido inapropiado",
        "ilegal" to "Contenido ilegal",
        "otro" to "Otro",
    )

    /** Diálogo de reporte: motivo (radio) + descripción opcional. */
    fun reportar(act: Activity, tipoObjeto: String, objetoId: Int, queLabel: String) {
        if (objetoId <= 0) {
            toast(act, "No puedo reportar esto ahora.")
            return
        }
        // The Activity is used as a Context to build every view in the form.
        val ctx: Context = act
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0)
        }
        col.addView(TextView(ctx).apply {
            text = "¿Por qué querés reportar $queLabel?"
            setTextColor(act.getColor(R.color.on_dark))
            textSize = 15f
        })
        val grupo = RadioGroup(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(ctx, 8) }
        }
        // El id de cada opción es 1000 + su posición en MOTIVOS.
        MOTIVOS.forEachIndexed { i, (_, label) ->
            grupo.addView(RadioButton(ctx).apply {
                // The positive button reads this id back by subtracting 1000.
                id = 1000 + i
                text = label
                setTextColor(act.getColor(R.color.on_dark))
                textSize = 16f
                setPadding(dp(ctx, 6), dp(ctx, 8), 0, dp(ctx, 8))
            })
        }
        // Preselects the first reason, so the form always starts with a choice.
        grupo.check(1000)
        col.addView(grupo)
        val et = EditText(ctx).apply {
            hint = "Contanos más (opcional)"
            setHintTextColor(act.getColor(R.color.on_dark_muted))
            setTextColor(act.getColor(R.color.on_dark))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 4
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(ctx, 8) }
        }
        col.addView(et)
        // On Enviar, the checked id minus 1000 is clamped to the list range: id 1002 gives
        // "contenido_inapropiado", and no selection (-1) clamps to 0, giving "spam".
        AlertDialog.Builder(ctx)
            .setTitle("Reportar")
            .setView(col)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Enviar") { _, _ ->
                val motivo = MOTIVOS[(grupo.checkedRadioButtonId - 1000).coerceIn(0, MOTIVOS.size - 1)].first
                // The description is trimmed, cut to 1000 characters and sent as null when blank.
                val desc = et.text.toString().trim().take(1000).ifBlank { null }
                SocialApi.reportar(act, tipoObjeto, objetoId, motivo, desc) { r ->
                    toast(act, if (r.ok) "Gracias, lo revisamos." else SocialApi.mensajeAmable(r))
                }
            }
            .show()
    }

    /** Menú reportar/bloquear contra un usuario. onBloqueado se llama tras
     *  bloquearlo con éxito. */
    fun accionesUsuario(
        act: Activity, usuarioId: Int, username: String,
        onBloqueado: (() -> Unit)? = null,
    ) {
        if (usuarioId <= 0) {
            toast(act, "No tengo los datos de ese usuario.")
            return
        }
        // A blank username is shown as "@este usuario" in the title, the options and the later
        // dialogs.
        val handle = username.ifBlank { "este usuario" }
        val opciones = arrayOf("Reportar a @$handle", "Bloquear a @$handle")
        AlertDialog.Builder(act)
            .setTitle("@$handle")
            .setItems(opciones) { _, which ->
                when (which) {
                    // which is the index in opciones: 0 reports, 1 asks to confirm a block.
                    0 -> reportar(act, "usuario", usuarioId, "a @$handle")
                    1 -> confirmarBloqueo(act, usuarioId, handle, onBloqueado)
                }
            }
            .show()
    }

    /** Pide confirmación y bloquea al usuario. */
    fun confirmarBloqueo(
        act: Activity, usuarioId: Int, username: String,
        onBloqueado: (() -> Unit)? = null,
    ) {
        // This check repeats the one in accionesUsuario because confirmarBloqueo is public and can
        // be called directly.
        if (usuarioId <= 0) {
            toast(act, "No tengo los datos de ese usuario.")
            return
        }
        AlertDialog.Builder(act)
            .setTitle("Bloquear a @$username")
            .setMessage(
                "Si lo bloqueás, dejan de verse: no vas a ver sus posteos, comentarios " +
                    "ni su actividad, y él tampoco la tuya. Podés desbloquearlo cuando " +
                    "quieras desde Perfil ▸ Usuarios bloqueados."
            )
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Bloquear") { _, _ ->
                SocialApi.bloquear(act, usuarioId) { r ->
                    if (r.ok) {
                        toast(act, "Listo. Bloqueaste a @$username.")
                        // The optional callback runs only after the backend confirms the block.
                        onBloqueado?.invoke()
                    } else {
                        toast(act, SocialApi.mensajeAmable(r))
                    }
                }
            }
            .show()
    }

    /** Muestra las normas de la comunidad y pide aceptarlas; al aceptar
     *  registra la versión en el backend. */
    fun gateTerminos(act: Activity, onAceptado: () -> Unit, onRechazado: () -> Unit) {
        // The dialog is built inside the callback whatever r.ok is, so a failed request still
        // shows the default text.
        SocialApi.terminos(act) { r ->
            val texto = r.body?.optString("texto")?.takeIf { it.isNotBlank() }
                ?: "Al usar la comunidad aceptas las normas de convivencia y la politica de no tolerancia a contenido objetable."
            // A missing body or field gives version 1, and that is the number sent to
            // aceptarTerminos.
            val version = r.body?.optInt("version", 1) ?: 1
            val scroll = ScrollView(act)
            scroll.addView(TextView(act).apply {
                text = texto
                setTextColor(act.getColor(R.color.on_dark))
                textSize = 14f
                setPadding(dp(act, 20), dp(act, 12), dp(act, 20), dp(act, 8))
            })
            // Not cancelable, so back or an outside tap cannot dismiss it. Acepto calls onAceptado
            // only after the backend confirms, and a failure there calls onRechazado.
            AlertDialog.Builder(act)
                .setTitle("Normas de la comunidad")
                .setView(scroll)
                .setCancelable(false)
                .setPositiveButton("Acepto") { _, _ ->
                    SocialApi.aceptarTerminos(act, version) { rr ->
                        if (rr.ok) onAceptado() else {
                            toast(act, "No se pudo registrar la aceptacion. Proba de nuevo.")
                            onRechazado()
                        }
                    }
                }
                .setNegativeButton("No acepto") { _, _ -> onRechazado() }
                .show()
        }
    }

    private fun toast(ctx: Context, msg: String) =
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

    /**
     * Converts dp to pixels by truncation: 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()
}
