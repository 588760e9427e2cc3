/*
 * Manages the business layer on a MapLibre map for signed-in users, along with every dialog built
 * on top of it. On each camera idle it fetches nearby businesses through SocialApi and turns them
 * into GeoJSON features. It draws them as pins using bitmaps rendered on the device, one per
 * category plus a "destacado" variant. A tap on a pin opens the business card, and from there the
 * reviews, rating and report dialogs. Adding a business, listing your own businesses and managing
 * promos all end in refrescarYa(), which forces the next fetch. The mutable fields are
 * ultimoCentro, pidiendo, ultimas and ultimoCollection; they carry state between camera events,
 * server callbacks and style reloads.
 */
package info.milaren.moteros.empresas

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import info.milaren.moteros.social.AgregadoResenas
import info.milaren.moteros.social.Empresa
import info.milaren.moteros.social.EmpresaResumen
import info.milaren.moteros.social.Promo
import info.milaren.moteros.social.Resena
import info.milaren.moteros.social.SocialApi

import java.util.Locale

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Motor de pines de empresas + ficha + sumar negocio + mis negocios + reportes.
 *
 * Fuente/capa propias ("empresas") con pin con emoji (imagen por categoría,
 * generada en el dispositivo). Se recargan al mover el mapa (con histéresis).
 */
class EmpresasManager(
    private val ctx: Context,
    private val mapaActual: () -> MapLibreMap?,
    private val estiloActual: () -> Style?,
    private val ubicacionActual: () -> Location?,
    private val onEstado: (String) -> Unit,
) {

    /**
     * Center of the last requested fetch. Null means the next onCameraIdle fetches regardless of
     * distance.
     */
    private var ultimoCentro: LatLng? = null
    /**
     * True while a nearby-businesses request is in flight, so only one runs at a time.
     */
    private var pidiendo = false
    /**
     * Last list received from the server, stored by pintar.
     */
    private var ultimas: List<EmpresaResumen> = emptyList()

    companion object {
        const val SRC_EMPRESAS = "empresas"
        const val LYR_EMPRESAS = "empresas-lyr"
        private const val FUENTE_TEXTO = "NotoSans-Regular"
        // Minimum camera move in meters before a new fetch. Smaller pans reuse the pins already
        // drawn.
        private const val MOV_MIN_M = 400.0
        // The fetch radius is clamped to this range: 1 km at close zoom, 50 km at wide zoom.
        private const val RADIO_MIN_M = 1000
        private const val RADIO_MAX_M = 50000

        /** Categorías de empresa definidas en SocialApi. */
        val CATEGORIAS = SocialApi.EMPRESA_CATEGORIAS

        /** Etiqueta legible de la categoría. */
        fun etiqueta(cat: String) = when (cat) {
            "lavadero" -> "Lavadero"
            "estacion_servicio" -> "Estación de servicio"
            "taller" -> "Taller"
            "tienda" -> "Tienda"
            "hospedaje" -> "Hospedaje"
            "repuestos" -> "Repuestos"
            "gomeria" -> "Gomería"
            "cafe_moto" -> "Café motero"
            else -> "Otro"
        }

        // Emoji drawn inside the pin and used in titles and lists. Unknown categories fall back to
        // the generic pin.
        fun emoji(cat: String) = when (cat) {
            "lavadero" -> "💧"
            "estacion_servicio" -> "⛽"
            "taller" -> "🔧"
            "tienda" -> "🛍"
            "hospedaje" -> "🛏"
            "repuestos" -> "🔩"
            "gomeria" -> "🛞"
            "cafe_moto" -> "☕"
            else -> "📍"
        }

        /** Color del pin por categoría. */
        private fun color(cat: String): Int = when (cat) {
            "lavadero" -> 0xFF039BE5.toInt()
            "estacion_servicio" -> 0xFF43A047.toInt()
            "taller" -> 0xFF3949AB.toInt()
            "tienda" -> 0xFF8E24AA.toInt()
            "hospedaje" -> 0xFF00897B.toInt()
            "repuestos" -> 0xFF546E7A.toInt()
            "gomeria" -> 0xFF263238.toInt()
            "cafe_moto" -> 0xFF6D4C41.toInt()
            else -> 0xFFF4511E.toInt()
        }

        // Style image name for a category and variant. instalarEnEstilo registers these names and
        // pintar writes them into each feature's "icono" property, so both sides must build the
        // name the same way.
        private fun imgName(cat: String, destacado: Boolean) =
            "s3nda-emp-" + cat + (if (destacado) "-dest" else "")
    }

    /** Pre-renderiza los pines del set e instala fuente + capa. Llamar al cargar el estilo. */
    fun instalarEnEstilo(style: Style) {
        // Pin size is scaled by screen density in pinBitmap, so bitmaps are rendered at native
        // resolution.
        val density = ctx.resources.displayMetrics.density
        for (cat in CATEGORIAS) {
            val normalName = imgName(cat, false)
            // Each image, the source and the layer are added only if missing, so calling this
            // again on the same style is harmless.
            if (style.getImage(normalName) == null) {
                style.addImage(normalName, pinBitmap(color(cat), emoji(cat), density, destacado = false))
            }
            val destName = imgName(cat, true)
            if (style.getImage(destName) == null) {
                style.addImage(destName, pinBitmap(color(cat), emoji(cat), density, destacado = true))
            }
        }
        if (style.getSource(SRC_EMPRESAS) == null) {
            // Seeds the new source with the last painted collection, so pins reappear right away
            // after a style reload instead of waiting for the next fetch.
            style.addSource(GeoJsonSource(SRC_EMPRESAS, ultimoCollection))
        }
        if (style.getLayer(LYR_EMPRESAS) == null) {
            // Icon, sort key and label are all read from per-feature properties set in pintar. The
            // fixed text font name must exist in the style's glyphs for labels to render.
            style.addLayer(
                SymbolLayer(LYR_EMPRESAS, SRC_EMPRESAS).withProperties(
                    PropertyFactory.iconImage(Expression.get("icono")),
                    // El pin apunta AL punto → ancla en la parte inferior.
                    PropertyFactory.iconAnchor(org.maplibre.android.style.layers.Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    // Orden de apilado: los destacados llevan clave mayor; el texto va debajo del pin.
                    PropertyFactory.symbolSortKey(Expression.get("orden")),
                    PropertyFactory.textField(Expression.get("label")),
                    PropertyFactory.textFont(arrayOf(FUENTE_TEXTO)),
                    PropertyFactory.textSize(11f),
                    PropertyFactory.textAnchor(org.maplibre.android.style.layers.Property.TEXT_ANCHOR_TOP),
                    PropertyFactory.textOffset(arrayOf(0f, 0.2f)),
                    PropertyFactory.textMaxWidth(7f),
                    PropertyFactory.textColor("#14222E"),
                    PropertyFactory.textHaloColor("#FFFFFF"),
                    PropertyFactory.textHaloWidth(1.6f),
                    PropertyFactory.textOptional(true),
                    PropertyFactory.textAllowOverlap(false),
                )
            )
        }
    }

    /**
     * Keeps the last painted collection for instalarEnEstilo. It is declared here, but the class
     * only reads it after construction, so its initial empty value is always in place.
     */
    private var ultimoCollection: FeatureCollection = FeatureCollection.fromFeatures(emptyList())

    /** Llamar desde onCameraIdle: recarga si el centro se desplazó lo suficiente. */
    fun onCameraIdle() {
        val map = mapaActual() ?: return
        // With no session token, nothing is fetched and the layer keeps whatever it last had.
        if (!SocialApi.hayToken(ctx)) return // anónimo: sin negocios
        val centro = map.cameraPosition.target ?: return
        val ultimo = ultimoCentro
        if (ultimo != null) {
            val res = FloatArray(1)
            Location.distanceBetween(
                ultimo.latitude, ultimo.longitude, centro.latitude, centro.longitude, res
            )
            // Example: after a 350 m pan, 350 < 400, so there is no fetch; after a 600 m pan, a
            // fetch is made.
            if (res[0] < MOV_MIN_M) return
        }
        // The distance check runs before this guard, so a move made while a request is pending is
        // simply dropped. The next idle event re-evaluates it against the old center.
        if (pidiendo) return
        val radio = radioVisibleM(map, centro)
        pidiendo = true
        // The center is recorded before the reply arrives. A failed request still counts as done
        // for this spot, so another fetch needs a further 400 m move or refrescarYa.
        ultimoCentro = centro
        // The callback resets pidiendo whatever the result. Only a successful reply replaces the
        // pins; on failure the current ones stay.
        SocialApi.empresasCercanas(ctx, centro.latitude, centro.longitude, radio, null) { res, lista ->
            pidiendo = false
            if (res.ok) pintar(lista)
        }
    }

    /** Fuerza una recarga (al sumar un negocio, borrar promo, etc.). */
    fun refrescarYa() {
        // Clearing the last center skips the distance check. The pidiendo guard still applies, so
        // no second request starts while one is pending.
        ultimoCentro = null
        onCameraIdle()
    }

    /**
     * Radius is the distance from the camera center to the north-east corner of the visible
     * region, which covers the whole screen.
     */
    private fun radioVisibleM(map: MapLibreMap, centro: LatLng): Int {
        return try {
            val bounds = map.projection.visibleRegion.latLngBounds
            val esquina = bounds.northEast
            val res = FloatArray(1)
            Location.distanceBetween(
                centro.latitude, centro.longitude, esquina.latitude, esquina.longitude, res
            )
            // Example: a corner 800 m away gives 1000, a corner 120 km away gives 50000, and 7300
            // m stays 7300.
            res[0].toInt().coerceIn(RADIO_MIN_M, RADIO_MAX_M)
        } catch (e: Exception) {
            // If the projection or visible region throws, a fixed 5 km radius is used instead.
            5000
        }
    }

    /**
     * Converts the server list into point features and pushes them to the map source, replacing
     * all previous pins.
     */
    private fun pintar(lista: List<EmpresaResumen>) {
        ultimas = lista
        val features = lista.map { e ->
            Feature.fromGeometry(Point.fromLngLat(e.lon, e.lat)).apply {
                // The id is stored as a string; onMapClick parses it back with toIntOrNull.
                addStringProperty("id", e.id.toString())
                addStringProperty("icono", imgName(e.categoria, e.destacado))
                // Promo activa (si hay) o el nombre; verificado con tilde.
                val base = when {
                    // Example: a 50-character promo is cut by recortar to its first 41 characters
                    // plus "…", then prefixed with the tag emoji.
                    e.promoActivaTexto != null -> "🏷 ${recortar(e.promoActivaTexto, 42)}"
                    else -> e.nombre
                }
                addStringProperty("label", (if (e.verificada) "✓ " else "") + base)
                // Featured pins get 2 and the rest get 1. This feeds symbolSortKey, so featured
                // pins are placed after regular ones.
                addNumberProperty("orden", if (e.destacado) 2 else 1)
            }
        }
        val collection = FeatureCollection.fromFeatures(features)
        ultimoCollection = collection
        // If the style or source is not available yet, only ultimoCollection is updated.
        // instalarEnEstilo applies it later.
        estiloActual()?.getSourceAs<GeoJsonSource>(SRC_EMPRESAS)?.setGeoJson(ultimoCollection)
    }

    // ─── Tap sobre un pin → abre el negocio ───────────────────────────────

    fun onMapClick(latlng: LatLng): Boolean {
        val map = mapaActual() ?: return false
        // Without the layer there is nothing to query.
        if (estiloActual()?.getLayer(LYR_EMPRESAS) == null) return false
        val screen = map.projection.toScreenLocation(latlng)
        val density = ctx.resources.displayMetrics.density
        // Hit box of 26 dp on each side of the tap point. At density 3 that is 78 px, a 156 px
        // square, which matches the pin size drawn in pinBitmap.
        val r = 26 * density
        val box = RectF(screen.x - r, screen.y - r, screen.x + r, screen.y + r)
        val features = try {
            map.queryRenderedFeatures(box, LYR_EMPRESAS)
        } catch (e: Exception) {
            // A failed query is treated as no hit.
            emptyList<org.maplibre.geojson.Feature>()
        }
        if (features.isEmpty()) return false
        // Tomamos la primera feature con "id".
        val hit = features.firstOrNull { it.hasProperty("id") } ?: return false
        // A missing id or one that is not numeric ends the tap as unhandled.
        val id = hit.getStringProperty("id")?.toIntOrNull() ?: return false
        abrirFicha(id)
        return true
    }

    // ─── FICHA + RESEÑAS (leer, puntuar, reportar) ────────────────────────

    private fun abrirFicha(id: Int) {
        // The detail is fetched fresh from the server rather than taken from the list summary. The
        // card shows only after the reply arrives.
        onEstado("Abriendo el negocio…")
        SocialApi.empresaDetalle(ctx, id) { res, e ->
            if (res.ok && e != null) mostrarFicha(e) else onEstado(SocialApi.mensajeAmable(res))
        }
    }

    /**
     * Builds the card text line by line, skipping any optional field that is null or blank.
     */
    private fun mostrarFicha(e: Empresa) {
        val sb = StringBuilder()
        sb.append(etiqueta(e.categoria))
        if (e.verificada) sb.append("  ·  ✓ Verificado")
        sb.append("\n").append(resumenResenas(e.resenasPromedio, e.resenasCantidad))
        if (!e.direccion.isNullOrBlank()) sb.append("\n\n📍 ").append(e.direccion)
        if (!e.horario.isNullOrBlank()) sb.append("\n🕒 ").append(e.horario)
        if (!e.descripcion.isNullOrBlank()) sb.append("\n\n").append(e.descripcion)
        if (e.promos.isNotEmpty()) {
            sb.append("\n\n🏷 Promos:")
            e.promos.forEach { p ->
                sb.append("\n•  ").append(p.texto)
                vigenciaTexto(p)?.let { sb.append("  (").append(it).append(")") }
            }
        }
        if (!e.fotoUrl.isNullOrBlank()) sb.append("\n\nFoto: ").append(e.fotoUrl)

        // Secondary actions offered under "Opciones". Call and WhatsApp appear only when the
        // business has those fields; reporting is always offered.
        val botones = mutableListOf<Pair<String, () -> Unit>>()
        if (!e.telefono.isNullOrBlank()) botones.add("Llamar" to { marcar(e.telefono!!) })
        if (!e.whatsapp.isNullOrBlank()) botones.add("WhatsApp" to { abrirWhatsapp(e.whatsapp!!) })
        botones.add("Reportar negocio" to { reportar(e) })

        val b = AlertDialog.Builder(ctx)
            .setTitle("${emoji(e.categoria)}  ${e.nombre}")
            .setMessage(sb.toString())
            .setPositiveButton("Reseñas") { _, _ -> verResenas(e) }
            .setNegativeButton("Cerrar", null)
        if (botones.isNotEmpty()) {
            // The submenu lists the labels in the same order as botones, so index i runs the
            // matching action.
            b.setNeutralButton("Opciones") { _, _ ->
                val nombres = botones.map { it.first }.toTypedArray()
                AlertDialog.Builder(ctx)
                    .setTitle(e.nombre)
                    .setItems(nombres) { _, i -> botones[i].second() }
                    .setNegativeButton("Cancelar", null).show()
            }
        }
        b.show()
    }

    private fun reportar(e: Empresa) {
        // Each reason's displayed text is itself what gets sent as the report reason.
        // reportarResena instead sends separate keys.
        val motivos = arrayOf(
            "No existe / cerró", "Datos falsos",
            "Contenido ofensivo", "Spam", "Otro"
        )
        AlertDialog.Builder(ctx)
            .setTitle("Reportar ${e.nombre}")
            .setItems(motivos) { _, i ->
                if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return@setItems }
                SocialApi.reportar(ctx, "empresa", e.id, motivos[i], null) { res ->
                    onEstado(if (res.ok) "Gracias, lo reportamos." else SocialApi.mensajeAmable(res))
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Texto "★ 4,2  ·  8 reseñas" o el vacío de "primero" si no hay ninguna. */
    private fun resumenResenas(promedio: Double?, cantidad: Int): String {
        // Example: promedio 4.16 with 8 reviews gives "★ 4,2  ·  8 reseñas". The Argentine locale
        // makes the decimal separator a comma.
        if (cantidad <= 0 || promedio == null) return "☆ Sé el primero en opinar"
        val p = String.format(Locale("es", "AR"), "%.1f", promedio)
        return "★ $p  ·  $cantidad ${if (cantidad == 1) "reseña" else "reseñas"}"
    }

    /** Muestra n estrellas llenas más vacías (n en 0..5). */
    private fun estrellas(n: Int): String {
        // Out-of-range values are clamped. Example: 7 gives five full stars, and -1 gives five
        // empty ones.
        val c = n.coerceIn(0, 5)
        return "★".repeat(c) + "☆".repeat(5 - c)
    }

    private fun verResenas(e: Empresa) {
        // Reviews are only fetched for signed-in users; anonymous users get the sign-in message.
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        onEstado("Cargando reseñas…")
        SocialApi.resenasDe(ctx, e.id, null) { res, lista, agregado, mia ->
            if (!res.ok) { onEstado(SocialApi.mensajeAmable(res)); return@resenasDe }
            // Clears the loading message before the dialog opens.
            onEstado("")
            mostrarResenas(e, lista, agregado, mia)
        }
    }

    /**
     * Shows the aggregate summary, one row per review, and a single action whose label depends on
     * whether the user already has a review.
     */
    private fun mostrarResenas(
        e: Empresa, lista: List<Resena>, agregado: AgregadoResenas, mia: Resena?
    ) {
        val density = ctx.resources.displayMetrics.density
        val cont = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 22), dp(density, 10), dp(density, 22), dp(density, 4))
        }
        cont.addView(TextView(ctx).apply {
            text = resumenResenas(agregado.promedio, agregado.cantidad)
            textSize = 18f; setTextColor(0xFFFFB01E.toInt())
            setPadding(0, 0, 0, dp(density, 10))
        })
        if (lista.isEmpty()) {
            cont.addView(TextView(ctx).apply {
                text = "Todavía nadie opinó de este lugar. Tu reseña ayuda a otros moteros."
                textSize = 14f; setPadding(0, 0, 0, dp(density, 8))
            })
        } else {
            lista.forEach { r -> cont.addView(filaResena(r, e)) }
        }
        // mia is passed to puntuarDialog, so an existing review opens pre-filled for editing.
        val accion = if (mia != null) "Editar mi reseña" else "Puntuar este lugar"
        val b = AlertDialog.Builder(ctx)
            .setTitle("Reseñas · ${e.nombre}")
            .setView(ScrollView(ctx).apply { addView(cont) })
            .setPositiveButton(accion) { _, _ -> puntuarDialog(e, mia) }
            .setNegativeButton("Cerrar", null)
        b.show()
    }

    /**
     * Builds one review row. The author falls back to "Motero", and the text line is shown only
     * when it is present.
     */
    private fun filaResena(r: Resena, e: Empresa): View {
        val density = ctx.resources.displayMetrics.density
        val fila = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(density, 8), 0, dp(density, 8))
        }
        fila.addView(TextView(ctx).apply {
            text = "${r.autorNombre ?: "Motero"}   ${estrellas(r.estrellas)}"
            textSize = 14f; setTextColor(0xFF14222E.toInt())
        })
        if (!r.texto.isNullOrBlank()) {
            fila.addView(TextView(ctx).apply {
                text = r.texto; textSize = 14f
                setPadding(0, dp(density, 2), 0, 0)
            })
        }
        fila.addView(TextView(ctx).apply {
            // The user's own review offers delete, and everyone else's offers report. Both act
            // through the same clickable text.
            text = if (r.esMia) "Borrar mi reseña" else "Reportar"
            textSize = 12f
            setTextColor(0xFF7A8690.toInt())
            setPadding(0, dp(density, 4), 0, 0)
            setOnClickListener {
                if (r.esMia) confirmarBorrarResena(e) else reportarResena(r)
            }
        })
        return fila
    }

    /** Diálogo para crear/editar mis estrellas + comentario opcional. */
    private fun puntuarDialog(e: Empresa, mia: Resena?) {
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        val density = ctx.resources.displayMetrics.density
        // Starts from the user's existing rating, or 0 when there is none, which blocks sending
        // until a star is tapped.
        var seleccion = mia?.estrellas ?: 0
        val cont = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 22), dp(density, 12), dp(density, 22), dp(density, 4))
        }
        cont.addView(TextView(ctx).apply {
            text = "Tocá las estrellas para puntuar"; textSize = 14f
        })
        // Fila de 5 estrellas tocables.
        val filaEstrellas = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(density, 8), 0, dp(density, 8))
        }
        val tvs = mutableListOf<TextView>()
        // Fills stars up to the current selection. Example: seleccion 3 gives ★★★☆☆.
        fun pintarEstrellas() {
            tvs.forEachIndexed { i, tv -> tv.text = if (i < seleccion) "★" else "☆" }
        }
        for (i in 0 until 5) {
            val tv = TextView(ctx).apply {
                text = "☆"; textSize = 40f; setTextColor(0xFFFFB01E.toInt())
                setPadding(dp(density, 6), 0, dp(density, 6), 0)
                // Star index i (0 to 4) sets a rating of i+1.
                setOnClickListener { seleccion = i + 1; pintarEstrellas() }
            }
            tvs.add(tv)
            filaEstrellas.addView(tv)
        }
        // The first paint reflects the rating carried over from an existing review.
        pintarEstrellas()
        cont.addView(filaEstrellas)
        val etTexto = EditText(ctx).apply {
            hint = "Contá tu experiencia (opcional)"
            setText(mia?.texto ?: "")
            setLines(3); gravity = Gravity.TOP or Gravity.START
        }
        cont.addView(etTexto)

        val dialogo = AlertDialog.Builder(ctx)
            .setTitle(if (mia != null) "Editar mi reseña" else "Puntuar ${e.nombre}")
            .setView(ScrollView(ctx).apply { addView(cont) })
            .setPositiveButton("Enviar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        // The positive button's listener is replaced after showing. This way a failed validation
        // or a server error keeps the dialog open instead of dismissing it.
        dialogo.setOnShowListener {
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (seleccion < 1) { onEstado("Elegí al menos una estrella."); return@setOnClickListener }
                onEstado("Enviando tu reseña…")
                val txt = etTexto.text.toString().trim()
                // Blank text is sent as null, so a rating can be saved without a comment.
                SocialApi.guardarResena(ctx, e.id, seleccion, txt.ifBlank { null }) { res, _, _ ->
                    if (res.ok) {
                        Toast.makeText(ctx, "¡Gracias por tu reseña! 🏍", Toast.LENGTH_SHORT).show()
                        onEstado("")
                        dialogo.dismiss()
                        // Reloads the pins, then reopens the reviews dialog so the new average and
                        // review list are visible.
                        refrescarYa()
                        verResenas(e) // reabrir con el promedio nuevo
                    } else onEstado(SocialApi.mensajeAmable(res))
                }
            }
        }
        dialogo.show()
    }

    private fun reportarResena(r: Resena) {
        // Display texts and the keys sent to the server are parallel arrays; index i of one must
        // match index i of the other.
        val motivos = arrayOf("Difamación / es falso", "Ofensivo", "Spam", "No corresponde al lugar", "Otro")
        val claves = arrayOf("difamacion", "ofensivo", "spam", "no_corresponde", "otro")
        AlertDialog.Builder(ctx)
            .setTitle("Reportar reseña")
            .setItems(motivos) { _, i ->
                if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return@setItems }
                SocialApi.reportar(ctx, "resena", r.id, claves[i], null) { res ->
                    onEstado(if (res.ok) "Gracias, la revisamos." else SocialApi.mensajeAmable(res))
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun confirmarBorrarResena(e: Empresa) {
        AlertDialog.Builder(ctx)
            .setTitle("Borrar mi reseña")
            .setMessage("¿Querés borrar tu reseña de \"${e.nombre}\"?")
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarMiResena(ctx, e.id) { res ->
                    onEstado(if (res.ok) "Reseña borrada." else SocialApi.mensajeAmable(res))
                    // Only a successful delete refreshes the pins and reopens the reviews.
                    if (res.ok) { refrescarYa(); verResenas(e) }
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // ─── SUMAR UN NEGOCIO ─────────────────────────────────────────────────

    fun mostrarAlta() {
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        // The location is captured when the form opens, and that point is what gets published,
        // even if the user moves before tapping "Publicar".
        val ubic = ubicacionActual() ?: run {
            onEstado("Esperá a que el GPS te ubique para marcar dónde está el negocio.")
            return
        }
        val density = ctx.resources.displayMetrics.density
        val cont = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 22), dp(density, 14), dp(density, 22), dp(density, 4))
        }
        // Selector de categoría.
        val spinner = Spinner(ctx).apply {
            // The spinner entries are built from CATEGORIAS in order, so the selected position
            // maps straight back to a category key.
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item,
                CATEGORIAS.map { "${emoji(it)}  ${etiqueta(it)}" })
        }
        val etNombre = input("Nombre del negocio")
        val etDir = input("Dirección (opcional)")
        val etTel = input("Teléfono (opcional)")
        val etWa = input("WhatsApp (opcional)")
        val etHorario = input("Horario (opcional)")
        val etDesc = input("Descripción (opcional)", lineas = 3)
        cont.addView(label(density, "Categoría")); cont.addView(spinner)
        cont.addView(label(density, "Nombre")); cont.addView(etNombre)
        cont.addView(label(density, "Dirección")); cont.addView(etDir)
        cont.addView(label(density, "Teléfono")); cont.addView(etTel)
        cont.addView(label(density, "WhatsApp")); cont.addView(etWa)
        cont.addView(label(density, "Horario")); cont.addView(etHorario)
        cont.addView(label(density, "Descripción")); cont.addView(etDesc)
        cont.addView(TextView(ctx).apply {
            text = "Se usa tu ubicación actual como punto del negocio."
            textSize = 12f
            setPadding(0, dp(density, 12), 0, 0)
        })

        val dialogo = AlertDialog.Builder(ctx)
            .setTitle("Sumá tu negocio")
            .setView(ScrollView(ctx).apply { addView(cont) })
            .setPositiveButton("Publicar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        dialogo.setOnShowListener {
            // Same override pattern as puntuarDialog: an empty name shows a field error and keeps
            // the form open.
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val nombre = etNombre.text.toString().trim()
                if (nombre.isEmpty()) { etNombre.error = "Ponele un nombre"; return@setOnClickListener }
                val cat = CATEGORIAS[spinner.selectedItemPosition]
                onEstado("Publicando tu negocio…")
                // Optional fields are sent as trimmed strings, so fields left empty arrive as
                // empty strings rather than null.
                SocialApi.crearEmpresa(
                    ctx, nombre, cat, ubic.latitude, ubic.longitude,
                    etDir.text.toString().trim(),
                    etDesc.text.toString().trim(),
                    etTel.text.toString().trim(),
                    etWa.text.toString().trim(),
                    etHorario.text.toString().trim(),
                    null
                ) { res, _ ->
                    if (res.ok) {
                        Toast.makeText(ctx, "Negocio publicado 🏍", Toast.LENGTH_SHORT).show()
                        onEstado("Listo. Tu negocio ya está en el mapa.")
                        dialogo.dismiss()
                        // The new business appears on the map without needing a camera move.
                        refrescarYa()
                    } else onEstado(SocialApi.mensajeAmable(res))
                }
            }
        }
        dialogo.show()
    }

    private fun label(density: Float, txt: String) = TextView(ctx).apply {
        text = txt; textSize = 13f; setPadding(0, dp(density, 10), 0, dp(density, 2))
    }

    /**
     * Multi-line inputs get a fixed height and text starting at the top-left; single-line inputs
     * keep the defaults.
     */
    private fun input(hint: String, lineas: Int = 1) = EditText(ctx).apply {
        this.hint = hint
        if (lineas > 1) { setLines(lineas); gravity = Gravity.TOP or Gravity.START }
    }

    // ─── MIS NEGOCIOS (borrar / agregar promo) ────────────────────────────

    fun mostrarMisNegocios() {
        if (!SocialApi.hayToken(ctx)) { onEstado(sinSesion()); return }
        onEstado("Cargando tus negocios…")
        SocialApi.misEmpresas(ctx) { res, lista ->
            if (!res.ok) { onEstado(SocialApi.mensajeAmable(res)); return@misEmpresas }
            if (lista.isEmpty()) {
                AlertDialog.Builder(ctx)
                    .setTitle("Mis negocios")
                    .setMessage("Todavía no cargaste ningún negocio.")
                    .setPositiveButton("Sumar uno") { _, _ -> mostrarAlta() }
                    .setNegativeButton("Cerrar", null).show()
                return@misEmpresas
            }
            onEstado("")
            // The list items follow the order of lista, so tapping item i opens the actions for
            // lista[i].
            val nombres = lista.map { "${emoji(it.categoria)}  ${it.nombre}" }.toTypedArray()
            AlertDialog.Builder(ctx)
                .setTitle("Mis negocios")
                .setItems(nombres) { _, i -> accionesNegocio(lista[i]) }
                .setNegativeButton("Cerrar", null).show()
        }
    }

    private fun accionesNegocio(e: Empresa) {
        // The position of each option must match the when branches below.
        val ops = arrayOf("Ver ficha", "Agregar promo", "Borrar promo", "Borrar negocio")
        AlertDialog.Builder(ctx)
            .setTitle(e.nombre)
            .setItems(ops) { _, i ->
                when (i) {
                    0 -> abrirFicha(e.id)
                    1 -> dialogoAgregarPromo(e)
                    2 -> dialogoBorrarPromo(e)
                    3 -> confirmarBorrar(e)
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun dialogoAgregarPromo(e: Empresa) {
        val density = ctx.resources.displayMetrics.density
        val input = EditText(ctx).apply { hint = "Ej: 10% en service para la comunidad" }
        val cont = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 22), dp(density, 10), dp(density, 22), 0)
            addView(input)
        }
        AlertDialog.Builder(ctx)
            .setTitle("Nueva promo")
            .setView(cont)
            .setPositiveButton("Guardar") { _, _ ->
                val txt = input.text.toString().trim()
                // The standard positive button has already dismissed the dialog, so an empty promo
                // only shows a status message.
                if (txt.isEmpty()) { onEstado("Escribí el texto de la promo."); return@setPositiveButton }
                SocialApi.agregarPromo(ctx, e.id, txt, null, null) { res ->
                    if (res.ok) { onEstado("Promo publicada."); refrescarYa() }
                    else onEstado(SocialApi.mensajeAmable(res))
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun dialogoBorrarPromo(e: Empresa) {
        // Uses the promos in the Empresa loaded by mostrarMisNegocios. Promos added since then
        // appear only after reopening that list.
        if (e.promos.isEmpty()) { onEstado("Este negocio no tiene promos."); return }
        val items = e.promos.map { recortar(it.texto, 48) }.toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle("Borrar promo")
            .setItems(items) { _, i ->
                val p = e.promos[i]
                // The tapped index selects the promo from the same list used to build the items.
                SocialApi.borrarPromo(ctx, e.id, p.id) { res ->
                    if (res.ok) { onEstado("Promo borrada."); refrescarYa() }
                    else onEstado(SocialApi.mensajeAmable(res))
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun confirmarBorrar(e: Empresa) {
        AlertDialog.Builder(ctx)
            .setTitle("Borrar negocio")
            .setMessage("¿Seguro que querés borrar \"${e.nombre}\"? No se puede deshacer.")
            .setPositiveButton("Borrar") { _, _ ->
                SocialApi.borrarEmpresa(ctx, e.id) { res ->
                    onEstado(if (res.ok) "Negocio borrado." else SocialApi.mensajeAmable(res))
                    // Only a successful delete refreshes the map.
                    if (res.ok) refrescarYa()
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // ─── utilidades ───────────────────────────────────────────────────────

    private fun sinSesion() = "Entrá a la comunidad para sumar negocios y ver sus promos."

    private fun marcar(tel: String) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // A missing handler or bad URI is caught and reported as a status message.
            ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${tel.trim()}")))
        } catch (e: Exception) { onEstado("No pude abrir el teléfono.") }
    }

    private fun abrirWhatsapp(numero: String) {
        // Keeps digits only for the wa.me link. Example: "+54 9 11-2233" becomes "549112233".
        val n = numero.filter { it.isDigit() }
        if (n.isEmpty()) { onEstado("El WhatsApp no es válido."); return }
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$n")))
        } catch (e: Exception) { onEstado("No pude abrir WhatsApp.") }
    }

    /**
     * Builds the validity text shown on the card. Example: both dates set gives "X a Y", only an
     * end gives "hasta Y", only a start gives "desde X", and neither gives null, which shows
     * nothing.
     */
    private fun vigenciaTexto(p: Promo): String? = when {
        !p.vigenciaDesde.isNullOrBlank() && !p.vigenciaHasta.isNullOrBlank() ->
            "${p.vigenciaDesde} a ${p.vigenciaHasta}"
        !p.vigenciaHasta.isNullOrBlank() -> "hasta ${p.vigenciaHasta}"
        !p.vigenciaDesde.isNullOrBlank() -> "desde ${p.vigenciaDesde}"
        else -> null
    }

    /**
     * Shortens text to at most max characters including the ellipsis; trailing spaces before the
     * "…" are dropped. Example: max 48 keeps the first 47 characters and adds "…".
     */
    private fun recortar(s: String, max: Int) =
        if (s.length <= max) s else s.substring(0, max - 1).trimEnd() + "…"

    /** Rinde el pin auto-contenido (círculo + emoji). `destacado` le pone halo dorado. */
    private fun pinBitmap(fill: Int, emoji: String, density: Float, destacado: Boolean): Bitmap {
        // Side in pixels, 36 dp or 44 dp for featured pins. Example: density 2 gives 72 or 88. A
        // floor of 36 px keeps pins readable on low-density screens, where 0.75 would give 27.
        val w = ((if (destacado) 44f else 36f) * density).toInt().coerceAtLeast(36)
        val bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        // A radius of 0.4w leaves room inside the bitmap for the shadow offset by 0.03w and the
        // halo reaching 0.46w.
        val r = w * 0.4f
        val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55000000; style = Paint.Style.FILL }
        // Layers are drawn back to front: shadow, optional gold halo, white ring, category-colored
        // disc, then the emoji on top.
        c.drawCircle(cx, cx + w * 0.03f, r, sombra)
        if (destacado) {
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFB01E.toInt(); style = Paint.Style.FILL }
            c.drawCircle(cx, cx, r + w * 0.06f, halo)
        }
        val badge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        c.drawCircle(cx, cx, r, badge)
        val interior = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill; style = Paint.Style.FILL }
        c.drawCircle(cx, cx, r * 0.82f, interior)
        val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT
            textSize = r * 0.95f
        }
        // Centers the emoji vertically. Ascent is negative and descent positive, so subtracting
        // half their sum places the glyph's middle at cx.
        val baseline = cx - (texto.fontMetrics.ascent + texto.fontMetrics.descent) / 2f
        c.drawText(emoji, cx, baseline, texto)
        return bmp
    }

    /**
     * Converts dp to pixels by truncating. Example: 22 dp at density 2.625 is 57.75, which becomes
     * 57.
     */
    private fun dp(density: Float, v: Int) = (v * density).toInt()
}
