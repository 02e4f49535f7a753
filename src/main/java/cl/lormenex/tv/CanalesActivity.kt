package cl.lormenex.tv

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.media3.exoplayer.ExoPlayer

import java.util.Locale
import java.util.concurrent.Executors

/**
 * La pantalla principal. Sidebar de categorías a la izquierda y la grilla de canales
 * a la derecha. Si la lista no está cargada, la baja en segundo plano; si la sesión no
 * vale, vuelve al login, y si falla de otra forma, reintenta.
 */
class CanalesActivity : Activity() {

    /**
     * Every UI change made from work on hilo goes through this handler, so views are only touched
     * on the main thread.
     */
    private val enPantalla = Handler(Looper.getMainLooper())
    /**
     * This is a single thread, so tasks run one at a time in submission order. A favorite toggle
     * or a weather request waits behind any list download already queued.
     */
    private val hilo = Executors.newSingleThreadExecutor()

    private lateinit var listaCategorias: ListView
    private lateinit var grilla: GridView
    private lateinit var titulo: TextView
    private lateinit var subtitulo: TextView
    private var elegida = 0
    private var cargando = false   // bajando las listas: el título queda en "Cargando…"
    // Última vez que se actualizó la lista con la hamburguesa. No se vuelve a pedir
    // antes de un minuto.
    private var ultimaActualizacion = 0L

    // Una "categoría" a mostrar: las reales del servidor más Todos y Favoritos.
    private data class Cat(val id: Int, val nombre: String, val cuantos: Int)
    private val categorias = mutableListOf<Cat>()
    private var canalesMostrados: List<Api.Canal> = emptyList()

    // Ticks: reloj del sidebar cada 30 s, y avance EPG de las filas cada 60 s.
    private val relojTick = object : Runnable {
        override fun run() { pintarReloj(); enPantalla.postDelayed(this, 30_000) }
    }
    private val epgTick = object : Runnable {
        override fun run() { (grilla.adapter as? CanalCardAdapter)?.avanzar(); enPantalla.postDelayed(this, 60_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.canales)

        // Si el nombre de la cuenta falta o no trae el paréntesis, se pide al servidor.
        if (Sesion.usuario.isBlank() || !Sesion.usuario.contains("(")) {
            hilo.execute {
                val n = Api.nombreCuenta()
                if (n.isNotBlank()) { Sesion.usuario = n; Prefs.guardarSesion(this, Sesion.token, Sesion.uuid, n) }
            }
        }

        // Vertical: layout móvil, sin sidebar ni grilla.
        if (esVertical) { armarMovil(); return }

        listaCategorias = findViewById(R.id.categorias)
        grilla = findViewById(R.id.canales)
        titulo = findViewById(R.id.titulo)
        subtitulo = findViewById(R.id.subtitulo)

        if (Sesion.canales.isEmpty()) {
            titulo.text = "Cargando…"
            cargando = true
            hilo.execute {
                try {
                    Sesion.categorias = Api.categorias()
                    Sesion.canales = Api.canales()
                    Sesion.favoritos = Api.favoritos()
                    enPantalla.post {
                        // Posts to the main looper only run after onCreate has returned. This
                        // rebuild therefore always comes after the empty-list setup below, and it
                        // replaces the zero counts shown while loading.
                        cargando = false
                        armarCategorias(); pintarSidebar(); mostrarCategoria(0)
                        listaCategorias.requestFocus()    // D-pad: foco en la primera categoría
                        listaCategorias.setSelection(0)
                        resumirCanal()
                    }
                } catch (e: Api.Error) {
                    Prefs.cerrarSesion(this); Prefs.olvidarUltimo(this)
                    enPantalla.post { startActivity(Intent(this, LoginActivity::class.java)); finish() }
                } catch (e: Exception) {
                    // Si falla la carga, se espera un poco y se vuelve a intentar (si la pantalla sigue viva).
                    enPantalla.postDelayed({ if (!isDestroyed) recreate() }, 3000)
                }
            }
        }

        armarCategorias()
        pintarSidebar()

        // Seleccionar una categoría (navegar) → cambia la grilla; click (OK) → además
        // pasa el foco a la grilla.
        listaCategorias.setOnItemSelectedListener(object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) =
                mostrarCategoria(pos)
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        })
        listaCategorias.setOnItemClickListener { _, _, pos, _ ->
            mostrarCategoria(pos); grilla.requestFocus()
        }
        grilla.setOnItemClickListener { _, _, pos, _ ->
            val c = canalesMostrados.getOrNull(pos) ?: return@setOnItemClickListener
            // ReproductorActivity receives an "indice" that indexes Sesion.listaActual. That list
            // is set to the shown channels so that pos refers to the same channel.
            Sesion.listaActual = canalesMostrados
            Prefs.guardarUltimo(this, "canal", c.id)
            startActivity(Intent(this, ReproductorActivity::class.java).putExtra("indice", pos))
        }
        grilla.setOnItemLongClickListener { _, _, pos, _ ->
            val c = canalesMostrados.getOrNull(pos) ?: return@setOnItemLongClickListener false
            // Returning true consumes the long press, so it does not also count as a click that
            // opens the player.
            alternarFavorito(c); true
        }

        findViewById<android.widget.Button>(R.id.hamburguesa)?.setOnClickListener { menuCuenta() }
        // ⏻: esconder la app a un lado, no cerrarla.
        findViewById<android.view.View>(R.id.apagar_tv)?.setOnClickListener { moveTaskToBack(true) }

        mostrarCategoria(0)
        // Foco directo a la primera categoría al abrir la app (D-pad lista para usar).
        listaCategorias.requestFocus(); listaCategorias.setSelection(0)
        pintarReloj(); pedirClima()
        Prefs.guardarUltimo(this, "grilla", Prefs.ultimoCanal(this))
        resumirCanal()
        // Si había un canal activo en el layout móvil, se retoma en el reproductor.
        val resumir = Sesion.canalMovilActivo
        if (resumir >= 0) {
            // This is cleared before starting the player, so coming back here does not resume the
            // channel again.
            Sesion.canalMovilActivo = -1
            // The lookup uses the same list the player will index. It falls back to the full list
            // when nothing was saved.
            val lista = if (Sesion.listaActual.isNotEmpty()) Sesion.listaActual else Sesion.canales
            val idx = lista.indexOfFirst { it.id == resumir }
            if (idx >= 0) startActivity(Intent(this, ReproductorActivity::class.java).putExtra("indice", idx))
        }
    }

    // Si llega el extra "resumir_canal", se abre ese canal; el extra se consume
    // para no repetir. Con la lista aún vacía espera a que llegue.
    private fun resumirCanal() {
        val seguir = intent.getIntExtra("resumir_canal", -1)
        if (seguir >= 0 && Sesion.canales.isNotEmpty()) {
            intent.removeExtra("resumir_canal")
            val idx = Sesion.canales.indexOfFirst { it.id == seguir }
            if (idx >= 0) {
                // idx was computed in Sesion.canales, so listaActual must be that same list for
                // the index to match.
                Sesion.listaActual = Sesion.canales
                startActivity(Intent(this, ReproductorActivity::class.java).putExtra("indice", idx))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // In portrait only the mobile clock and the player resume. relojTick and epgTick are never
        // posted, so they cannot reach the unassigned grid.
        if (esVertical) { enPantalla.post(relojMovilTick); playerMovil?.playWhenReady = true; return }
        enPantalla.post(relojTick)
        // The first EPG advance comes a minute after resuming, not immediately.
        enPantalla.postDelayed(epgTick, 60_000)
    }

    override fun onPause() {
        super.onPause()
        // Removing all three is harmless whatever the orientation, since removing a runnable that
        // was never posted does nothing.
        enPantalla.removeCallbacks(relojTick)
        enPantalla.removeCallbacks(epgTick)
        enPantalla.removeCallbacks(relojMovilTick)
        playerMovil?.playWhenReady = false
    }

    // Al irse de verdad (no en una rotación) se olvida el canal activo del móvil.
    override fun onStop() {
        super.onStop()
        // isChangingConfigurations is true during a rotation. The active channel then survives, so
        // the landscape instance can hand it to the player.
        if (!isChangingConfigurations) Sesion.canalMovilActivo = -1
    }

    private fun armarCategorias() {
        categorias.clear()
        categorias.add(Cat(0, "Todos los canales", Sesion.canales.size))
        // Only favorites present in Sesion.canales are counted, so ids without a channel do not
        // add to the count.
        val favs = Sesion.canales.count { Sesion.favoritos.contains(it.id) }
        categorias.add(Cat(-1, "Favoritos ★", favs))   // va después de Todos
        Sesion.categorias.forEach { categorias.add(Cat(it.id, it.nombre, it.cuantos)) }
    }

    private fun pintarSidebar() {
        listaCategorias.adapter = android.widget.ArrayAdapter(
            this, R.layout.item_categoria, categorias.map { "${it.nombre}   ${it.cuantos}" },
        )
        // Un adaptador nuevo deja elegida la fila 0 (fuera del modo táctil): se vuelve a la elegida.
        listaCategorias.setSelection(elegida)
    }

    // Ids especiales: 0 = Todos los canales, -1 = Favoritos; el resto son categorías de verdad.
    private fun mostrarCategoria(pos: Int) {
        // A position outside categorias, or any while the lists load, is ignored and leaves the
        // current grid as it is.
        if (cargando) return
        val c = categorias.getOrNull(pos) ?: return
        elegida = pos
        canalesMostrados = when (c.id) {
            -1   -> Sesion.canales.filter { Sesion.favoritos.contains(it.id) } // Favoritos ★
            0    -> Sesion.canales                                              // Todos los canales
            else -> Sesion.canales.filter { it.categoriaId == c.id }           // categoría del servidor
        }
        titulo.text = c.nombre.replace(" ★", "")
        subtitulo.text = when (canalesMostrados.size) {
            0 -> "sin canales"; 1 -> "1 canal"; else -> "${canalesMostrados.size} canales"
        }
        // The adapter is created once, and later calls only swap its data.
        val adap = grilla.adapter as? CanalCardAdapter
        if (adap == null) grilla.adapter = CanalCardAdapter(this, canalesMostrados)
        else adap.cambiar(canalesMostrados)
    }

    // Marca o desmarca un canal como favorito: al tiro en pantalla (actualización optimista)
    // y después se confirma con el servidor en segundo plano — si falla, se revierte y avisa.
    private fun alternarFavorito(canal: Api.Canal) {
        val eraFav = Sesion.favoritos.contains(canal.id)
        // toMutableSet builds a new set that is then reassigned. The previous set object is never
        // modified in place.
        Sesion.favoritos = Sesion.favoritos.toMutableSet().apply {
            if (eraFav) remove(canal.id) else add(canal.id)
        }
        refrescarFavoritos()
        Toast.makeText(this, if (eraFav) "${canal.nombre} quitado de Favoritos"
                             else "★  ${canal.nombre} agregado a Favoritos", Toast.LENGTH_SHORT).show()
        hilo.execute {
            val aceptado = Api.marcarFavorito(canal.id)
            // A null result means the server did not accept the change. The inverse operation is
            // applied to the current set rather than restoring a snapshot, so any other toggle
            // made in the meantime is kept.
            if (aceptado == null) enPantalla.post {   // el servidor no lo tomó: revertir
                Sesion.favoritos = Sesion.favoritos.toMutableSet().apply {
                    if (eraFav) add(canal.id) else remove(canal.id)
                }
                refrescarFavoritos()
                Toast.makeText(this, "No se pudo guardar el favorito", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Repinta lo que muestre el favorito (el sidebar o las chips del móvil) y, si estás
    // parado en Favoritos, recarga la grilla.
    private fun refrescarFavoritos() {
        armarCategorias()
        // In portrait the sidebar, grid and title views are never assigned, because onCreate
        // returns before its findViewById calls. Any path that can run in portrait must therefore
        // branch on esVertical before touching them, or the lateinit access throws.
        if (esVertical) { pintarMovil(); return }
        pintarSidebar()
        (grilla.adapter as? CanalCardAdapter)?.notifyDataSetChanged()
        // Only the Favoritos view depends on the favorites set, so only that one rebuilds its
        // list. The other categories just repaint their cards.
        if (categorias.getOrNull(elegida)?.id == -1) mostrarCategoria(elegida)
    }

    // Reloj y fecha del sidebar.
    private fun pintarReloj() {
        val ahora = java.util.Date()
        findViewById<TextView>(R.id.reloj)?.text =
            java.text.SimpleDateFormat("HH:mm", Locale("es")).format(ahora)
        val fecha = java.text.SimpleDateFormat("EEEE d 'de' MMMM", Locale("es")).format(ahora)
        // Spanish day names come out in lowercase, so only the first letter is capitalised.
        findViewById<TextView>(R.id.fecha)?.text = fecha.replaceFirstChar { it.uppercase() }
    }

    private fun pedirClima() {
        hilo.execute {
            val c = Api.clima() ?: return@execute
            enPantalla.post {
                findViewById<TextView>(R.id.temp)?.text = "${c.temp}°"
                // When the condition is blank, the place name is shown instead.
                findViewById<TextView>(R.id.clima)?.text = c.condicion.ifBlank { c.lugar }
            }
        }
    }

    // Ventanita flotando sobre los canales: actualizar la lista, ajustes, perfil
    // y salir. Layout dialog_cuenta.xml.
    private fun menuCuenta() {
        val vista = layoutInflater.inflate(R.layout.dialog_cuenta, null)
        vista.findViewById<TextView>(R.id.cuenta_version).text = "v${Sesion.VERSION}"
        vista.findViewById<TextView>(R.id.cuenta_usuario).text = Sesion.usuario.ifBlank { "tu cuenta" }

        val actualizar = vista.findViewById<android.widget.Button>(R.id.cuenta_actualizar)
        val filaEstado = vista.findViewById<android.view.View>(R.id.cuenta_estado_fila)
        val spinner = vista.findViewById<android.view.View>(R.id.cuenta_spinner)
        val estado = vista.findViewById<TextView>(R.id.cuenta_estado)
        val volver = vista.findViewById<android.widget.Button>(R.id.cuenta_volver)

        val dlg = android.app.AlertDialog.Builder(this).setView(vista).create()
        dlg.setOnShowListener { actualizar.requestFocus() }           // D-pad: foco acá

        // ⟳ ACTUALIZAR: vuelve a bajar categorías, canales y favoritos del servidor. El
        // spinner dura al menos 3 s para que se vea que pasa algo.
        actualizar.setOnClickListener {
            // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or extend
            // the one-minute wait. For example, 42 000 ms since the last update shows "hace 42 s".
            val transcurrido = android.os.SystemClock.elapsedRealtime() - ultimaActualizacion
            // With ultimaActualizacion still 0, no update has succeeded yet, so the first press
            // always fetches.
            if (ultimaActualizacion > 0 && transcurrido < 60_000) {
                filaEstado.visibility = android.view.View.VISIBLE
                spinner.visibility = android.view.View.GONE
                estado.text = "Ya está actualizada (hace ${transcurrido / 1000} s). " +
                    "Espera un minuto para pedirla de nuevo."
                volver.requestFocus()
                return@setOnClickListener
            }
            filaEstado.visibility = android.view.View.VISIBLE
            spinner.visibility = android.view.View.VISIBLE
            estado.text = "Actualizando lista…"
            // The button stays disabled until the result is shown, so a second press cannot start
            // a parallel fetch.
            actualizar.isEnabled = false
            val t0 = android.os.SystemClock.elapsedRealtime()
            hilo.execute {
                val ok = try {
                    Sesion.categorias = Api.categorias()
                    Sesion.canales = Api.canales(true)
                    Sesion.favoritos = Api.favoritos()
                    true
                } catch (e: Exception) { false }
                // The remaining wait tops the spinner up to 3 s. A fetch taking 1200 ms waits
                // another 1800 ms. One taking 5000 ms gives -2000, which is clamped to 0, so the
                // result shows at once.
                val falta = 3000 - (android.os.SystemClock.elapsedRealtime() - t0)
                enPantalla.postDelayed({
                    spinner.visibility = android.view.View.GONE
                    actualizar.isEnabled = true
                    if (ok) {
                        // The stamp is set only on success, so a failed attempt does not start the
                        // one-minute wait.
                        ultimaActualizacion = android.os.SystemClock.elapsedRealtime()
                        val cuando = java.text.SimpleDateFormat("dd-MM HH:mm", Locale("es"))
                            .format(java.util.Date())
                        estado.text = "Lista actualizada · $cuando"
                        armarCategorias()
                        if (esVertical) pintarMovil()
                        else { pintarSidebar(); mostrarCategoria(elegida.coerceIn(0, categorias.size - 1)) }
                    } else {
                        estado.text = "No se pudo actualizar. Revisa la conexión."
                    }
                    volver.requestFocus()
                }, falta.coerceAtLeast(0))
            }
        }
        vista.findViewById<android.widget.Button>(R.id.cuenta_ajustes).setOnClickListener {
            dlg.dismiss(); menuAjustes()
        }
        vista.findViewById<android.widget.Button>(R.id.cuenta_perfil).setOnClickListener {
            dlg.dismiss(); menuPerfil()
        }
        vista.findViewById<android.widget.Button>(R.id.cuenta_salir).setOnClickListener {
            dlg.dismiss(); moveTaskToBack(true)   // ⏻ SALIR: se esconde la app (no se cierra)
        }
        volver.setOnClickListener { dlg.dismiss() }
        dlg.show()
        if (esVertical) bajarPopUp(dlg)
    }

    // PERFIL: solo los datos de la cuenta y el cerrar sesión. La ciudad vive en AJUSTES.
    private fun menuPerfil() {
        val vista = layoutInflater.inflate(R.layout.dialog_perfil, null)
        vista.findViewById<TextView>(R.id.perfil_usuario).text = Sesion.usuario.ifBlank { "tu cuenta" }
        vista.findViewById<TextView>(R.id.perfil_via).text = "ACMEVISION · v${Sesion.VERSION}"

        val dlg = android.app.AlertDialog.Builder(this).setView(vista).create()
        val cerrar = vista.findViewById<android.widget.Button>(R.id.perfil_cerrar)
        dlg.setOnShowListener { cerrar.requestFocus() }   // D-pad: foco acá
        cerrar.setOnClickListener {
            android.app.AlertDialog.Builder(this)
                .setTitle("Cerrar sesión")
                .setMessage("¿Seguro que quieres cerrar sesión? Tendrás que escribir tus datos de nuevo para volver a entrar.")
                .setPositiveButton("Sí, cerrar") { _, _ ->
                    // Se borran la sesión y el último canal guardado.
                    dlg.dismiss()
                    Prefs.cerrarSesion(this); Prefs.olvidarUltimo(this)
                    startActivity(Intent(this, LoginActivity::class.java)); finish()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
        vista.findViewById<android.widget.Button>(R.id.perfil_volver).setOnClickListener {
            dlg.dismiss(); menuCuenta()
        }
        dlg.show()
        if (esVertical) bajarPopUp(dlg)
    }

    // En orientación vertical el popup se baja, para que se vea debajo de la cabecera.
    private fun bajarPopUp(dlg: android.app.AlertDialog) {
        dlg.window?.run {
            setGravity(android.view.Gravity.TOP)
            val d = resources.displayMetrics
            // The offset is 262 dp converted to pixels; at density 2.0 that gives y = 524 px. The
            // width is 94% of the screen, so 1080 px becomes 1015 px after truncation.
            attributes = attributes.apply { y = (d.density * 262).toInt(); width = (d.widthPixels * 0.94).toInt() }
            setDimAmount(0.35f)
        }
    }

    // AJUSTES: hora y fecha al día (mismo esquema de 30 s que el panel) + selector de ciudad.
    private fun menuAjustes() {
        val vista = layoutInflater.inflate(R.layout.dialog_ajustes, null)
        val reloj = vista.findViewById<TextView>(R.id.ajustes_reloj)
        val fecha = vista.findViewById<TextView>(R.id.ajustes_fecha)
        fun tic() {
            val ahora = java.util.Date()
            reloj.text = java.text.SimpleDateFormat("HH:mm", Locale("es")).format(ahora)
            val f = java.text.SimpleDateFormat("EEEE d 'de' MMMM", Locale("es")).format(ahora)
            fecha.text = f.replaceFirstChar { it.uppercase() }
        }
        // The runnable reposts itself every 30 s until the dismiss listener removes it.
        val tic = object : Runnable { override fun run() { tic(); enPantalla.postDelayed(this, 30_000) } }
        enPantalla.post(tic)

        val ciudadActual = vista.findViewById<TextView>(R.id.ajustes_ciudad_actual)
        val lista = vista.findViewById<ListView>(R.id.ajustes_lista)
        val estado = vista.findViewById<TextView>(R.id.ajustes_estado)
        val volver = vista.findViewById<android.widget.Button>(R.id.ajustes_volver)

        val dlg = android.app.AlertDialog.Builder(this).setView(vista).create()
        // Cancelling also dismisses, so the clock stops on every way out of the dialog.
        dlg.setOnDismissListener { enPantalla.removeCallbacks(tic) }   // chao al reloj
        // Only back or cancel reopens CUENTA. The dismiss after a successful save does not.
        dlg.setOnCancelListener { menuCuenta() }   // atrás → vuelve a CUENTA

        var lugares: List<Api.Lugar> = emptyList()
        var actualId = -1
        var pendiente: Api.Lugar? = null          // ciudad elegida, a la espera de GUARDAR
        fun refrescarBoton() { volver.text = if (pendiente != null) "GUARDAR" else "VOLVER" }

        ciudadActual.text = "Cargando…"
        hilo.execute {
            val u = Api.ubicacion()
            enPantalla.post {
                // When u is null, lugares stays empty, and clicks on the list find nothing through
                // getOrNull.
                if (u == null) { ciudadActual.text = "No se pudo cargar"; return@post }
                lugares = u.lugares; actualId = u.actualId
                ciudadActual.text = u.actualNombre.ifBlank { "sin definir" }
                lista.adapter = android.widget.ArrayAdapter(
                    this, R.layout.item_categoria, u.lugares.map { it.nombre },
                )
                // Arranca el foco en la ciudad actual (D-pad).
                val idx = u.lugares.indexOfFirst { it.id == u.actualId }
                lista.requestFocus()
                if (idx >= 0) lista.setSelection(idx)
            }
        }
        // Elegir ciudad NO guarda solo: deja la selección y pide confirmar.
        lista.setOnItemClickListener { _, _, pos, _ ->
            val l = lugares.getOrNull(pos) ?: return@setOnItemClickListener
            // Picking the city already set clears the pending choice, so the button goes back to
            // VOLVER.
            if (l.id == actualId) { pendiente = null; estado.visibility = android.view.View.GONE }
            else { pendiente = l; estado.visibility = android.view.View.VISIBLE
                   estado.text = "Vas a cambiar a ${l.nombre}. Aprieta GUARDAR." }
            refrescarBoton(); volver.requestFocus()
        }
        // GUARDAR (si hay ciudad nueva) o VOLVER (si no).
        volver.setOnClickListener {
            val p = pendiente
            // With nothing pending, the button acts as VOLVER and returns to CUENTA.
            if (p == null) { dlg.dismiss(); menuCuenta(); return@setOnClickListener }
            // The button is re-enabled only on failure. On success the dialog closes and the
            // weather is requested again for the new city.
            volver.isEnabled = false
            estado.visibility = android.view.View.VISIBLE
            estado.text = "Guardando ${p.nombre}…"
            hilo.execute {
                val ok = Api.fijarUbicacion(p.id)
                enPantalla.post {
                    if (ok) { pedirClima(); dlg.dismiss() }
                    else { volver.isEnabled = true; estado.text = "No se pudo guardar. Revisa la conexión." }
                }
            }
        }
        dlg.show()
        if (esVertical) bajarPopUp(dlg)
    }

    // Back: esconder la app en vez de cerrarla.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { moveTaskToBack(true) }

    override fun onDestroy() {
        super.onDestroy()
        // This also drops pending retry recreates and delayed refresh results, not only the clock
        // ticks.
        enPantalla.removeCallbacksAndMessages(null)
        playerMovil?.release(); playerMovil = null   // suelta el reproductor de arriba
        // shutdownNow interrupts the running task and discards the queued ones.
        hilo.shutdownNow()
    }

    // ===== Layout vertical (móvil): video arriba + chips de categorías + lista abajo.
    //       El sistema elige el layout al girar (layout-land = el de TV). ====
    private var listaMovil: ListView? = null
    private var playerMovil: ExoPlayer? = null
    private var filaAdapter: FilaCanalAdapter? = null

    private val esVertical: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun armarMovil() {
        val video = findViewById<androidx.media3.ui.PlayerView>(R.id.video_movil)
        val cargando = findViewById<TextView>(R.id.cargando_movil)
        listaMovil = findViewById(R.id.lista_movil)
        findViewById<android.widget.Button>(R.id.hamburguesa_movil)?.setOnClickListener { menuCuenta() }
        findViewById<android.view.View>(R.id.apagar_movil)?.setOnClickListener { moveTaskToBack(true) }

        // The flag keeps the screen on while the portrait video layout is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Buffers chicos para el reproductor del móvil.
        val carga = androidx.media3.exoplayer.DefaultLoadControl.Builder()
            .setBufferDurationsMs(2000, 20000, 800, 1500).build()
        // The load control buffers between 2 s and 20 s. Playback starts once 0.8 s is buffered,
        // and after a stall it restarts at 1.5 s.
        playerMovil = ExoPlayer.Builder(this).setLoadControl(carga).build()
        video.player = playerMovil
        // Reloj de arriba, cada 30 s.
        relojMovilTick.run()

        // Click en un canal → autoplay acá mismo (SIN abrir el reproductor aparte).
        listaMovil?.setOnItemClickListener { _, _, pos, _ ->
            val c = canalesMostrados.getOrNull(pos) ?: return@setOnItemClickListener
            cargando.visibility = android.view.View.GONE
            Prefs.guardarUltimo(this, "canal", c.id)
            // Se guardan la lista y el canal activo para retomarlo en horizontal.
            Sesion.listaActual = canalesMostrados
            Sesion.canalMovilActivo = c.id
            // setMediaItem replaces whatever was playing; playWhenReady starts playback as soon as
            // it is prepared.
            playerMovil?.run { setMediaItem(androidx.media3.common.MediaItem.fromUri(c.url)); prepare(); playWhenReady = true }
        }
        // Mantener apretado un canal → ponerlo o quitarlo de Favoritos.
        listaMovil?.setOnItemLongClickListener { _, _, pos, _ ->
            canalesMostrados.getOrNull(pos)?.let { alternarFavorito(it) }
            // True consumes the long press even when the position has no channel, so no click
            // follows.
            true
        }

        if (Sesion.canales.isEmpty()) {
            cargando.text = "Cargando canales…"
            hilo.execute {
                try {
                    Sesion.categorias = Api.categorias()
                    Sesion.canales = Api.canales()
                    Sesion.favoritos = Api.favoritos()
                    enPantalla.post {
                        cargando.text = "Elige un canal para verlo"
                        armarCategorias(); pintarMovil()
                        // The order matters. reanudarMovilSiCorresponde clears reanudarEnMovil and
                        // fills the player, so autoplayPrimero then returns early and the
                        // resumed channel is not replaced by the last-seen or first one.
                        reanudarMovilSiCorresponde(); autoplayPrimero()
                    }
                } catch (e: Api.Error) {
                    Prefs.cerrarSesion(this); Prefs.olvidarUltimo(this)
                    enPantalla.post { startActivity(Intent(this, LoginActivity::class.java)); finish() }
                } catch (e: Exception) {
                    enPantalla.postDelayed({ if (!isDestroyed) recreate() }, 3000)
                }
            }
        } else { armarCategorias(); pintarMovil(); reanudarMovilSiCorresponde(); autoplayPrimero() }
        Prefs.guardarUltimo(this, "grilla", Prefs.ultimoCanal(this))
    }

    // Al abrir, sintoniza el último canal visto si está en la lista mostrada; si no,
    // el primero. No lo hace si hay un canal por reanudar o uno ya activo.
    private fun autoplayPrimero() {
        // A pending resume or a player already filled means another path has chosen the channel.
        // An active channel left by a portrait screen that was recreated is played again here.
        if (Sesion.reanudarEnMovil >= 0 || playerMovil?.currentMediaItem != null) return
        val ultimo = Prefs.ultimoCanal(this)
        val c = canalesMostrados.firstOrNull { it.id == ultimo }
            ?: canalesMostrados.firstOrNull() ?: return
        findViewById<TextView>(R.id.cargando_movil)?.visibility = android.view.View.GONE
        Sesion.listaActual = canalesMostrados
        Sesion.canalMovilActivo = c.id
        Prefs.guardarUltimo(this, "canal", c.id)
        playerMovil?.run { setMediaItem(androidx.media3.common.MediaItem.fromUri(c.url)); prepare(); playWhenReady = true }
    }

    // Si hay un canal pendiente de reanudar en el móvil, se retoma acá mismo.
    private fun reanudarMovilSiCorresponde() {
        val id = Sesion.reanudarEnMovil
        if (id < 0) return
        // This is cleared before the lookup, so an id missing from the list is not retried on the
        // next open.
        Sesion.reanudarEnMovil = -1
        val c = Sesion.canales.firstOrNull { it.id == id } ?: return
        findViewById<TextView>(R.id.cargando_movil)?.visibility = android.view.View.GONE
        // A list saved earlier is kept. The full list is used only when none exists.
        Sesion.listaActual = Sesion.listaActual.ifEmpty { Sesion.canales }
        Sesion.canalMovilActivo = c.id
        Prefs.guardarUltimo(this, "canal", c.id)
        playerMovil?.run { setMediaItem(androidx.media3.common.MediaItem.fromUri(c.url)); prepare(); playWhenReady = true }
    }

    private fun pintarMovil() {
        val chips = findViewById<android.widget.LinearLayout>(R.id.chips_movil)
        chips.removeAllViews()
        categorias.forEachIndexed { i, c ->
            // Una pastilla por categoría, con su cantidad de canales.
            val chip = layoutInflater.inflate(R.layout.item_pastilla, chips, false) as TextView
            chip.text = "${c.nombre.replace(" ★", "")}  ${c.cuantos}"
            // isSelected marks only the current category. A click then updates every sibling so
            // that exactly one chip stays selected.
            chip.isSelected = (i == elegida)
            chip.setOnClickListener {
                elegida = i
                for (j in 0 until chips.childCount) chips.getChildAt(j).isSelected = (j == i)
                mostrarCategoriaMovil(i)
            }
            chips.addView(chip)
        }
        // Same clamp as on refresh. elegida may point past the end after the category list
        // shrinks.
        mostrarCategoriaMovil(elegida.coerceIn(0, categorias.size - 1))
    }

    private fun mostrarCategoriaMovil(pos: Int) {
        val c = categorias.getOrNull(pos) ?: return
        elegida = pos
        canalesMostrados = when (c.id) {
            -1   -> Sesion.canales.filter { Sesion.favoritos.contains(it.id) }
            0    -> Sesion.canales
            else -> Sesion.canales.filter { it.categoriaId == c.id }
        }
        val adap = filaAdapter
        if (adap == null) { filaAdapter = FilaCanalAdapter(this, canalesMostrados); listaMovil?.adapter = filaAdapter }
        else adap.cambiar(canalesMostrados)
    }

    // Reloj del móvil (HH:mm), cada 30 s.
    private val relojMovilTick = object : Runnable {
        override fun run() {
            findViewById<TextView>(R.id.reloj_movil)?.text =
                java.text.SimpleDateFormat("HH:mm", Locale("es")).format(java.util.Date())
            enPantalla.postDelayed(this, 30_000)
        }
    }
}
