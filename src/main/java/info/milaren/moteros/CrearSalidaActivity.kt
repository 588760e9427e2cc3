/*
 * Builds an event from a form with a title, a description, an optional cover photo, a date and
 * time, an optional meeting point and a visibility, then sends it with SocialApi.crearSalida. Both
 * pickers write into one shared Calendar, and crear formats that Calendar as an ISO timestamp. A
 * chosen photo is compressed off the main thread, then uploaded. The returned URL is stored in
 * fotoUrl and sent later with the event. The flags subiendoFoto and creando block a new upload or
 * a submit while one is running. Submitting is refused until both the date and the time have been
 * picked.
 */
package info.milaren.moteros

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import info.milaren.moteros.social.FotoPicker
import info.milaren.moteros.social.ImgLoader
import info.milaren.moteros.social.SocialApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Crear una salida: título, descripción, foto opcional, fecha y hora,
 * punto de encuentro opcional y visibilidad.
 */
class CrearSalidaActivity : AppCompatActivity() {

    private lateinit var edTitulo: EditText
    private lateinit var edDescripcion: EditText
    private lateinit var btnFecha: MaterialButton
    private lateinit var btnHora: MaterialButton
    private lateinit var edLat: EditText
    private lateinit var edLon: EditText
    private lateinit var toggleVis: MaterialButtonToggleGroup
    private lateinit var btnCrear: MaterialButton
    private lateinit var txtEstado: TextView

    /**
     * Holds both date and time. The date picker sets only year, month and day, and the time picker
     * sets only hour and minute, so each keeps the other's choice.
     */
    private val cal = Calendar.getInstance()
    /**
     * The starting value of cal does not count as chosen. Only a confirmed picker sets these
     * flags, and crear refuses to submit until both are true.
     */
    private var fechaElegida = false
    private var horaElegida = false

    /**
     * Locale.US keeps the digits ASCII. XXX writes the offset with a colon, such as -03:00, in the
     * device's default time zone.
     */
    private val fmtIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    /**
     * These two formats only label the buttons and are never sent.
     */
    private val fmtFecha = SimpleDateFormat("EEE d 'de' MMM yyyy", Locale("es", "AR"))
    private val fmtHora = SimpleDateFormat("HH:mm 'hs'", Locale("es", "AR"))

    // La foto de portada: el usuario la elige de su galería, se comprime con
    // FotoPicker, se sube y devuelve una URL que se manda al crear la salida.
    private val REQ_PICK = 721
    private lateinit var imgFoto: ImageView
    private lateinit var btnFoto: MaterialButton
    /**
     * Stays null until an upload succeeds. A failed later upload keeps the previous URL.
     */
    private var fotoUrl: String? = null
    /**
     * True from the moment a picked image arrives until the upload callback runs or the read
     * fails. It blocks both a new pick and submitting.
     */
    private var subiendoFoto = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crear_salida)
        SocialApi.init(this)

        edTitulo = findViewById(R.id.edTitulo)
        edDescripcion = findViewById(R.id.edDescripcion)
        imgFoto = findViewById(R.id.imgSalidaFoto)
        btnFoto = findViewById(R.id.btnSalidaFoto)
        btnFecha = findViewById(R.id.btnFecha)
        btnHora = findViewById(R.id.btnHora)
        edLat = findViewById(R.id.edLat)
        edLon = findViewById(R.id.edLon)
        toggleVis = findViewById(R.id.toggleVisibilidad)
        btnCrear = findViewById(R.id.btnCrearSalidaOk)
        txtEstado = findViewById(R.id.txtCrearEstado)

        // Arranca en la próxima hora en punto.
        cal.add(Calendar.HOUR_OF_DAY, 1)
        // Adding an hour and then zeroing the minutes rounds up to the next full hour. For
        // example, 14:37 becomes 15:37 and then 15:00.
        cal.set(Calendar.MINUTE, 0)

        findViewById<android.view.View>(R.id.btnCrearVolver).setOnClickListener { finish() }
        btnFoto.setOnClickListener { elegirFoto() }
        btnFecha.setOnClickListener { elegirFecha() }
        btnHora.setOnClickListener { elegirHora() }
        findViewById<MaterialButton>(R.id.btnUbicacionActual).setOnClickListener { tomarUbicacion() }
        btnCrear.setOnClickListener { crear() }

        // Por defecto, visibilidad pública.
        toggleVis.check(R.id.btnVisPublica)
    }

    // --- foto de portada ----------------------------------------------------

    private fun elegirFoto() {
        if (subiendoFoto) return
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            // Any failure to launch the chooser is caught here, so the screen stays usable.
            startActivityForResult(Intent.createChooser(pick, "Elegí una foto"), REQ_PICK)
        } catch (e: Exception) {
            estado("No pude abrir el selector de fotos.")
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PICK && resultCode == RESULT_OK) {
            // A cancelled pick or a result without a URI leaves all state as it was.
            val uri = data?.data ?: return
            subiendoFoto = true
            btnFoto.isEnabled = false
            estado("Subiendo foto…")
            // Reading and compressing run on a plain thread. Every view change is posted back with
            // runOnUiThread.
            Thread {
                val img = FotoPicker.leerComprimida(this, uri)
                runOnUiThread {
                    if (img == null) {
                        subiendoFoto = false
                        btnFoto.isEnabled = true
                        estado("No pude leer esa foto. Probá con otra.")
                        return@runOnUiThread
                    }
                    SocialApi.subirImagen(this, img.datos, img.mime, img.nombre) { r, publicUrl ->
                        subiendoFoto = false
                        btnFoto.isEnabled = true
                        if (r.ok && publicUrl != null) {
                            fotoUrl = publicUrl
                            imgFoto.visibility = android.view.View.VISIBLE
                            ImgLoader.cargar(publicUrl, imgFoto, 0)
                            btnFoto.text = "Cambiar foto"
                            estado(null)
                        } else {
                            estado(SocialApi.mensajeAmable(r))
                        }
                    }
                }
            }.start()
        }
    }

    private fun elegirFecha() {
        DatePickerDialog(
            this,
            { _, y, m, d ->
                cal.set(Calendar.YEAR, y)
                // DatePickerDialog uses zero-based months, like Calendar.MONTH, so the value is
                // stored without adjustment.
                cal.set(Calendar.MONTH, m)
                cal.set(Calendar.DAY_OF_MONTH, d)
                fechaElegida = true
                // The es-AR weekday abbreviation starts lowercase, so its first letter is
                // capitalised for the label.
                btnFecha.text = fmtFecha.format(cal.time).replaceFirstChar { it.uppercase() }
            },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun elegirHora() {
        TimePickerDialog(
            this,
            { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h)
                cal.set(Calendar.MINUTE, min)
                horaElegida = true
                btnHora.text = fmtHora.format(cal.time)
            },
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true
        ).show()
    }

    /** Toma la última ubicación conocida y la carga como punto de encuentro. */
    private fun tomarUbicacion() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough. Permission is not requested here; the
        // message sends the user elsewhere to grant it.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            estado("Dale permiso de ubicación desde el mapa y volvé, o cargá el punto a mano.")
            return
        }
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Each provider is queried inside runCatching, so a provider that throws just yields
            // null and is dropped. Of the fixes left, the one with the latest time wins. For
            // example, a GPS fix at t=1000 beats a network fix at t=900.
            val last = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
                .maxByOrNull { it.time }
            if (last == null) {
                estado("Todavía no tengo tu posición. Abrí el mapa un momento, o cargá el punto a mano.")
                return
            }
            edLat.setText(String.format(Locale.US, "%.6f", last.latitude))
            edLon.setText(String.format(Locale.US, "%.6f", last.longitude))
            estado("Punto de encuentro = tu ubicación actual.")
        } catch (e: SecurityException) {
            estado("No pude leer la ubicación. Cargá el punto a mano.")
        }
    }

    // --- crear --------------------------------------------------------------

    private var creando = false

    private fun crear() {
        // Prevents a double submit while a request is in flight. The button is also disabled by
        // setCreando.
        if (creando) return
        if (subiendoFoto) { estado("Esperá a que termine de subir la foto."); return }
        val titulo = edTitulo.text.toString().trim()
        if (titulo.isEmpty()) { estado("Ponele un título a la salida."); return }
        if (!fechaElegida || !horaElegida) { estado("Elegí la fecha y la hora."); return }

        val lat = edLat.text.toString().trim().toDoubleOrNull()
        val lon = edLon.text.toString().trim().toDoubleOrNull()
        // Punto de encuentro: o ninguno, o los dos válidos.
        if ((edLat.text.isNotBlank() || edLon.text.isNotBlank()) && (lat == null || lon == null)) {
            estado("El punto de encuentro necesita lat y lon válidas, o dejalas vacías."); return
        }

        // Anything other than the private button, including no selection at all, is sent as
        // public.
        val visibilidad = if (toggleVis.checkedButtonId == R.id.btnVisPrivada) "privada" else "publica"
        val fechaIso = fmtIso.format(cal.time)

        // The button is disabled before the request starts. It is re-enabled in the callback on
        // both success and failure.
        setCreando(true)
        estado("Creando la salida…")
        SocialApi.crearSalida(
            this, titulo, edDescripcion.text.toString().trim(),
            fechaIso, lat, lon, visibilidad, fotoUrl
        ) { r ->
            setCreando(false)
            if (r.ok) {
                // Tells the starting activity that an event was created.
                setResult(RESULT_OK)
                finish()
            } else {
                // On failure the form keeps its contents, so the user can submit again.
                estado(SocialApi.mensajeAmable(r))
            }
        }
    }

    private fun setCreando(c: Boolean) {
        creando = c
        btnCrear.isEnabled = !c
        btnCrear.text = if (c) "Creando…" else "Crear salida"
    }

    internal fun estado(msg: String?) {
        // A null message hides the status line. Any text shows it.
        if (msg == null) { txtEstado.visibility = android.view.View.GONE; return }
        txtEstado.visibility = android.view.View.VISIBLE
        txtEstado.text = msg
    }
}
