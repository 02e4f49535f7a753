/*
 * Checks rules below the screens: how Api turns server answers and failures into exceptions or
 * fallbacks, how Prefs stores, loads and clears the session, and how a channel card works out
 * guide progress from the clock. The last test restarts the stub server with its own JSON data so
 * that program times are set relative to now.
 */
package cl.lormenex.tv

import android.view.View
import android.widget.GridView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ServidorFalso
import java.io.File
import java.time.LocalTime

class ReglasTest : Prueba() {
    @Test fun apiFallaSegunLoQueDiceElServidor() {
        // A rejected call with an error body becomes Api.Error carrying the server's text; with an
        // unknown token favoritos throws, while the methods that catch fall back to null or "".
        val e = assertThrows(Api.Error::class.java) { Api.ingresar(ana, "mala", "equipo-1", "prueba") }
        assertEquals("Usuario o contraseña incorrectos.", e.mensaje)
        Sesion.token = "desconocido"
        assertThrows(Api.Error::class.java) { Api.favoritos() }
        assertNull(Api.marcarFavorito(101))
        assertEquals("", Api.nombreCuenta())
        // With the server stopped the failure is not an Api.Error, and each catching method
        // returns its fallback: null, false or the "esperando" state.
        servidor.detener()
        assertFalse(assertThrows(Exception::class.java) { Api.canales() } is Api.Error)
        assertNull(Api.epg(101))
        assertNull(Api.clima())
        assertFalse(Api.fijarUbicacion(2))
        assertNull(Api.pedirCodigo("equipo-1", "prueba"))
        assertEquals("esperando", Api.verificarCodigo("equipo-1", "1234").estado)
    }

    @Test fun reglasDeLaSesionGuardada() {
        assertEquals(-1 to "grilla", Prefs.ultimoCanal(app) to Prefs.ultimaPantalla(app))
        // A session saved with an empty uuid does not load and leaves Sesion untouched.
        Prefs.guardarSesion(app, "t1", "", "ana")
        Sesion.usuario = "antes"
        assertFalse(Prefs.cargarSesion(app))
        assertEquals("" to "antes", Sesion.token to Sesion.usuario)
        Prefs.guardarSesion(app, "t1", "u1", "ana")
        Prefs.guardarUltimo(app, "canal", 7)
        assertTrue(Prefs.cargarSesion(app))
        assertEquals(listOf("t1", "u1", "ana"), listOf(Sesion.token, Sesion.uuid, Sesion.usuario))
        // Closing the session also forgets the last channel.
        Prefs.cerrarSesion(app)
        assertEquals(-1 to "", Prefs.ultimoCanal(app) to Sesion.token)
        assertFalse(Prefs.cargarSesion(app))
    }

    @Test fun guiaDeLaTarjetaAvanzaConElReloj() {
        // Un canal propio (999) cuyo programa empezó hace 10 min y termina en 30: 25 % y 40 min.
        if (LocalTime.now().second > 50) Thread.sleep(11_000)
        val ahora = LocalTime.now()
        // hora(m) is now plus m minutes with the seconds dropped, as HH:mm; at 10:15:20, hora(-10)
        // is "10:05" and hora(30) is "10:45".
        val hora = { m: Long -> ahora.minusSeconds(ahora.second.toLong()).plusMinutes(m).toString().take(5) }
        val datos = File.createTempFile("datos", ".json").apply {
            writeText("""{"categorias": [{"id": 9, "nombre": "Prueba"}], "lugares": [],
              "cuentas": [{"usuario": "$ana", "clave": "clave123", "nombre": "Ana", "plan": "P", "lugar": 1}],
              "canales": [{"id": 999, "nombre": "Reloj", "categoria": 9, "color": "#000000",
                "programas": [["${hora(-10)}", "Antes"], ["${hora(30)}", "Después"]]}]}""")
        }
        servidor.detener()
        servidor = ServidorFalso(datos = datos).iniciar()
        System.setProperty("lormenex.api", servidor.base)
        sesionGuardada(listas = true)
        val adaptador = CanalCardAdapter(app, Sesion.canales)
        val tarjeta = { adaptador.getView(0, null, GridView(app)) }
        val avance = { tarjeta().texto(R.id.epg_resta) to tarjeta().findViewById<ProgressBar>(R.id.epg_barra).progress }
        tarjeta()
        hasta(100) { tarjeta().findViewById<View>(R.id.epg_fila).visibility == View.VISIBLE }
        assertEquals("Antes", tarjeta().texto(R.id.epg_ahora))
        assertEquals("30m" to 25, avance())
        // The program runs 40 minutes: 10 more minutes make 20 done, 50 % and 20 left; 30 further
        // minutes pass its end, giving "fin" and 100.
        idle(10 * 60_000L)
        assertEquals("20m" to 50, avance())
        idle(30 * 60_000L)
        assertEquals("fin" to 100, avance())
        // Un programa terminado se vuelve a pedir; el servidor, a su hora, da el de ahora.
        hasta(100) { avance().first != "fin" }
        assertEquals("30m" to 25, avance())
    }
}
