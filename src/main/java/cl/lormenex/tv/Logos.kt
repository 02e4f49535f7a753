/*
 * Loads channel logos over HTTP on three worker threads and keeps decoded bitmaps in an in-memory
 * LRU cache keyed by address. Each ImageView is tagged with the address it wants, and a finished
 * download is applied only if the tag still matches.
 */
package cl.lormenex.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Logos de canales: bajada en paralelo (3) + caché LRU ligera en memoria. */
object Logos {
    private val hilos = Executors.newFixedThreadPool(3)
    private val enPantalla = Handler(Looper.getMainLooper())
    /**
     * The cache cap is a quarter of the max heap, counted in KB like sizeOf: a 256 MB heap allows
     * 65536 KB of bitmaps.
     */
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 4).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    private val CLAVE = R.id.canales // tag para detectar recicladas del ListView

    fun poner(vista: ImageView, direccion: String) {
        vista.setTag(CLAVE, direccion)
        if (direccion.isBlank()) { vista.setImageDrawable(null); return }
        cache.get(direccion)?.let { vista.setImageBitmap(it); return }
        vista.setImageDrawable(null)
        hilos.execute {
            // Failures are not cached, so the next bind of that address tries again.
            val bmp = bajar(direccion) ?: return@execute
            cache.put(direccion, bmp)
            enPantalla.post { if (vista.getTag(CLAVE) == direccion) vista.setImageBitmap(bmp) }
        }
    }

    private fun bajar(direccion: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(direccion).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            if (conn.responseCode !in 200..299) return null
            // Decodes at half width and half height, which is a quarter of the pixels.
            val opciones = BitmapFactory.Options().apply { inSampleSize = 2 }
            conn.inputStream.use { BitmapFactory.decodeStream(it, null, opciones) }
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }
}
