package cl.lormenex.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * LoginActivity — la primera pantalla.
 *   [splash] -> si hay sesión guardada en Prefs: directo a CanalesActivity
 *               si no: aparece el login.
 *
 * Login (cuando no hay sesión):
 *  - Tele: usuario + clave + botón "ENTRAR", y un código QR en el panel
 *          derecho que se consulta cada 3s.
 *  - Móvil/Tablet: usuario + clave, sin QR.
 *
 * Si el login es exitoso, trae categorías y canales y navega a CanalesActivity.
 */
class LoginActivity : Activity() {

    /**
     * A single worker thread, so network calls (login, QR polling, channel loading) run one at a
     * time in the order they were submitted. It is shut down in onDestroy.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    /**
     * Every view update from the worker thread is posted here. onDestroy clears it, which drops
     * the pending splash, countdown and polling runnables.
     */
    private val enPantalla = Handler(Looper.getMainLooper())

    private val esVertical: Boolean get() =
        resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
    /**
     * A device with no touchscreen feature is treated as a TV. This choice decides QR vs no QR,
     * entrar() vs entrarMovil(), and dialog vs WebView.
     */
    private val esTelevisor: Boolean get() =
        !packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Si ya hay una sesión guardada, saltar el login.
        if (Prefs.cargarSesion(this)) {
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            setContentView(R.layout.login)   // mostrar el splash sólo un momento
            // The login layout is inflated too, so the splash takes focus instead of the user
            // field.
            findViewById<View>(R.id.splash)?.apply {
                isFocusableInTouchMode = true
                requestFocus()
            }
            // Same 1300 ms as the splash hide below, so both paths show the splash for the same
            // time.
            enPantalla.postDelayed({ irAGrilla() }, 1300)   // splash corto (~1.3s)
            return
        }

        // Sin sesión: mostrar el login.
        armarLogin()
        // Esconder el splash al terminar la animación (~1.3s)
        findViewById<View>(R.id.splash).let { sp ->
            enPantalla.postDelayed({ sp.visibility = View.GONE }, 1300)
        }
    }

    // ============================================================== //
    //  LOGIN                                                          //
    // ============================================================== //
    private lateinit var campoUsuario: EditText     // usuario de la cuenta
    private lateinit var campoClave: EditText
    private lateinit var boton: Button
    private lateinit var aviso: TextView
    private lateinit var buscando: ProgressBar      // rueda mientras se busca la cuenta
    private lateinit var buscandoTxt: TextView      // "Buscando tu cuenta…" bajo la rueda
    private lateinit var ojito: Button              // ojo: mantener para ver la clave
    private var listo = false                       // todo completo -> el botón entra
    private var claveVisible = false
    /**
     * Kept enabled so the D-pad can still focus it. The `listo` flag, not isEnabled, decides what
     * a click does.
     */
    private fun apagarBoton() {
        listo = false
        // Mantener el boton habilitado para que pueda recibir foco en TV,
        // pero pintarlo "apagado" (semi-transparente).
        boton.isEnabled = true
        boton.setTextColor(0x66FFFFFF)
        pintarBotonFondo()
    }
    private fun prenderBoton() {
        listo = true
        boton.isEnabled = true
        boton.setTextColor(Color.WHITE)
        pintarBotonFondo()
        boton.requestFocus()
    }
    private fun pintarBotonFondo() {
        boton.background = GradientDrawable().apply {
            cornerRadius = 8f
            setColor(if (listo) 0xFF2563EB.toInt() else 0xFF1E293B.toInt())
            if (boton.hasFocus()) setStroke(4, 0xFF60A5FA.toInt())
        }
    }
    private var pin: TextView? = null
    private var estadoQr: TextView? = null
    private var imagenQr: ImageView? = null   // QR del código
    private var otroCodigo: Button? = null    // generar otro código
    private var segundos = 0
    private var cuenta: Runnable? = null   // la cuenta regresiva que corre (una sola a la vez)
    private var vigilando = false
    private var codigo: Api.Codigo? = null

    private fun armarLogin() {
        setContentView(R.layout.login)
        // Teclado escondido al entrar a la pantalla.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        campoUsuario = findViewById(R.id.usuario)
        campoClave   = findViewById(R.id.clave)
        boton        = findViewById(R.id.entrar)
        aviso        = findViewById(R.id.aviso)
        buscando     = findViewById(R.id.buscando)
        buscandoTxt  = findViewById(R.id.buscando_txt)
        ojito        = findViewById(R.id.ojito)
        pin          = findViewById(R.id.qr_pin)
        estadoQr     = findViewById(R.id.qr_estado)
        imagenQr     = findViewById(R.id.qr_caja)
        otroCodigo   = findViewById(R.id.qr_otro)
        val versionLbl = findViewById<TextView?>(R.id.version)
        versionLbl?.text = (
            "OK = entrar" +
            "   ·   DERECHA en la clave = ver" +
            "   ·   v" + Sesion.VERSION
        )

        apagarBoton()
        // Same colors as pintarBotonFondo(). The focus argument is used because focus is changing
        // at this moment. Keep both in sync.
        boton.setOnFocusChangeListener { _, tiene ->
            boton.background = GradientDrawable().apply {
                cornerRadius = 8f
                setColor(if (listo) 0xFF2563EB.toInt() else 0xFF1E293B.toInt())
                if (tiene) setStroke(4, 0xFF60A5FA.toInt())
            }
        }
        boton.setOnClickListener {
            if (listo) { if (esTelevisor) entrar() else entrarMovil() } else verificarCuenta()
        }

        otroCodigo?.setOnClickListener { pedirCodigo() }

        // El ojo muestra la clave mientras se mantiene apretado,
        // con el control remoto (OK) o con el táctil.
        ojito.setOnKeyListener { _, key, ev ->
            when (key) {
                // Consuming DOWN and UP makes the password visible only while OK is held. Key
                // repeats call mostrarClave(true) again and return at once.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (ev.action) {
                    KeyEvent.ACTION_DOWN -> { mostrarClave(true); true }
                    KeyEvent.ACTION_UP   -> { mostrarClave(false); true }
                    else -> false
                }
                else -> false
            }
        }
        ojito.setOnTouchListener { v, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> { mostrarClave(true); true }
                // CANCEL also hides the password, so it cannot stay visible after a cancelled
                // gesture. performClick keeps accessibility click handling.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { mostrarClave(false); v.performClick(); true }
                else -> false
            }
        }

        findViewById<Button?>(R.id.recuperar)?.setOnClickListener {
            if (esTelevisor) abrirCartel("clave") else abrirEnlace("https://app.portal.example/recuperar/")
        }
        findViewById<Button?>(R.id.crear)?.setOnClickListener {
            if (esTelevisor) abrirCartel("crear") else abrirEnlace("https://www.portal.example/registro/")
        }

        campoClave.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { verificarCuenta(); true } else false
        }

        val panelQr = findViewById<View?>(R.id.panel_qr)
        // En celular/tablet el QR no aparece (en el TV es para entrar sin
        // teclear); en su lugar va la imagen de portada de la app.
        if (!esTelevisor) {
            panelQr?.visibility = View.GONE
            val portada = findViewById<ImageView?>(R.id.portada_imagen)
            hilo.execute {
                val url = Api.portadaLogin()
                enPantalla.post {
                    if (url != null && portada != null) {
                        portada.visibility = View.VISIBLE
                        Logos.poner(portada, url)
                        // Cuadrado: el ancho del panel
                        portada.post {
                            val ancho = portada.width
                            if (ancho > 0) portada.layoutParams = portada.layoutParams.apply { height = ancho }
                        }
                    }
                }
            }
        }
        val raiz = findViewById<View>(R.id.login_root)
        // Fires on every layout pass. The keyboard counts as open when the hidden strip below the
        // visible frame is over 15% of the root height. For example, root 1080 with r.bottom 700
        // gives 380 > 162, so it is open.
        raiz.viewTreeObserver.addOnGlobalLayoutListener {
            val r = android.graphics.Rect()
            raiz.getWindowVisibleDisplayFrame(r)
            val altoTotal = raiz.rootView.height
            val tecladoAlto = altoTotal - r.bottom
            val tecladoAbierto = tecladoAlto > altoTotal * 0.15
            // En el televisor mostramos u ocultamos el panel QR según
            // si el teclado está abierto. En móvil lo dejamos como está
            // (en móvil no hay panel QR de todos modos).
            if (esTelevisor && panelQr != null) {
                panelQr.visibility = if (tecladoAbierto) View.GONE else View.VISIBLE
            }
            // Si el teclado se acaba de cerrar con los dos campos
            // completos, verificar la cuenta automáticamente.
            if (!tecladoAbierto && tecladoEstaba && !listo) {
                if (campoUsuario.text.isNotEmpty() && campoClave.text.isNotEmpty()) {
                    verificarCuenta()
                }
            }
            tecladoEstaba = tecladoAbierto
        }

        // Foco inicial: a la cuenta.
        campoUsuario.requestFocus()

        // En televisor horizontal se muestra el QR + el código en el
        // panel de la derecha.
        if (pin != null && esTelevisor && !esVertical) pedirCodigo()
    }

    /**
     * Starts false when the object is built, so the first layout pass never counts as a keyboard
     * that just closed.
     */
    private var tecladoEstaba = false

    private fun verificarCuenta() {
        val email = campoUsuario.text.toString().trim()
        val clave = campoClave.text.toString()
        // The user is trimmed but the password is not, because spaces may be part of a password.
        if (email.isEmpty() || clave.isEmpty()) {
            mostrar("Escribe tu usuario y tu contraseña.", false); return
        }
        esconderTeclado()
        aviso.visibility = View.GONE
        // En el celular/tablet: solo validar que los campos vengan
        // completos y encender el boton para que lo apriete y entre.
        if (!esTelevisor) { prenderBoton(); return }
        // En el televisor: mostrar "Buscando tu cuenta…" 3 segundos y
        // recién ahí prender el botón.
        buscando.visibility = View.VISIBLE
        buscandoTxt.visibility = View.VISIBLE
        apagarBoton()
        // The button becomes active only after the 3 s delay. Until then a click runs
        // verificarCuenta() again instead of logging in.
        enPantalla.postDelayed({
            buscando.visibility = View.GONE
            buscandoTxt.visibility = View.GONE
            prenderBoton()
        }, 3000L)   // ← 3 segundos exactos
    }

    /** Login desde el celular/tablet, con la rueda de "Buscando tu cuenta…". */
    private fun entrarMovil() {
        val email = campoUsuario.text.toString().trim()
        val clave = campoClave.text.toString()
        if (email.isEmpty() || clave.isEmpty()) {
            mostrar("Escribe tu usuario y tu contraseña.", false); return
        }
        esconderTeclado()
        aviso.visibility = View.GONE
        buscandoTxt.text = "Buscando tu cuenta…"
        buscando.visibility = View.VISIBLE
        buscandoTxt.visibility = View.VISIBLE
        // Disabled so a second press cannot start a parallel login. The error branches enable it
        // again.
        boton.isEnabled = false
        hilo.execute {
            try {
                // Set before ingresar so the same id is sent to the server and saved with the
                // token. idDeEsteEquipo() returns it unchanged on later calls.
                Sesion.uuid = idDeEsteEquipo()
                val (token, via) = Api.ingresar(email, clave, Sesion.uuid, Build.MODEL ?: "Android")
                Sesion.token = token
                Sesion.via = via
                Sesion.usuario = email
                // The session is saved before channels are loaded, so a failed list load in
                // cargarYSeguir() does not log the user out.
                Prefs.guardarSesion(this, token, Sesion.uuid, email)
                enPantalla.post { buscandoTxt.text = "¡Cuenta encontrada!" }
                cargarYSeguir()
            } catch (e: Api.Error) {
                enPantalla.post {
                    buscando.visibility = View.GONE
                    buscandoTxt.visibility = View.GONE
                    buscandoTxt.text = "Buscando tu cuenta…"
                    boton.isEnabled = true
                    mostrar("Cuenta incorrecta. Revisa tu usuario y contraseña.", false)
                }
            } catch (e: Exception) {
                enPantalla.post {
                    buscando.visibility = View.GONE
                    buscandoTxt.visibility = View.GONE
                    buscandoTxt.text = "Buscando tu cuenta…"
                    boton.isEnabled = true
                    mostrar("No hay conexión con el servidor. Revisa tu red.", false)
                }
            }
        }
    }

    /** Muestra la clave mientras ver es true; la vuelve a ocultar con false,
     *  manteniendo la posición del cursor. */
    private fun mostrarClave(ver: Boolean) {
        if (ver == claveVisible) return
        claveVisible = ver
        // Swapping the transformation method moves the cursor, so its end position is restored.
        // The value is clamped to the text length.
        val pos = campoClave.selectionEnd
        campoClave.transformationMethod =
            if (ver) HideReturnsTransformationMethod.getInstance()
            else     PasswordTransformationMethod.getInstance()
        campoClave.setSelection(pos.coerceIn(0, campoClave.text.length))
    }

    /** Cierra el teclado en pantalla si está abierto. */
    private fun esconderTeclado() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
        imm?.hideSoftInputFromWindow(campoClave.windowToken, 0)
    }

    private fun entrar() {
        val email = campoUsuario.text.toString().trim()
        val clave = campoClave.text.toString()
        // Reached only when listo is true, which verificarCuenta() sets after checking that both
        // fields are non-empty.
        boton.isEnabled = false
        mostrar("Entrando…", null)
        hilo.execute {
            try {
                Sesion.uuid = idDeEsteEquipo()
                val (token, via) = Api.ingresar(email, clave, Sesion.uuid, Build.MODEL ?: "Android TV")
                Sesion.token = token
                Sesion.via = via
                Sesion.usuario = email
                Prefs.guardarSesion(this, token, Sesion.uuid, email)
                cargarYSeguir()
            } catch (e: Api.Error) {
                // On the TV the server's own message is shown. The phone flow uses a fixed text
                // instead.
                enPantalla.post { prenderBoton(); mostrar(e.mensaje, false) }
            } catch (e: Exception) {
                enPantalla.post { prenderBoton(); mostrar("No hay conexión con el servidor.\nRevisa la red del televisor.", false) }
            }
        }
    }

    // ---- QR del TV ----
    private fun pedirCodigo() {
        cuenta?.let { enPantalla.removeCallbacks(it) }
        estadoQr?.text = "Pidiendo código…"
        imagenQr?.setImageDrawable(null)
        hilo.execute {
            val c = Api.pedirCodigo(
                idDeEsteEquipo(),
                Build.MODEL ?: "Android TV",
            )
            enPantalla.post {
                // A null result or a blank pin counts as failure. Any previous code in `codigo` is
                // left as it was.
                if (c == null || c.pin.isBlank()) {
                    estadoQr?.text = "No se pudo pedir el código"
                    pin?.text = "····"
                    return@post
                }
                codigo = c
                // segundos is shared. The countdown decrements it down to 0.
                segundos = c.duraSegundos
                pin?.text = c.pin
                estadoQr?.setTextColor(0xFF3B82F6.toInt())
                imagenQr?.let { Logos.poner(it, Api.urlDelQr(c.uuid, c.pin)) }
                cuentaRegresiva()
                // Only one polling loop may exist. Later pedirCodigo calls, for example after
                // "vencido", reuse it instead of starting another.
                if (!vigilando) { vigilando = true; vigilar() }
            }
        }
    }

    private fun cuentaRegresiva() {
        val paso = object : Runnable {
            override fun run() {
                if (isFinishing) return
                if (segundos <= 0) { estadoQr?.text = "Renovando código…"; return }
                // For example, 125 seconds shows "2:05". The loop ends at 0 and stays on
                // "Renovando código…".
                estadoQr?.text = "Vence en ${segundos / 60}:${(segundos % 60).toString().padStart(2, '0')}"
                segundos -= 1
                enPantalla.postDelayed(this, 1000)
            }
        }
        cuenta?.let { enPantalla.removeCallbacks(it) }
        cuenta = paso
        enPantalla.post(paso)
    }

    private fun vigilar() {
        val paso = object : Runnable {
            override fun run() {
                if (isFinishing) return
                val c = codigo
                // With no code the loop stays alive and checks again in 3 s without calling the
                // server. An expired code is still asked about, so the server's "vencido" renews it.
                if (c == null) {          // sin código -> no preguntar
                    enPantalla.postDelayed(this, 3000); return
                }
                // The next poll is scheduled only after the answer arrives on the main thread, so
                // polls never overlap.
                hilo.execute {
                    val r = Api.verificarCodigo(c.uuid, c.pin)
                    enPantalla.post {
                        when (r.estado) {
                            "autorizado" -> {
                                Sesion.uuid = c.uuid
                                Sesion.token = r.token
                                Sesion.via = "qr"
                                // El nombre sale del servidor en cargarYSeguir().
                                Prefs.guardarSesion(this@LoginActivity, r.token, c.uuid, "")
                                estadoQr?.setTextColor(0xFF34D399.toInt())
                                estadoQr?.text = "¡Autorizado! Entrando…"
                                // cargarYSeguir() blocks on the network, so it runs on hilo. The
                                // loop is not rescheduled here, which ends polling after
                                // authorization.
                                hilo.execute { cargarYSeguir() }
                            }
                            "vencido"    -> {
                                pedirCodigo()
                                // seguir vigilando el código nuevo
                                enPantalla.postDelayed(this, 3000)
                            }
                            else         -> enPantalla.postDelayed(this, 3000)   // esperando
                        }
                    }
                }
            }
        }
        enPantalla.postDelayed(paso, 3000)
    }

    /** Con token válido pide las categorías y los canales y entra. */
    private fun cargarYSeguir() {
        // Runs on hilo, because every Api call here blocks. Navigation is posted back to the main
        // thread.
        try {
            Sesion.categorias = Api.categorias()
            Sesion.canales = Api.canales()
            Sesion.favoritos = Api.favoritos()
            // El nombre de la cuenta se pide al servidor.
            val nombre = Api.nombreCuenta()
            // A blank name keeps whatever Sesion.usuario already holds: the typed email, or ""
            // after a QR login.
            if (nombre.isNotBlank()) {
                Sesion.usuario = nombre
                Prefs.guardarSesion(this, Sesion.token, Sesion.uuid, nombre)
            }
            enPantalla.post { irAGrilla() }
        } catch (e: Exception) {
            enPantalla.post {
                buscando.visibility = View.GONE
                buscandoTxt.visibility = View.GONE
                prenderBoton()
                // El token quedó guardado: no se cierra la sesión por un
                // error en la lista.
                mostrar("Entraste, pero no se pudo traer la lista de canales.\nInténtalo de nuevo.", false)
            }
        }
    }

    private fun irAGrilla() {
        val destino = Intent(this, CanalesActivity::class.java)
        // Si la última pantalla fue un canal, se retoma ese canal.
        if (Prefs.ultimaPantalla(this) == "canal")
            destino.putExtra("resumir_canal", Prefs.ultimoCanal(this))
        startActivity(destino)
        // Finishing here means Back from the channel grid does not return to login.
        finish()
    }

    // ---- WebView in-app (recuperar clave / crear cuenta) ----
    private fun abrirEnlace(url: String) {
        // The title is picked by checking whether the URL contains "registro".
        val titulo = if (url.contains("registro")) "Crear cuenta" else "Recuperar clave"
        startActivity(
            Intent(this, WebActivity::class.java)
                .putExtra("url", url)
                .putExtra("titulo", titulo)
        )
    }

    /** Cartel "Escanea con tu celular" con un QR grande, para crear la
     *  cuenta o recuperar la contraseña desde el televisor. */
    private fun abrirCartel(cual: String) {
        val v = layoutInflater.inflate(R.layout.dialog_cartel, null)
        val titulo = v.findViewById<TextView>(R.id.cartel_titulo)
        val desc = v.findViewById<TextView>(R.id.cartel_desc)
        val url = v.findViewById<TextView>(R.id.cartel_url)
        val nota = v.findViewById<TextView>(R.id.cartel_nota)
        val qr = v.findViewById<ImageView>(R.id.cartel_qr)
        if (cual == "crear") {
            titulo.text = "CREAR TU CUENTA"
            desc.text = "La cuenta se crea en el celular o el computador, no en el televisor."
            url.text = "https://www.portal.example/registro/"
            nota.text = "No cierres esta pantalla. Escanea el QR, elige tu plan y paga. Al terminar, el televisor entra solo."
            Logos.poner(qr, Api.urlDelSitio("/qr/registro.png"))
        } else {
            titulo.text = "RECUPERAR TU CONTRASEÑA"
            desc.text = "Se recupera en el celular: escribir un correo con el control remoto es una lata."
            url.text = "https://app.portal.example/recuperar"
            nota.text = "No cierres esta pantalla. Escanea el QR y cambia tu contraseña. Al terminar, vuelve aquí y entra con tu clave nueva."
            Logos.poner(qr, Api.urlDelSitio("/qr/recuperar.png"))
        }
        val dlg = AlertDialog.Builder(this).setView(v).create()
        val volver = v.findViewById<Button>(R.id.cartel_volver)
        // Focus starts on the back button, so a single OK on the remote closes the dialog.
        dlg.setOnShowListener { volver.requestFocus() }   // que el control lo cierre al toque
        volver.setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    private fun mostrar(texto: String, bien: Boolean?) {
        aviso.visibility = View.VISIBLE
        aviso.text = texto
        aviso.setTextColor(
            when (bien) {
                true  -> 0xFF34D399.toInt()
                false -> 0xFFF87171.toInt()
                else  -> 0xFF94A3B8.toInt()
            }
        )
        // En celular/tablet los errores también salen como toast,
        // además del label.
        if (!esTelevisor && bien == false) {
            // On phones and tablets only error messages are also shown as a toast.
            Toast.makeText(this, texto, Toast.LENGTH_LONG).show()
        }
    }

    /** Usa el uuid de la sesión; si no hay, arma uno con el ANDROID_ID
     *  (o con la hora, si el equipo no tiene ANDROID_ID). */
    private fun idDeEsteEquipo(): String {
        // The fallback built from "sinid" plus the time changes on every call until Sesion.uuid
        // holds a value.
        if (Sesion.uuid.isNotBlank()) return Sesion.uuid
        val androidId = android.provider.Settings.Secure.getString(contentResolver,
            android.provider.Settings.Secure.ANDROID_ID)
        return "androidtv-" + (if (!androidId.isNullOrBlank()) androidId else "sinid" + System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()
        enPantalla.removeCallbacksAndMessages(null)
        // Pending network tasks are interrupted. Posts they would make are already removed from
        // enPantalla above.
        hilo.shutdownNow()
    }
}
