/*
 * Runs CanalesActivity with the "land" qualifier, the TV layout, against the stub server: category
 * sidebar, channel card grid, clock and weather, and the account, settings and profile dialogs.
 * Tests either log in with sesionGuardada so the activity loads the lists itself, or use
 * abrirConListas to preload categories and channels into Sesion so the screen fills at once.
 * Asynchronous work is awaited with hasta, while idle advances the main looper's clock to fire
 * timed retries and the one-minute refresh limit. Some tests stop the stub server to force
 * failures.
 */
package cl.lormenex.tv

import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ServidorFalso

@Config(qualifiers = "land")
class CanalesTvTest : Prueba() {
    private fun CanalesActivity.grilla() = findViewById<GridView>(R.id.canales)
    private fun CanalesActivity.tarjeta(pos: Int) = grilla().adapter.getView(pos, null, grilla())
    private fun CanalesActivity.sidebar() = findViewById<ListView>(R.id.categorias)
    private fun abrirConListas(): CanalesActivity { sesionGuardada(listas = true); return abrir() }

    @Test fun grillaCargaListasFavoritosYGuia() {
        sesionGuardada()
        servidor.favoritos[ana] = mutableSetOf(102)
        val a = abrir<CanalesActivity>()
        hasta { a.texto(R.id.subtitulo) == "8 canales" }
        val cats = a.sidebar().adapter
        // Each sidebar entry is the label, three spaces and the count; Favoritos carries a star
        // and counts the single seeded favourite 102.
        assertEquals(listOf("Todos los canales   8", "Favoritos ★   1", "Noticias   2", "Deportes   2",
            "Infantil   2", "Películas   2"), (0 until cats.count).map { cats.getItem(it) })
        val t = a.tarjeta(1)
        assertEquals("002" to "Canal Regional", t.texto(R.id.numero) to t.texto(R.id.nombre))
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.estrella).visibility)
        assertEquals(View.GONE, a.tarjeta(0).findViewById<View>(R.id.estrella).visibility)
        val g = Api.epg(102)!!
        hasta(100) { a.tarjeta(1).texto(R.id.epg_ahora) == g.ahora }
        assertTrue(a.tarjeta(1).texto(R.id.epg_resta).matches(Regex("\\d+m")))
    }

    @Test fun sesionInvalidaVuelveAlLogin() {
        // The stub server does not know the token "vencido", so the first call is rejected; the
        // activity must clear the stored session and open LoginActivity.
        Sesion.token = "vencido"; Prefs.guardarSesion(app, "vencido", "equipo-1", "")
        val a = abrir<CanalesActivity>()
        assertEquals(LoginActivity::class.java.name, esperarPantalla(a).component!!.className)
        assertFalse(Prefs.cargarSesion(app))
    }

    @Test fun otraFallaReintentaALos3Segundos() {
        sesionGuardada()
        // The port is taken from the end of servidor.base so a new server can be started on the
        // same address after the stop.
        val puerto = servidor.base.substringAfterLast(":").toInt()
        servidor.detener()
        abrir<CanalesActivity>()
        Thread.sleep(500); idle()
        servidor = ServidorFalso(puerto).iniciar()
        // The new server starts with no sessions, so the existing token is registered for ana by
        // hand before the retry runs; advancing 3000 ms then fires it and all 8 channels load.
        servidor.sesiones[Sesion.token] = ana
        idle(3000)
        hasta { Sesion.canales.size == 8 }
    }

    @Test fun elegirCategoriaFiltraLaGrilla() {
        Sesion.favoritos = setOf(401)
        val a = abrirConListas()
        a.sidebar().performItemClick(null, 2, 0)
        assertEquals(Triple("Noticias", "2 canales", 2), Triple(a.texto(R.id.titulo), a.texto(R.id.subtitulo), a.grilla().adapter.count))
        // Moving down from position 0 with the D-pad must select Favoritos just like a click; idle
        // lets the posted selection run.
        a.sidebar().requestFocus(); a.sidebar().setSelection(0)
        a.sidebar().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idle()
        assertEquals("Favoritos" to "1 canal", a.texto(R.id.titulo) to a.texto(R.id.subtitulo))
        assertEquals("Cine Clásico", a.tarjeta(0).texto(R.id.nombre))
    }

    @Test fun abrirUnCanal() {
        val a = abrirConListas()
        a.sidebar().performItemClick(null, 3, 0)
        a.grilla().performItemClick(null, 1, 0)
        val i = siguiente(a)!!
        assertEquals(ReproductorActivity::class.java.name, i.component!!.className)
        assertEquals(1, i.getIntExtra("indice", -1))
        assertEquals(listOf(201, 202), Sesion.listaActual.map { it.id })
        // Opening a card also records screen "canal" and channel 202 as the last ones, which a
        // later cold start uses to resume.
        assertEquals("canal" to 202, Prefs.ultimaPantalla(app) to Prefs.ultimoCanal(app))
    }

    @Test fun favoritoAlTiroYSeRevierteSiElServidorNoLoToma() {
        val a = abrirConListas()
        a.sidebar().performItemClick(null, 2, 0)
        val largo = a.grilla().onItemLongClickListener!!
        // The handler consumes the long press, and the star, Sesion.favoritos and the toast change
        // before the server answers, while the title and count of the current category stay the
        // same.
        assertTrue(largo.onItemLongClick(a.grilla(), null, 0, 0))
        idle()
        assertEquals("Noticias" to "2 canales", a.texto(R.id.titulo) to a.texto(R.id.subtitulo))
        assertTrue(101 in Sesion.favoritos)
        assertEquals(View.VISIBLE, a.tarjeta(0).findViewById<View>(R.id.estrella).visibility)
        assertEquals("★  Noticias 24 agregado a Favoritos", ShadowToast.getTextOfLatestToast())
        hasta { servidor.favoritos[ana]?.contains(101) == true }
        // With the server stopped, the second long press removes 101 at once; when
        // Api.marcarFavorito gives null the change is undone and a failure toast shown, leaving
        // the sidebar count at 1.
        servidor.detener()
        largo.onItemLongClick(a.grilla(), null, 0, 0)
        assertFalse(101 in Sesion.favoritos)
        hasta { 101 in Sesion.favoritos }
        assertEquals("No se pudo guardar el favorito", ShadowToast.getTextOfLatestToast())
        assertEquals("Favoritos ★   1", a.sidebar().adapter.getItem(1))
    }

    @Test fun relojFechaYClima() {
        val a = abrirConListas()
        // Clock and date are checked by pattern only, since their values depend on when the test
        // runs.
        assertTrue(a.texto(R.id.reloj).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(a.texto(R.id.fecha), a.texto(R.id.fecha)
            .matches(Regex("(Lunes|Martes|Miércoles|Jueves|Viernes|Sábado|Domingo) \\d+ de [a-z]+")))
        hasta { a.texto(R.id.temp) == "24°" }
        assertEquals("Despejado", a.texto(R.id.clima))
    }

    @Test fun menuDeCuentaActualizaUnaVezPorMinutoYEscondeLaApp() {
        val a = abrirConListas()
        a.clic(R.id.hamburguesa)
        val d = dialogo()
        assertEquals("v${Sesion.VERSION}", d.texto(R.id.cuenta_version))
        d.clic(R.id.cuenta_actualizar)
        assertEquals("Actualizando lista…", d.texto(R.id.cuenta_estado))
        assertFalse(d.findViewById<View>(R.id.cuenta_actualizar).isEnabled)
        idle(2900)
        hasta(50) { d.texto(R.id.cuenta_estado).startsWith("Lista actualizada · ") }
        // A second press within a minute must not reload; it only reports how long ago the list
        // was refreshed, and after 60 000 ms of main clock the button reloads again.
        d.clic(R.id.cuenta_actualizar)
        assertTrue(d.texto(R.id.cuenta_estado).startsWith("Ya está actualizada (hace "))
        idle(60_000)
        d.clic(R.id.cuenta_actualizar)
        assertEquals("Actualizando lista…", d.texto(R.id.cuenta_estado))
        d.clic(R.id.cuenta_volver)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Both "salir" and the power button move the task to the back rather than finishing the
        // activity.
        a.clic(R.id.hamburguesa); dialogo().clic(R.id.cuenta_salir)
        assertTrue(shadowOf(a).isTaskMovedToBack)
        val b = abrir<CanalesActivity>()
        b.clic(R.id.apagar_tv)
        assertTrue(shadowOf(b).isTaskMovedToBack)
    }

    @Test fun ajustesCambiaLaCiudadDelClima() {
        val a = abrirConListas()
        a.clic(R.id.hamburguesa); dialogo().clic(R.id.cuenta_ajustes)
        val d = dialogo()
        hasta { d.texto(R.id.ajustes_ciudad_actual) == "Santiago" }
        assertTrue(d.texto(R.id.ajustes_reloj).matches(Regex("\\d\\d:\\d\\d")))
        val lista = d.findViewById<ListView>(R.id.ajustes_lista)
        // Choosing the current city (index 0) keeps the button as VOLVER; another city turns it
        // into GUARDAR, and pressing it stores place 2 on the server and reloads the weather as
        // 17°.
        lista.performItemClick(null, 0, 0)
        assertEquals("VOLVER", d.texto(R.id.ajustes_volver))
        lista.performItemClick(null, 1, 0)
        assertEquals("GUARDAR", d.texto(R.id.ajustes_volver))
        assertEquals("Vas a cambiar a Valparaíso. Aprieta GUARDAR.", d.texto(R.id.ajustes_estado))
        d.clic(R.id.ajustes_volver)
        hasta { a.texto(R.id.temp) == "17°" }
        assertEquals(2, servidor.ciudad[ana])
    }

    @Test fun perfilCierraLaSesion() {
        val a = abrirConListas()
        hasta { Sesion.usuario == "Ana Rojas (Plan Full)" }
        a.clic(R.id.hamburguesa); dialogo().clic(R.id.cuenta_perfil)
        assertEquals("Ana Rojas (Plan Full)", dialogo().texto(R.id.perfil_usuario))
        dialogo().clic(R.id.perfil_cerrar)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LoginActivity::class.java.name, siguiente(a)!!.component!!.className)
        assertFalse(Prefs.cargarSesion(app))
        assertTrue(a.isFinishing)
    }

    @Test fun reanudaElCanalTrasArrancarEnFrio() {
        sesionGuardada()
        // The "resumir_canal" extra makes the activity go straight to ReproductorActivity at the
        // index of channel 301 once its lists load.
        val a = abrir<CanalesActivity>(Intent(app, CanalesActivity::class.java).putExtra("resumir_canal", 301))
        val i = esperarPantalla(a)
        assertEquals(ReproductorActivity::class.java.name, i.component!!.className)
        assertEquals(301, Sesion.listaActual[i.getIntExtra("indice", -1)].id)
    }
}
