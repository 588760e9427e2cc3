// Stand-in server (not part of the app): the place list (stubs/server/lugares.json) that replaces the places the
// routing backend and Nominatim search over, and the loader of the server's data files.
package stubserver

import org.json.JSONObject
import java.io.File
import java.text.Normalizer

/** Texto de un archivo de datos: en <moteros.stubs>/server/ (o <moteros.stubs>/), si no en stubs/server/ del
 *  directorio de trabajo, si no en el class path. */
fun datos(n: String): String {
    val dir = File(System.getProperty("moteros.stubs") ?: "stubs")
    return listOf(File(dir, "server/$n"), File(dir, n)).firstOrNull { it.isFile }?.readText()
        ?: Servidor::class.java.getResource("/$n")?.readText() ?: throw Falla(500, "faltan_datos")
}

object Lugares {
    class Lugar(val nombre: String, val tipo: String, val direccion: String, val localidad: String,
                val provincia: String, val lat: Double, val lon: Double) {
        val texto = normal("$nombre $tipo $direccion $localidad $provincia")
    }

    val todos: List<Lugar> by lazy {
        val a = JSONObject(datos("lugares.json")).getJSONArray("lugares")
        List(a.length()) { val o = a.getJSONObject(it)
            Lugar(o.getString("nombre"), o.getString("tipo"), o.getString("direccion"), o.getString("localidad"),
                o.getString("provincia"), o.getDouble("lat"), o.getDouble("lon")) }
    }

    /** Minúsculas y sin acentos ("Córdoba" -> "cordoba"). */
    fun normal(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    /** Los lugares que tienen todas las palabras del texto; con lat/lon, el más cercano primero. */
    fun buscar(q: String, lat: Double?, lon: Double?, max: Int): List<Lugar> {
        val palabras = normal(q).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (palabras.isEmpty()) return emptyList()
        val hay = todos.filter { l -> palabras.all { l.texto.contains(it) } }
        val orden = if (lat != null && lon != null) hay.sortedBy { distanciaKm(lat, lon, it.lat, it.lon) } else hay
        return orden.take(max)
    }
}
