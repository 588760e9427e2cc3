/*
 * Shows the user's blocked accounts, fetched through SocialApi, and lets each one be unblocked
 * after a confirmation dialog. onCreate wires the views and sets the adapter before calling
 * cargar, because the load callback refreshes that adapter. The activity and its inner adapter
 * share the items list: the adapter reads it directly, and every change to it is followed by
 * notifyDataSetChanged. Each row's button opens confirmarDesbloqueo, which removes the entry once
 * the unblock succeeds. estado shows or hides one status line for loading, empty and error
 * messages.
 */
package info.milaren.moteros

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import info.milaren.moteros.social.Bloqueo
import info.milaren.moteros.social.SocialApi

class UsuariosBloqueadosActivity : AppCompatActivity() {

    private lateinit var lista: ListView
    private lateinit var txtEstado: TextView

    /**
     * Read directly by BloqueadosAdapter; it is a val, so it is refilled or trimmed in place and
     * never reassigned.
     */
    val items = ArrayList<Bloqueo>()
    lateinit var adapter: BloqueadosAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usuarios_bloqueados)
        // Initialised before cargar makes the first SocialApi request.
        SocialApi.init(this)

        lista = findViewById(R.id.listBloqueados)
        txtEstado = findViewById(R.id.txtBloqEstado)
        findViewById<View>(R.id.btnBloqVolver).setOnClickListener { finish() }

        // Must be assigned before cargar, since the load callback calls notifyDataSetChanged on
        // this lateinit field.
        adapter = BloqueadosAdapter()
        lista.adapter = adapter

        cargar()
    }

    private fun cargar() {
        estado("Cargando…")
        SocialApi.bloqueos(this) { r, lst ->
            if (r.ok) {
                items.clear()
                items.addAll(lst)
                adapter.notifyDataSetChanged()
                // A null message hides the status line, so it stays visible only when the loaded
                // list is empty.
                estado(if (items.isEmpty()) "No tenés usuarios bloqueados." else null)
            } else {
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun confirmarDesbloqueo(b: Bloqueo) {
        // Entries with an id of zero or less get no dialog at all.
        if (b.usuarioId <= 0) return
        AlertDialog.Builder(this)
            .setTitle("Desbloquear a @${b.titulo()}")
            .setMessage("Van a volver a verse: vos vas a ver su actividad y él la tuya. ¿Desbloquearlo?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Desbloquear") { _, _ ->
                SocialApi.desbloquear(this, b.usuarioId) { r ->
                    if (r.ok) {
                        // Matches by usuarioId; if nothing matches, i is -1, nothing is removed,
                        // and the list is still refreshed.
                        val i = items.indexOfFirst { it.usuarioId == b.usuarioId }
                        if (i >= 0) items.removeAt(i)
                        adapter.notifyDataSetChanged()
                        estado(if (items.isEmpty()) "No tenés usuarios bloqueados." else null)
                    } else estado(SocialApi.mensajeAmable(r))
                }
            }
            .show()
    }

    /**
     * Null hides the status view; any other text makes it visible and shows that text.
     */
    fun estado(msg: String?) {
        if (msg == null) { txtEstado.visibility = View.GONE }
        else { txtEstado.visibility = View.VISIBLE; txtEstado.text = msg }
    }

    inner class BloqueadosAdapter : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Bloqueo = items[position]
        /**
         * The row id is the blocked user's id, not the position.
         */
        override fun getItemId(position: Int): Long = items[position].usuarioId.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val b = items[position]
            // Reuses a recycled row only if it is a LinearLayout, and expects construirFila's
            // layout: child 0 is the text column and child 1 is the button.
            val fila = convertView as? LinearLayout ?: construirFila()

            // Texto (nombre arriba, @usuario abajo)
            val textos = fila.getChildAt(0) as LinearLayout
            (textos.getChildAt(0) as TextView).text = "@${b.titulo()}"
            val at = textos.getChildAt(1) as TextView
            // Shows the second line only when titulo() differs from username. For example, titulo
            // "Ana" with username "ana_m" shows "@Ana" over "@ana_m"; if both are equal, the
            // second line is hidden.
            if (b.titulo() != b.username) { at.visibility = View.VISIBLE; at.text = "@${b.username}" }
            else at.visibility = View.GONE

            val btn = fila.getChildAt(1) as MaterialButton
            // Rebound on every call, because a recycled row would otherwise still unblock the user
            // it showed before.
            btn.setOnClickListener { confirmarDesbloqueo(b) }
            return fila
        }

        private fun construirFila(): LinearLayout {
            val fila = LinearLayout(this@UsuariosBloqueadosActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_search)
                setPadding(dp(14), dp(14), dp(14), dp(14))
                layoutParams = android.view.ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
            }
            val textos = LinearLayout(this@UsuariosBloqueadosActivity).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 gives the text column all leftover space, which pushes
                // the button to the end.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            textos.addView(TextView(this@UsuariosBloqueadosActivity).apply {
                setTextColor(getColor(R.color.on_dark)); textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
            })
            textos.addView(TextView(this@UsuariosBloqueadosActivity).apply {
                setTextColor(getColor(R.color.on_dark_muted)); textSize = 13f
                // Hidden by default; getView shows it when needed.
                visibility = View.GONE
            })
            fila.addView(textos)
            val btn = MaterialButton(
                this@UsuariosBloqueadosActivity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = "Desbloquear"
                isAllCaps = false
                setTextColor(getColor(R.color.on_dark))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(10) }
            }
            fila.addView(btn)
            return fila
        }
    }

    /**
     * Converts dp to pixels and truncates; for example, at density 2.0, dp(14) gives 28.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
