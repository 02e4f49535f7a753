/*
 * Binds the channel grid, where each card shows a zero-padded position, logo, name, favorite star
 * and a guide line with a progress bar. Guide data sits in maps shared by every grid. getView
 * reads them, and on a miss pedirGuia fetches on one background thread and posts the result to the
 * main thread, where a debounced redraw follows. The bar is recomputed from the clock on each
 * bind, so avanzar moves bars forward from cached data.
 */
package cl.lormenex.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.HashMap
import java.util.HashSet

/**
 * Adaptador de la grilla: número de 3 dígitos, logo, nombre, avance
 * de EPG y estrella si es favorito. Respeta la misma API que CanalAdapter.
 */
class CanalCardAdapter(
    private val contexto: Context,
    private var canales: List<Api.Canal>
) : BaseAdapter() {

    /**
     * These maps and sets are touched only in getView and in the main-thread callback; the worker
     * thread runs only the network call.
     */
    companion object {
        private val cache = HashMap<Int, Guia>()
        /**
         * Ids whose guide failed or came back empty; nothing here removes them, so they are not
         * asked again.
         */
        private val sinGuia = HashSet<Int>()
        /**
         * Ids with a request pending, so repeated binds of a card while scrolling start only one
         * fetch.
         */
        private val enVuelo = HashSet<Int>()
        private val hilo = Executors.newSingleThreadExecutor()   // uno solo, no uno por grilla
    }

    private val inflador = LayoutInflater.from(contexto)
    private val enPantalla = Handler(Looper.getMainLooper())
    private val refresco = Runnable { notifyDataSetChanged() }

    fun cambiar(nuevos: List<Api.Canal>) { canales = nuevos; notifyDataSetChanged() }

    /** Refresca la barra de avance con lo que haya en el caché. */
    fun avanzar() { notifyDataSetChanged() }

    override fun getCount() = canales.size
    override fun getItem(pos: Int) = canales[pos]
    override fun getItemId(pos: Int) = canales[pos].id.toLong()

    override fun getView(pos: Int, reusable: View?, padre: ViewGroup?): View {
        val v = reusable ?: inflador.inflate(R.layout.item_canal_card, padre, false)
        val canal = canales[pos]
        // The number is position plus one padded to three digits: position 6 shows 007, and
        // position 999 shows 1000, since padStart never cuts.
        v.findViewById<TextView>(R.id.numero).text = (pos + 1).toString().padStart(3, '0')
        v.findViewById<TextView>(R.id.nombre).text = canal.nombre
        v.findViewById<TextView>(R.id.estrella).visibility =
            if (canal.id in Sesion.favoritos) View.VISIBLE else View.GONE
        Logos.poner(v.findViewById(R.id.logo), canal.logo)
        pintarGuia(v, canal.id)
        return v
    }

    private fun pintarGuia(v: View, streamId: Int) {
        val fila = v.findViewById<View>(R.id.epg_fila)
        val ahoraTv = v.findViewById<TextView>(R.id.epg_ahora)
        val barra = v.findViewById<ProgressBar>(R.id.epg_barra)
        val resta = v.findViewById<TextView>(R.id.epg_resta)

        val guia = cache[streamId]
        if (guia == null) {
            fila.visibility = View.GONE
            pedirGuia(streamId)
            return
        }
        fila.visibility = View.VISIBLE
        ahoraTv.text = guia.texto
        if (guia.tieneBarra) {
            // Recomputes from the time elapsed since the fetch, asking again only once it ends. With
            // restaBaseMin 30, duracionMin 50 and 10 minutes gone, 20 remain and the bar shows 60.
            val corridoMin = ((SystemClock.elapsedRealtime() - guia.pedidaEn) / 60000).toInt()
            val restaAhora = (guia.restaBaseMin - corridoMin).coerceAtLeast(0)
            val progresoAhora = if (guia.duracionMin > 0)
                (100 - restaAhora * 100 / guia.duracionMin).coerceIn(0, 100)
            else guia.progresoBase
            barra.visibility = View.VISIBLE
            barra.progress = progresoAhora
            resta.visibility = View.VISIBLE
            resta.text = if (restaAhora > 0) "${restaAhora}m" else "fin"
            // Terminado: se vuelve a pedir, a lo más una vez por minuto desde la última respuesta.
            if (restaAhora == 0 && corridoMin >= 1) pedirGuia(streamId)
        } else {
            barra.visibility = View.GONE
            resta.visibility = View.GONE
        }
    }

    private fun pedirGuia(streamId: Int) {
        // Unlike the side panel, an id already cached may be fetched again, which is how an ended
        // programme gets refreshed.
        if (streamId in sinGuia || streamId in enVuelo) return
        enVuelo.add(streamId)
        hilo.execute {
            val e = Api.epg(streamId)
            enPantalla.post {
                enVuelo.remove(streamId)
                if (e == null || (e.ahora.isBlank() && e.siguiente.isBlank())) {
                    sinGuia.add(streamId)
                    return@post
                }
                val guia = if (e.ahora.isNotBlank()) {
                    // Total length is derived from the minutes left and the percent done: progreso
                    // 40 and restaMin 30 give 30*100/60 = 50 minutes. At 0 or 100 percent, the
                    // minutes left, at least 1, are used as the length.
                    val duracion = if (e.progreso in 1..99)
                        (e.restaMin * 100 / (100 - e.progreso)) else e.restaMin.coerceAtLeast(1)
                    Guia(e.ahora, true, e.progreso, e.restaMin, duracion,
                        SystemClock.elapsedRealtime())
                } else {
                    Guia("▸ ${e.siguiente}", false, 0, 0, 0, SystemClock.elapsedRealtime())
                }
                cache[streamId] = guia
                // Dropping the pending redraw before posting a new one merges answers arriving
                // within 300 ms into a single refresh.
                enPantalla.removeCallbacks(refresco)
                enPantalla.postDelayed(refresco, 300)
            }
        }
    }

    private class Guia(
        val texto: String, val tieneBarra: Boolean, val progresoBase: Int,
        val restaBaseMin: Int, val duracionMin: Int, val pedidaEn: Long
    )
}
