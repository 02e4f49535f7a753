package cl.lormenex.tv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Arranca la app en su anfitrión, Robolectric: abre la actividad lanzadora del manifiesto contra
 * el servidor de -Dlormenex.api, sigue las pantallas que se abren y muestra la última con sus
 * textos. No es una prueba (el comando de pruebas no lo corre); ver README.
 */
@RunWith(RobolectricTestRunner::class)
class Lanzador {
    @Test fun abrir() {
        val app = RuntimeEnvironment.getApplication()
        var intento = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var pantalla: Activity? = null
        while (intento != null) {
            @Suppress("UNCHECKED_CAST")
            val clase = Class.forName(intento.component!!.className) as Class<Activity>
            pantalla = Robolectric.buildActivity(clase, intento).setup().get()
            repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            intento = shadowOf(pantalla).nextStartedActivity
        }
        println("Pantalla: " + pantalla!!.javaClass.simpleName)
        textos(pantalla.window.decorView)
    }

    private fun textos(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) textos(v.getChildAt(i))
    }
}
