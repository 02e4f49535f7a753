/*
 * Robolectric tests that drive ReproductorActivity as a user would. Each test saves a session with
 * sesionGuardada and makes Sesion.canales the current list. It then launches the activity at a
 * channel position passed in the "indice" extra and feeds it key presses, swipes and taps built by
 * the helpers below. The checks read the on-screen display text views and the file name of the
 * media item loaded in the PlayerView. The eight-channel data wraps at both ends, so moving past
 * the last channel lands on the first, and past the first lands on the last.
 */
package cl.lormenex.tv

import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The activity starts in landscape; the touch test later switches to "port" and expects the
 * activity to close.
 */
@Config(qualifiers = "land")
class ReproductorTest : Prueba() {
    /**
     * setup() runs the activity through create, start and resume, so each test sees it already
     * showing the channel at that index.
     */
    private fun abrirEn(indice: Int) = Robolectric.buildActivity(ReproductorActivity::class.java,
        Intent(app, ReproductorActivity::class.java).putExtra("indice", indice)).setup()

    /**
     * Reduces the playing URI to its last path segment, so a URI ending in /vivo/301.m3u8 gives
     * "301.m3u8"; each !! makes the test fail if no player or media item is set.
     */
    private fun ReproductorActivity.sonando() =
        findViewById<PlayerView>(R.id.video).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
            .substringAfterLast("/")
    /**
     * Only an ACTION_DOWN is sent, so every check after a tecla call expects the activity to react
     * on key down alone.
     */
    private fun ReproductorActivity.tecla(codigo: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
    /**
     * t is the gesture's down time, shared by all events of one gesture, while the event time is
     * the current uptime.
     */
    private fun ReproductorActivity.dedo(accion: Int, x: Float, y: Float, t: Long) =
        dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), accion, x, y, 0))
    /**
     * Sends a swipe from (400, 400) with a move halfway along and 10 ms of idle between events;
     * deslizar(0f, -300f) ends at (400, 100), an upward swipe.
     */
    private fun ReproductorActivity.deslizar(dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        dedo(MotionEvent.ACTION_DOWN, 400f, 400f, t)
        idle(10); dedo(MotionEvent.ACTION_MOVE, 400f + dx / 2, 400f + dy / 2, t)
        idle(10); dedo(MotionEvent.ACTION_UP, 400f + dx, 400f + dy, t)
    }

    @Test fun verUnCanalConSuFranja() {
        sesionGuardada(listas = true); Sesion.listaActual = Sesion.canales
        val a = abrirEn(4).get()
        // Index 4 is shown 1-based as "5" and "5 de 8", with the neighbouring channels above and
        // below it.
        assertEquals(listOf("5", "Infantil", "Mundo Niños", "▼  Deportes Dos", "Dibujos TV  ▲", "5 de 8"),
            listOf(R.id.osd_numero, R.id.osd_categoria, R.id.osd_canal, R.id.osd_antes, R.id.osd_despues,
                R.id.osd_ahora).map { a.texto(it) })
        assertEquals("301.m3u8", a.sonando())
        val g = Api.epg(301)!!
        // The programme and the temperature arrive after the activity opens, so the test waits for
        // both before checking the weather text.
        hasta { a.texto(R.id.osd_programa) == g.ahora && a.texto(R.id.osd_temp) == "24°" }
        assertEquals("Despejado", a.texto(R.id.osd_clima))
        assertTrue(a.texto(R.id.osd_resta).matches(Regex("quedan \\d+ min")))
        // After 4 seconds with no input the display hides itself.
        idle(4000)
        assertEquals(View.GONE, a.findViewById<View>(R.id.osd).visibility)
        // Deportes Dos no tiene programación.
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN)
        // The guide is loaded again for the new channel, so the text is awaited rather than
        // checked at once.
        hasta { a.texto(R.id.osd_programa) == "Sin programación disponible" }
    }

    @Test fun controlRemotoDaLaVueltaYPrevisualiza() {
        sesionGuardada(listas = true); Sesion.listaActual = Sesion.canales
        val a = abrirEn(7).get()
        // Index 7 is the last channel, so channel up wraps to number 1, and DPAD_DOWN then wraps
        // back to 8.
        a.tecla(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("1" to "101.m3u8", a.texto(R.id.osd_numero) to a.sonando())
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("8" to "402.m3u8", a.texto(R.id.osd_numero) to a.sonando())
        // ◀▶ muestran otro canal sin cortar el que suena.
        a.tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Noticias 24", a.texto(R.id.osd_canal))
        assertEquals("▶  Aprieta OK para ver este canal", a.texto(R.id.osd_ahora))
        // From the preview of channel 1, two left presses wrap to channel 7, while 402.m3u8 keeps
        // playing.
        a.tecla(KeyEvent.KEYCODE_DPAD_LEFT); a.tecla(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Cine Clásico" to "402.m3u8", a.texto(R.id.osd_canal) to a.sonando())
        // OK plays the channel being previewed, switching the stream to 401.
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("401.m3u8" to "7 de 8", a.sonando() to a.texto(R.id.osd_ahora))
        idle(6000)
        // Once the display has hidden after 6 seconds, ENTER brings it back without changing the
        // channel.
        a.tecla(KeyEvent.KEYCODE_ENTER)
        assertEquals(View.VISIBLE to "401.m3u8", a.findViewById<View>(R.id.osd).visibility to a.sonando())
        a.tecla(KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test fun tactilCambiaDeCanalYVuelveALaListaAlGirar() {
        sesionGuardada(listas = true); Sesion.listaActual = Sesion.canales
        val c = abrirEn(0); val a = c.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pista).visibility)
        // Swiping up moves to the next channel, swiping right goes back one, and swiping down from
        // the first channel wraps to the last.
        a.deslizar(0f, -300f)
        assertEquals("102.m3u8", a.sonando())
        a.deslizar(300f, 0f)
        assertEquals("101.m3u8", a.sonando())
        a.deslizar(0f, 300f)
        assertEquals("402.m3u8", a.sonando())
        idle(8000)
        val t = SystemClock.uptimeMillis()
        // A tap with no movement shows the display and the arrow buttons; the right arrow wraps
        // from the last channel to the first.
        a.dedo(MotionEvent.ACTION_DOWN, 300f, 300f, t); a.dedo(MotionEvent.ACTION_UP, 300f, 300f, t)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.flecha_der).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.osd).visibility)
        a.findViewById<View>(R.id.flecha_der).performClick()
        assertEquals("101.m3u8", a.sonando())
        // The qualifiers are changed first so the configuration passed in is portrait; the
        // activity then finishes and records channel 101 for the phone screen.
        RuntimeEnvironment.setQualifiers("port")
        c.configurationChange(Configuration(app.resources.configuration))
        assertTrue(a.isFinishing)
        assertEquals(101, Sesion.reanudarEnMovil)
    }

    @Test fun erroresDeReproduccionYListaVacia() {
        // With no saved session the list is empty, and the message takes the place of the channel
        // name.
        assertEquals("No hay canales para mostrar.", abrirEn(0).get().texto(R.id.osd_canal))
        sesionGuardada(listas = true); Sesion.listaActual = Sesion.canales
        val a = abrirEn(1).get()
        hasta(100) { a.texto(R.id.osd_canal) == "Canal Regional · no se pudo reproducir" }
    }
}
