package cl.lormenex.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ServidorFalso
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Base de las pruebas: el servidor de stubs/ en un puerto libre, con Api apuntado a él. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var servidor: ServidorFalso
    open val vidaCodigo = 300
    val app get() = RuntimeEnvironment.getApplication()
    val ana = "ana@correo.cl"

    @Before fun arrancar() {
        servidor = ServidorFalso(0, vidaCodigo).iniciar()
        System.setProperty("lormenex.api", servidor.base)
        Sesion.token = ""; Sesion.uuid = ""; Sesion.usuario = ""; Sesion.via = ""
        Sesion.canales = emptyList(); Sesion.categorias = emptyList(); Sesion.listaActual = emptyList()
        Sesion.favoritos = emptySet(); Sesion.canalMovilActivo = -1; Sesion.reanudarEnMovil = -1
        Sesion.pistaMostrada = false
        tele(false)
    }

    @After fun parar() = servidor.detener()

    fun tele(si: Boolean) = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !si)

    /** Corre el hilo principal, adelantando su reloj ms milisegundos. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Espera en tiempo real a los hilos de trabajo, corriendo el hilo principal, hasta que se cumpla. */
    fun hasta(pasoMs: Long = 0, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < fin) { "no se cumplió a tiempo" }
            Thread.sleep(20); idle(pasoMs)
        }
    }

    /** Sesión guardada de Ana, como la deja un login (token válido en el servidor). */
    fun sesionGuardada(listas: Boolean = false) {
        Sesion.token = Api.ingresar(ana, "clave123", "equipo-1", "prueba").first
        Sesion.uuid = "equipo-1"
        Prefs.guardarSesion(app, Sesion.token, "equipo-1", "")
        if (listas) { Sesion.categorias = Api.categorias(); Sesion.canales = Api.canales() }
    }

    inline fun <reified T : Activity> abrir(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(app, T::class.java)).setup().get()

    fun siguiente(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    fun esperarPantalla(a: Activity): Intent {
        var i: Intent? = null
        hasta { i = siguiente(a); i != null }
        return i!!
    }
    fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.clic(id: Int) = findViewById<View>(id).performClick()
    fun Activity.clic(id: Int) = findViewById<View>(id).performClick()
    fun dialogo(): View = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content)

    /** El lado del celular del QR: autoriza el código con la cuenta de Ana. */
    fun activar(pin: String) {
        val c = URL(servidor.base + "/activar").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("pin=$pin&usuario=$ana&clave=clave123".toByteArray()) }
        check(c.responseCode == 200)
    }
}
