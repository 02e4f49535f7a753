/*
 * Robolectric tests of WebActivity and CanalAdapter. For WebActivity, the title and URL come from
 * the extras, and the loading view follows the WebViewClient page callbacks. Back steps through
 * the history, and a fixed portal page opens when no extras are given. For CanalAdapter, the rows
 * are rebound after cambiar swaps its list.
 */
package cl.lormenex.tv

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebYAdaptadorTest : Prueba() {
    @Test fun navegadorInterno() {
        val a = abrir<WebActivity>(Intent(app, WebActivity::class.java)
            .putExtra("url", "https://app.portal.example/recuperar/").putExtra("titulo", "Recuperar clave"))
        val web = a.findViewById<WebView>(R.id.web_vista)
        assertEquals("Recuperar clave", a.texto(R.id.web_titulo))
        assertEquals("https://app.portal.example/recuperar/", shadowOf(web).lastLoadedUrl)
        val carga = a.findViewById<View>(R.id.web_carga)
        web.webViewClient.onPageStarted(web, "https://app.portal.example/otra", null)
        assertEquals(View.VISIBLE, carga.visibility)
        web.webViewClient.onPageFinished(web, "https://app.portal.example/otra")
        assertEquals(View.GONE, carga.visibility)
        // With history available, back calls goBack once and leaves the activity open.
        shadowOf(web).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1 to false, shadowOf(web).goBackInvocations to a.isFinishing)
        a.clic(R.id.web_cerrar)
        assertTrue(a.isFinishing)
        // Without extras the activity falls back to the portal title and address.
        val portal = abrir<WebActivity>()
        assertEquals("Portal Ejemplo", portal.texto(R.id.web_titulo))
        assertEquals("https://portal.example", shadowOf(portal.findViewById<WebView>(R.id.web_vista)).lastLoadedUrl)
    }

    @Test fun adaptadorSimpleDeCanales() {
        sesionGuardada(listas = true)
        val adaptador = CanalAdapter(app, Sesion.canales)
        val fila = adaptador.getView(2, null, FrameLayout(app))
        assertEquals("Deportes Uno", fila.texto(R.id.nombre))
        // cambiar replaces the whole list, and the old row passed as convertView is rebound to the
        // new first channel.
        adaptador.cambiar(Sesion.canales.take(1))
        assertEquals(1, adaptador.count)
        assertEquals("Noticias 24", adaptador.getView(0, fila, null).texto(R.id.nombre))
    }
}
