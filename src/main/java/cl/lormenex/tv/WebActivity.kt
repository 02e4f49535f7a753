/*
 * Shows a web page inside the app. onCreate reads the title and address from the launching
 * intent's extras, using fixed defaults when either is absent, and loads the page in a WebView
 * with JavaScript and DOM storage enabled. A progress bar is shown when each page starts loading
 * and hidden when it finishes. The back key walks the WebView's history before closing the screen.
 */
package cl.lormenex.tv

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Navegador mínimo in-app (WebView). Barra simple con cerrar y botón ATRÁS del control.
 */
class WebActivity : Activity() {

    /**
     * Lateinit and assigned only in onCreate, so onBackPressed relies on onCreate having run
     * first.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web)

        web = findViewById(R.id.web_vista)
        val carga = findViewById<ProgressBar>(R.id.web_carga)
        findViewById<TextView>(R.id.web_titulo).text = intent.getStringExtra("titulo") ?: "Portal Ejemplo"
        findViewById<Button>(R.id.web_cerrar).setOnClickListener { finish() }

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                carga.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String?) {
                carga.visibility = View.GONE
            }
        }
        web.loadUrl(intent.getStringExtra("url") ?: "https://portal.example")
    }

    // ATRÁS del control: retrocede por el historial antes que cerrar la vista.
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
