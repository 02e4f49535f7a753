/*
 * Feeds a list with one row per channel, showing its name and handing the logo to Logos, which
 * loads it in the background. Rows handed back for reuse are rebound, so every bind must overwrite
 * each field it shows.
 */
package cl.lormenex.tv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class CanalAdapter(private val contexto: Context, private var canales: List<Api.Canal>) : BaseAdapter() {
    private val inflador = LayoutInflater.from(contexto)
    fun cambiar(nuevos: List<Api.Canal>) { canales = nuevos; notifyDataSetChanged() }
    override fun getCount() = canales.size
    override fun getItem(pos: Int) = canales[pos]
    /**
     * Row ids come from the channel id, not from the position.
     */
    override fun getItemId(pos: Int) = canales[pos].id.toLong()
    override fun getView(pos: Int, reusable: View?, padre: ViewGroup?): View {
        val fila = reusable ?: inflador.inflate(R.layout.item_canal, padre, false)
        val canal = canales[pos]
        fila.findViewById<TextView>(R.id.nombre).text = canal.nombre
        Logos.poner(fila.findViewById(R.id.logo), canal.logo)
        return fila
    }
}
