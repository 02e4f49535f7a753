/*
 * Plays one entry of Sesion.listaActual full screen with an ExoPlayer and overlays an info strip
 * with the channel number, its neighbours, the current programme and the weather. Remote keys,
 * swipes, taps and the side arrows all end in poner(), which wraps the index, swaps the media item
 * and opens the strip, or in mostrarFranja() alone, which shows info or a preview without touching
 * playback. Weather and EPG lookups run on a single background thread and post their results to a
 * main-thread Handler, which also owns every hide timer. The player is built in onCreate, released
 * in onStop and rebuilt for the same index in onStart.
 */
package cl.lormenex.tv

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Reproductor fullscreen. Funciona igual en el control remoto y en el celular:
 *
 *  - Control remoto: ▲▼ cambian de canal, OK muestra la información,
 *    ◀▶ previsualizan sin cortar el canal que se está viendo, BACK vuelve.
 *  - Celular / tablet: swipe vertical = subir/bajar canal, tap = información,
 *    flechas laterales al dedo, rotar a vertical vuelve al listado.
 */
class ReproductorActivity : Activity() {

    private lateinit var vista: PlayerView
    private lateinit var osd: LinearLayout
    private lateinit var osdNumero: TextView
    private lateinit var osdCategoria: TextView
    private lateinit var osdCanal: TextView
    private lateinit var osdPrograma: TextView
    private lateinit var osdBarra: ProgressBar
    private lateinit var osdResta: TextView
    private lateinit var osdAntes: TextView
    private lateinit var osdAhora: TextView
    private lateinit var osdDespues: TextView
    private lateinit var osdTemp: TextView
    private lateinit var osdClima: TextView
    private lateinit var flechaIzq: TextView
    private lateinit var flechaDer: TextView
    private lateinit var pista: TextView
    /**
     * Null between onStop and the next onStart, and every use goes through ?. so channel changes
     * made while stopped load nothing.
     */
    private var player: ExoPlayer? = null

    /**
     * Position in Sesion.listaActual of the channel playing; poner() wraps it into 0..size-1,
     * while canalActual() reads it with getOrNull in case it is out of range.
     */
    private var indice = 0
    private var vistaPrevia = 0 // canal que se está "navegando" con ◀▶ sin entrar
    private var ultimoBack = 0L
    private var gestos: GestureDetector? = null
    /**
     * Written on the background thread in onCreate and read by pintarClimaOsd(); a blank value
     * hides the weather views.
     */
    private var climaTemp = ""
    private var climaCond = ""

    /**
     * Set by poner() to the index being left, only when the channel really changes; stays -1 until
     * then.
     */
    private var canalPrevio = -1

    /**
     * Every view update coming from background work and every hide timer goes through this
     * main-thread handler, so removeCallbacks can cancel a pending hide.
     */
    private val enPantalla = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks(esconderOsd) cancels any hide posted earlier by
     * mostrarFranja or by the ready listener.
     */
    private val esconderOsd = Runnable { osd.visibility = View.GONE }
    private val esconderFlechas = Runnable {
        flechaIzq.visibility = View.GONE
        flechaDer.visibility = View.GONE
    }
    /**
     * Id of the channel shown in the strip; pedirEpg() drops answers whose channel no longer
     * matches it.
     */
    private var idEnFranja = -1
    /**
     * mostrarFranja() clears it, so poner() must set it after calling mostrarFranja() for the
     * ready listener to act.
     */
    private var trasPoner = false   // la franja es la de poner(): se esconde 2.5 s tras quedar listo
    /**
     * One thread, so weather and EPG requests run one at a time in the order they were submitted.
     */
    private val hilo = Executors.newSingleThreadExecutor()

    private val seToca: Boolean
        get() = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reproductor)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        vista = findViewById(R.id.video)
        osd = findViewById(R.id.osd)
        osdNumero = findViewById(R.id.osd_numero)
        osdCategoria = findViewById(R.id.osd_categoria)
        osdCanal = findViewById(R.id.osd_canal)
        osdPrograma = findViewById(R.id.osd_programa)
        osdBarra = findViewById(R.id.osd_barra)
        osdResta = findViewById(R.id.osd_resta)
        osdAntes = findViewById(R.id.osd_antes)
        osdAhora = findViewById(R.id.osd_ahora)
        osdDespues = findViewById(R.id.osd_despues)
        osdTemp = findViewById(R.id.osd_temp)
        osdClima = findViewById(R.id.osd_clima)
        flechaIzq = findViewById(R.id.flecha_izq)
        flechaDer = findViewById(R.id.flecha_der)
        pista = findViewById(R.id.pista)

        // Defaults to 0; an out-of-range value is wrapped by poner(indice) below.
        indice = intent.getIntExtra("indice", 0)

        hilo.execute {
            val c = Api.clima()
            // A null result or a temperature of 0 leaves climaTemp blank, so the weather stays
            // hidden.
            if (c != null && c.temp != 0) {
                climaTemp = "${c.temp}°"
                climaCond = c.condicion.ifBlank { c.lugar }
                // Only repainted if the strip is open; otherwise the next mostrarFranja() call
                // paints it.
                enPantalla.post { if (osd.visibility == View.VISIBLE) pintarClimaOsd() }
            }
        }

        // The player must exist before poner() so its player?.apply actually loads the stream.
        crearPlayer()
        if (seToca) prepararDedo()
        poner(indice)
    }

    @OptIn(UnstableApi::class)
    private fun crearPlayer() {
        // Min buffer 2 s, max 20 s, playback starts after 0.8 s of buffered media and resumes
        // after 1.5 s following a rebuffer.
        val carga = DefaultLoadControl.Builder().setBufferDurationsMs(2000, 20000, 800, 1500).build()
        val p = ExoPlayer.Builder(this).setLoadControl(carga).build()
        vista.player = p
        p.playWhenReady = true
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(estado: Int) {
                // Hides the strip that poner() opened 2.5 s after the stream is ready. A strip opened
                // later (info, preview) keeps its own time, also when a rebuffer ends.
                if (estado == Player.STATE_READY && trasPoner) enPantalla.postDelayed(esconderOsd, 2500L)
            }
            override fun onPlayerError(error: PlaybackException) {
                // mostrarMensaje() cancels any pending hide, so the error text is not removed by
                // an earlier timer.
                mostrarMensaje("${canalActual()?.nombre ?: "Este canal"} · no se pudo reproducir")
            }
        })
        player = p
    }

    override fun onStart() {
        super.onStart()
        // On the first start the player from onCreate already exists; after onStop released it,
        // this rebuilds it and reloads the same channel.
        if (player == null) {
            crearPlayer()
            poner(indice)
        }
    }

    // Si el usuario voltea el celular a vertical, vuelve al listado y recuerda el canal.
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Portrait stores the current channel id (-1 if none) for the list screen and closes;
        // other orientations only reach super.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            Sesion.reanudarEnMovil = canalActual()?.id ?: -1
            finish()
        }
    }

    // ---------------- Interacción en pantalla táctil ----------------

    private fun prepararDedo() {
        // Each arrow moves one channel, wrapping at the ends inside poner(), and restarts the
        // arrows' 3 s hide timer.
        flechaIzq.setOnClickListener { poner(indice - 1); mostrarFlechas() }
        flechaDer.setOnClickListener { poner(indice + 1); mostrarFlechas() }

        gestos = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                mostrarFlechas()
                // Shows the current channel as normal info for 6 s, never as a preview.
                mostrarFranja(indice, 6000, false)
                return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // Without a start event the fling cannot be measured, so it is not consumed.
                val ref = e1 ?: return false
                val dx = e2.x - ref.x
                val dy = e2.y - ref.y
                // The dominant axis decides the direction. Moves under MINIMO px on that axis are
                // ignored.
                if (abs(dy) > abs(dx)) {
                    if (abs(dy) < MINIMO) return false
                    // arriba = canal siguiente, abajo = anterior (como un TV con perilla)
                    poner(if (dy < 0) indice + 1 else indice - 1)
                    return true
                }
                if (abs(dx) < MINIMO) return false
                // por si el usuario desliza horizontal: también avanza
                poner(if (dx < 0) indice + 1 else indice - 1)
                return true
            }
        })
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(evento: MotionEvent): Boolean {
        // On devices without touch gestos is null, so every event goes to super.
        if (gestos?.onTouchEvent(evento) == true) return true
        return super.onTouchEvent(evento)
    }

    private fun mostrarFlechas() {
        // Does nothing on devices without a touchscreen.
        if (!seToca) return
        flechaIzq.visibility = View.VISIBLE
        flechaDer.visibility = View.VISIBLE
        // Cancelling first makes repeated taps keep the arrows visible until 3 s after the last
        // one.
        enPantalla.removeCallbacks(esconderFlechas)
        enPantalla.postDelayed(esconderFlechas, 3000)
    }

    // ---------------- Control remoto ----------------

    override fun onKeyDown(codigo: Int, evento: KeyEvent?): Boolean {
        when (codigo) {
            // Up moves to index+1 and down to index-1; left/right only move the preview.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { poner(indice + 1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { poner(indice - 1); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { previsualizar(-1); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { previsualizar(1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // si está navegando otro canal, OK entra a ese; si no, muestra info
                if (vistaPrevia != indice) poner(vistaPrevia) else mostrarFranja(indice, 6000, false)
                return true
            }
            // BACK closes at once; keys not listed here go to super.
            KeyEvent.KEYCODE_BACK -> { finish(); return true }
        }
        return super.onKeyDown(codigo, evento)
    }

    private fun previsualizar(delta: Int) {
        val lista = Sesion.listaActual
        if (lista.isEmpty()) return
        // The double modulo keeps negatives in range: size 5, vistaPrevia 0, delta -1 gives (-1 +
        // 5) % 5 = 4.
        vistaPrevia = ((vistaPrevia + delta) % lista.size + lista.size) % lista.size
        // mientras se navega no se corta el canal que se está viendo
        mostrarFranja(vistaPrevia, 8000, vistaPrevia != indice)
    }

    // ---------------- Cambiar de canal ----------------

    private fun canalActual(): Api.Canal? = Sesion.listaActual.getOrNull(indice)

    private fun poner(i: Int) {
        val lista = Sesion.listaActual
        if (lista.isEmpty()) { mostrarMensaje("No hay canales para mostrar."); return }
        // Same wrap as the preview: size 3, i = -1 gives 2, i = 3 gives 0.
        val nuevo = ((i % lista.size) + lista.size) % lista.size
        if (nuevo != indice) canalPrevio = indice
        indice = nuevo
        // Resetting the preview makes the next OK show info instead of switching again.
        vistaPrevia = indice
        val canal = lista[indice]
        // The 4 s hide and the 2.5 s after-ready hide are both queued, so the strip closes at
        // whichever comes first.
        mostrarFranja(indice, 4000, false)
        trasPoner = true
        // la primera vez en celular, enseña que se desliza
        if (seToca && !Sesion.pistaMostrada) {
            // Set before showing the hint, so it appears only while the flag has not yet been set.
            Sesion.pistaMostrada = true
            pista.visibility = View.VISIBLE
            enPantalla.postDelayed({ pista.visibility = View.GONE }, 4000)
        }
        // Runs even when the index did not change, so choosing the same channel reloads its
        // stream.
        player?.apply {
            setMediaItem(MediaItem.fromUri(canal.url))
            prepare()
            play()
        }
    }

    // ---------------- Franja informativa ----------------

    private fun mostrarFranja(idx: Int, ocultarEn: Long, esPreview: Boolean) {
        val lista = Sesion.listaActual
        // An out-of-range index leaves the strip as it is.
        val canal = lista.getOrNull(idx) ?: return
        idEnFranja = canal.id
        trasPoner = false
        osd.visibility = View.VISIBLE
        // The number shown is 1-based.
        osdNumero.text = (idx + 1).toString()
        osdCategoria.text = canal.categoriaNombre
        osdCanal.text = canal.nombre
        // Placeholder until pedirEpg() answers for this same channel.
        osdPrograma.text = "Buscando programacion…"
        osdBarra.progress = 0
        osdResta.text = ""

        // agenda de ▲▼
        if (lista.size > 1) {
            osdDespues.text = lista[(idx + 1) % lista.size].nombre + "  ▲"
            osdAntes.text = "▼  " + lista[(idx - 1 + lista.size) % lista.size].nombre
        } else { osdAntes.text = ""; osdDespues.text = "" }

        if (esPreview) {
            osdAhora.text = "▶  Aprieta OK para ver este canal"
            osdAhora.setTextColor(0xFF3B82F6.toInt())
        } else {
            osdAhora.text = "${idx + 1} de ${lista.size}"
            osdAhora.setTextColor(0xFFE2E8F0.toInt())
        }

        pintarClimaOsd()
        pedirEpg(canal)
        enPantalla.removeCallbacks(esconderOsd)
        // A non-positive delay leaves the strip open until something else hides it.
        if (ocultarEn > 0) enPantalla.postDelayed(esconderOsd, ocultarEn)
    }

    private fun pintarClimaOsd() {
        // No temperature hides both views; a blank condition hides only the condition text.
        if (climaTemp.isBlank()) {
            osdTemp.visibility = View.GONE
            osdClima.visibility = View.GONE
        } else {
            osdTemp.visibility = View.VISIBLE
            osdClima.visibility = if (climaCond.isBlank()) View.GONE else View.VISIBLE
            osdTemp.text = climaTemp
            osdClima.text = climaCond
        }
    }

    private fun pedirEpg(canal: Api.Canal) {
        // The id is captured now so the answer can be matched against idEnFranja once it arrives.
        val queCanal = canal.id
        hilo.execute {
            val g = Api.epg(queCanal)
            enPantalla.post {
                if (idEnFranja != queCanal) return@post // ya cambió de canal
                // Nothing at all shows a no-schedule text, a current programme shows its progress
                // and minutes left, and only a next programme shows it as coming up.
                if (g == null || (g.ahora.isBlank() && g.siguiente.isBlank())) {
                    osdPrograma.text = "Sin programación disponible"
                    osdBarra.progress = 0
                    osdResta.text = ""
                } else if (g.ahora.isNotBlank()) {
                    osdPrograma.text = g.ahora
                    osdBarra.progress = g.progreso
                    // Zero or negative minutes leave the remaining-time text empty.
                    osdResta.text = if (g.restaMin > 0) "quedan ${g.restaMin} min" else ""
                } else {
                    osdPrograma.text = "A continuación: " + g.siguiente
                    osdBarra.progress = 0
                    osdResta.text = ""
                }
            }
        }
    }

    /**
     * Reuses the strip, leaving the number, category and neighbours from before and removing the
     * pending hide.
     */
    private fun mostrarMensaje(texto: String) {
        osd.visibility = View.VISIBLE
        osdCanal.text = texto
        osdPrograma.text = ""
        osdResta.text = ""
        osdBarra.progress = 0
        enPantalla.removeCallbacks(esconderOsd)
    }

    override fun onStop() {
        super.onStop()
        // Released on every stop; onStart builds a new one when the activity comes back.
        player?.release()
        player = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow stops the thread, and queued weather or EPG tasks do not run.
        hilo.shutdownNow()
    }

    companion object {
        private const val MINIMO = 90 // px mínimos para que cuente un deslizamiento
    }
}
