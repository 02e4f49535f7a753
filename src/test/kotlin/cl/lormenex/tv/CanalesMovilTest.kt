/*
 * Drives CanalesActivity in portrait through Robolectric against the stub server to check the
 * phone layout: category chips, channel list rows, the embedded player and favourite toggling.
 * Each test first stores a valid session, then opens the activity and waits with hasta until the
 * worker threads have filled the views. The playing channel is read from the last segment of the
 * player's media URI, so these checks expect stream addresses ending in the channel id plus
 * ".m3u8".
 */
package cl.lormenex.tv

import android.content.res.Configuration
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class CanalesMovilTest : Prueba() {
    /**
     * Throws through the !! chain if no player or media item is set yet, so call it only once
     * playback has started.
     */
    private fun CanalesActivity.sonando() = findViewById<PlayerView>(R.id.video_movil).player!!
        .currentMediaItem!!.localConfiguration!!.uri.toString().substringAfterLast("/")
    private fun CanalesActivity.lista() = findViewById<ListView>(R.id.lista_movil)
    /**
     * Builds a fresh row with no recycled view, so each call reflects the adapter's current data,
     * for example after a chip filter.
     */
    private fun CanalesActivity.fila(pos: Int) = lista().adapter.getView(pos, null, lista())

    @Test fun listaDelCelularConChipsVideoYFavoritos() {
        sesionGuardada()
        servidor.favoritos[ana] = mutableSetOf(301)
        val a = abrir<CanalesActivity>()
        val chips = a.findViewById<LinearLayout>(R.id.chips_movil)
        // Six chips are expected: all channels, favourites and one per category; waiting for them
        // lets the background load finish before any text is read.
        hasta { chips.childCount == 6 }
        assertEquals("Todos los canales  8" to true, (chips.getChildAt(0) as TextView).text to chips.getChildAt(0).isSelected)
        assertEquals("Favoritos  1", (chips.getChildAt(1) as TextView).text)
        assertEquals("005" to "Mundo Niños", a.fila(4).texto(R.id.fila_numero) to a.fila(4).texto(R.id.fila_nombre))
        assertEquals(View.VISIBLE, a.fila(4).findViewById<View>(R.id.fila_estrella).visibility)
        val g = Api.epg(301)!!
        // The guide arrives after the list, so the row is rebuilt until its guide line matches
        // Api.epg for the same id, advancing the main clock 100 ms per poll.
        hasta(100) { a.fila(4).texto(R.id.fila_epg) == g.ahora }
        // Sin último canal, suena el primero.
        assertEquals("101.m3u8" to 101, a.sonando() to Sesion.canalMovilActivo)
        a.lista().performItemClick(null, 2, 0)
        assertEquals("201.m3u8" to 201, a.sonando() to Prefs.ultimoCanal(app))
        chips.getChildAt(3).performClick()
        assertEquals(true to false, chips.getChildAt(3).isSelected to chips.getChildAt(0).isSelected)
        assertEquals(listOf("Deportes Uno", "Deportes Dos"), (0..1).map { a.fila(it).texto(R.id.fila_nombre) })
        // Long press on row 1 of the Deportes filter (id 202): the chip count updates at once,
        // while the server's set is polled until it holds 202 besides the seeded 301.
        a.lista().onItemLongClickListener!!.onItemLongClick(a.lista(), null, 1, 0)
        assertEquals("Favoritos  2", (chips.getChildAt(1) as TextView).text)
        hasta { servidor.favoritos[ana] == setOf(202, 301) }
    }

    @Test fun reproduceElUltimoCanalTrasArrancarEnFrio() {
        sesionGuardada()
        Prefs.guardarUltimo(app, "canal", 302)
        val c = Robolectric.buildActivity(CanalesActivity::class.java).setup()
        hasta { Sesion.canalMovilActivo >= 0 }
        assertEquals("302.m3u8", c.get().sonando())
        // Recreada sin dejar la vertical (otro cambio de configuración): el canal sigue sonando.
        c.recreate()
        assertEquals("302.m3u8", c.get().sonando())
    }

    @Test fun alGirarPasaElCanalEntreListaYReproductor() {
        sesionGuardada(listas = true)
        Sesion.reanudarEnMovil = 402   // lo deja el reproductor al girar a vertical
        val c = Robolectric.buildActivity(CanalesActivity::class.java).setup()
        assertEquals("402.m3u8", c.get().sonando())
        RuntimeEnvironment.setQualifiers("land")
        c.configurationChange(Configuration(app.resources.configuration))
        // In landscape the channel is handed to ReproductorActivity as an index into
        // Sesion.listaActual, and canalMovilActivo is cleared.
        val i = siguiente(c.get())!!
        assertEquals(ReproductorActivity::class.java.name, i.component!!.className)
        assertEquals(402, Sesion.listaActual[i.getIntExtra("indice", -1)].id)
        assertTrue(Sesion.canalMovilActivo < 0)
    }
}
