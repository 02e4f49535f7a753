/*
 * Tests LoginActivity against the stub server on phone and TV: the splash that skips to the
 * channels for a saved session, password login, QR login with its countdown and renewal, the
 * show-password eye, and the links to recover or create an account. tele switches the touchscreen
 * feature off to make the activity behave as on a TV, and the QR tests also run with the "land"
 * qualifier. QrVenceTest overrides vidaCodigo to 2 seconds, which the base class passes to the
 * stub server, so a code expires within the test.
 */
package cl.lormenex.tv

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class LoginTest : Prueba() {
    private fun escribir(a: LoginActivity, usuario: String, clave: String) {
        a.findViewById<EditText>(R.id.usuario).setText(usuario)
        a.findViewById<EditText>(R.id.clave).setText(clave)
    }
    private fun visible(a: LoginActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test fun sesionGuardadaPasaDelSplashAlCanal() {
        sesionGuardada()
        Prefs.guardarUltimo(app, "canal", 201)
        val a = abrir<LoginActivity>()
        assertTrue(visible(a, R.id.splash))
        assertNull(siguiente(a))
        // No screen opens until 1300 ms of main clock have passed; then CanalesActivity opens with
        // the saved last channel 201 as "resumir_canal".
        idle(1300)
        val i = siguiente(a)!!
        assertEquals(CanalesActivity::class.java.name, i.component!!.className)
        assertEquals(201, i.getIntExtra("resumir_canal", -1))
    }

    @Test fun loginEnElCelular() {
        servidor.favoritos[ana] = mutableSetOf(301)
        val a = abrir<LoginActivity>()
        hasta { visible(a, R.id.portada_imagen) }
        assertFalse(visible(a, R.id.panel_qr))
        a.clic(R.id.entrar)
        assertEquals("Escribe tu usuario y tu contraseña.", a.texto(R.id.aviso))
        // The user is typed with spaces around it and the login must still succeed.
        escribir(a, " $ana ", "clave123")
        a.clic(R.id.entrar)
        assertFalse(visible(a, R.id.aviso))
        a.clic(R.id.entrar)
        hasta { siguiente(a)?.component?.className == CanalesActivity::class.java.name }
        assertEquals("Ana Rojas (Plan Full)", Sesion.usuario)
        assertEquals(8 to 4, Sesion.canales.size to Sesion.categorias.size)
        assertEquals(setOf(301), Sesion.favoritos)
        // Clearing the token in memory and then loading Prefs shows that the session, with a token
        // the server knows, was saved.
        Sesion.token = ""
        assertTrue(Prefs.cargarSesion(app))
        assertTrue(servidor.sesiones.containsKey(Sesion.token))
    }

    @Test fun claveMalaEnElCelular() {
        val a = abrir<LoginActivity>()
        escribir(a, ana, "otra")
        a.clic(R.id.entrar); a.clic(R.id.entrar)
        val texto = "Cuenta incorrecta. Revisa tu usuario y contraseña."
        // The phone shows its own text for a wrong password, both in the warning and as a toast,
        // and saves no session.
        hasta { a.texto(R.id.aviso) == texto }
        assertEquals(texto, ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.cargarSesion(app))
    }

    @Test fun loginEnLaTeleMuestraElMensajeDelServidor() {
        tele(true)
        val a = abrir<LoginActivity>()
        escribir(a, ana, "otra")
        // On TV the first press shows the "Buscando" panel, which is hidden again after 3000 ms of
        // main clock; only then is the server's own message awaited, unlike the phone's text.
        a.clic(R.id.entrar)
        assertEquals("Buscando tu cuenta…", a.texto(R.id.buscando_txt))
        assertTrue(visible(a, R.id.buscando))
        a.clic(R.id.entrar)
        idle(3000)
        assertFalse(visible(a, R.id.buscando))
        a.clic(R.id.entrar)
        hasta { a.texto(R.id.aviso) == "Usuario o contraseña incorrectos." }
        escribir(a, ana, "clave123")
        a.clic(R.id.entrar)
        hasta { siguiente(a) != null }
        assertEquals("Ana Rojas (Plan Full)", Sesion.usuario)
    }

    @Test @Config(qualifiers = "land") fun loginConQrEnLaTele() {
        tele(true)
        val a = abrir<LoginActivity>()
        hasta { a.texto(R.id.qr_pin) != "····" }
        // The default lifetime of 300 seconds is shown as "Vence en 5:00".
        assertEquals("Vence en 5:00", a.texto(R.id.qr_estado))
        a.clic(R.id.qr_otro)
        hasta { a.texto(R.id.qr_estado).startsWith("Vence") }
        val pin = a.texto(R.id.qr_pin)
        idle(3500)
        // After 3.5 seconds of main clock three whole seconds have passed, so 300 becomes 297,
        // shown as 4:57.
        assertEquals("Vence en 4:57", a.texto(R.id.qr_estado))
        assertNull(siguiente(a))
        // activar plays the phone side, authorising the pin with ana's account; polling in 100 ms
        // steps lets the screen see it and finish the login, leaving exactly one session on the
        // server.
        activar(pin)
        hasta(100) { siguiente(a) != null }
        assertEquals(Sesion.token, servidor.sesiones.keys.single())
        assertEquals("Ana Rojas (Plan Full)", Sesion.usuario)
        assertEquals(8, Sesion.canales.size)
    }

    @Test fun elOjoMuestraLaClaveMientrasSeAprieta() {
        val a = abrir<LoginActivity>()
        val clave = a.findViewById<EditText>(R.id.clave)
        val ojo = a.findViewById<View>(R.id.ojito)
        // Pressing the eye, by touch or D-pad centre, shows the password in plain text, and
        // releasing it masks the password again.
        ojo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(clave.transformationMethod is HideReturnsTransformationMethod)
        ojo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(clave.transformationMethod is PasswordTransformationMethod)
        ojo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(clave.transformationMethod is HideReturnsTransformationMethod)
        ojo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(clave.transformationMethod is PasswordTransformationMethod)
    }

    @Test fun recuperarYCrearCuenta() {
        val a = abrir<LoginActivity>()
        a.clic(R.id.recuperar)
        val web = siguiente(a)!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // On a phone "recuperar" opens WebActivity with the site address; on a TV "crear" instead
        // shows a dialog with the address and a QR image and opens no screen.
        assertEquals("https://app.portal.example/recuperar/" to "Recuperar clave",
            web.getStringExtra("url") to web.getStringExtra("titulo"))
        tele(true)
        a.clic(R.id.crear)
        assertEquals("CREAR TU CUENTA", dialogo().texto(R.id.cartel_titulo))
        assertEquals("https://www.portal.example/registro/", dialogo().texto(R.id.cartel_url))
        hasta { dialogo().findViewById<ImageView>(R.id.cartel_qr).drawable != null }
        dialogo().clic(R.id.cartel_volver)
        assertNull(siguiente(a))
    }
}

/** Un código QR que vence se cambia por otro. */
class QrVenceTest : Prueba() {
    override val vidaCodigo = 2

    @Test @Config(qualifiers = "land") fun codigoVencidoSeReemplaza() {
        tele(true)
        val a = abrir<LoginActivity>()
        hasta { a.texto(R.id.qr_pin) != "····" }
        val pin = a.texto(R.id.qr_pin)
        // Both a real sleep and 2500 ms of main clock pass, so the code has expired on both
        // clocks; the screen shows that it is renewing and later a different pin.
        Thread.sleep(2100)
        idle(2500)
        assertEquals("Renovando código…", a.texto(R.id.qr_estado))
        idle(500)
        hasta { a.texto(R.id.qr_pin) != pin && a.texto(R.id.qr_estado).startsWith("Vence") }
    }
}
