/*
 * Binds the side-panel channel list, where each row shows a zero-padded position, logo, name,
 * favorite star and a one-line guide title. Titles are fetched lazily per channel on first bind,
 * on one background thread. They are cached in maps shared by all instances, which are read and
 * written only on the main thread. Unlike the grid, a title once cached is never requested again.
 */
package cl.lormenex.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.HashMap
import java.util.HashSet

/**
 * Fila del panel lateral: número + estrella si es favorito + nombre + título
 * actual del EPG. El título se pide perezosamente solo al entrar en pantalla.
 */
class FilaCanalAdapter(private val contexto: Context, private var canales: List<Api.Canal>) : BaseAdapter() {

    companion object {
        // Caché compartido por todas las instancias.
        private val cacheTexto = HashMap<Int, String>()
        /**
         * Channels whose guide failed or was empty; nothing here removes them, so they are not
         * retried.
         */
        private val sinGuia = HashSet<Int>()
        private val enVuelo = HashSet<Int>()
        private val hilo = Executors.newSingleThreadExecutor()   // uno solo, no uno por lista
    }

    private val inflador = LayoutInflater.from(contexto)
    private val enPantalla = Handler(Looper.getMainLooper())
    private val refresco = Runnable { notifyDataSetChanged() }

    fun cambiar(nuevos: List<Api.Canal>) { canales = nuevos; notifyDataSetChanged() }
    override fun getCount() = canales.size
    override fun getItem(pos: Int) = canales[pos]
    override fun getItemId(pos: Int) = canales[pos].id.toLong()

    override fun getView(pos: Int, reusable: View?, padre: ViewGroup?): View {
        val v = reusable ?: inflador.inflate(R.layout.item_canal_fila, padre, false)
        val canal = canales[pos]
        v.findViewById<TextView>(R.id.fila_numero).text = (pos + 1).toString().padStart(3, '0')
        v.findViewById<TextView>(R.id.fila_nombre).text = canal.nombre
        v.findViewById<TextView>(R.id.fila_estrella).visibility =
            if (canal.id in Sesion.favoritos) View.VISIBLE else View.GONE
        Logos.poner(v.findViewById(R.id.fila_logo), canal.logo)
        val epg = v.findViewById<TextView>(R.id.fila_epg)
        val texto = cacheTexto[canal.id]
        // A recycled view may still show another channel's text, so both branches set visibility.
        if (texto != null) {
            epg.visibility = View.VISIBLE
            epg.text = texto
        } else {
            epg.visibility = View.GONE
            pedirGuia(canal.id)
        }
        return v
    }

    private fun pedirGuia(streamId: Int) {
        // Also skips ids already cached, so a stored title stays as is even after its programme
        // ends.
        if (streamId in sinGuia || streamId in enVuelo || cacheTexto.containsKey(streamId)) return
        enVuelo.add(streamId)
        hilo.execute {
            val e = Api.epg(streamId)
            enPantalla.post {
                enVuelo.remove(streamId)
                // The current title is preferred, and a title that is only the next one gets an
                // arrow prefix; null means there is no guide.
                val texto = when {
                    e == null -> null
                    e.ahora.isNotBlank() -> e.ahora
                    e.siguiente.isNotBlank() -> "▸ ${e.siguiente}"
                    else -> null
                }
                if (texto == null) { sinGuia.add(streamId); return@post }
                cacheTexto[streamId] = texto
                // Drops a pending redraw before posting, so answers arriving within 300 ms share
                // one refresh.
                enPantalla.removeCallbacks(refresco)
                enPantalla.postDelayed(refresco, 300)
            }
        }
    }
}
