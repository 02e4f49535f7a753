/*
 * STAND-IN (stubs/): servidor de prueba que reemplaza al servidor del servicio de TV en vivo, que
 * aquí no se puede tener. Responde solo las rutas y el JSON que usa cl.lormenex.tv.Api, con los
 * datos de stubs/datos.json, el reloj y estado en memoria (sesiones, favoritos, ciudad, códigos QR).
 * No sirve video: las direcciones de los canales son del equipo que reproduce.
 *
 * Para una persona:  mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *                        -Dexec.mainClass=stubs.ServidorFalsoKt -Dexec.args="8080 300"
 * (puerto y vida de un código QR en segundos). Escucha en 127.0.0.1.
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalTime
import java.util.UUID
import javax.imageio.ImageIO

class ServidorFalso(puerto: Int = 0, private val vidaCodigoSeg: Int = 300,
                    datos: File = File("stubs/datos.json")) {
    private val d = JSONObject(datos.readText())
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    val base get() = "http://127.0.0.1:${servidor.address.port}"

    // Estado en memoria: token → usuario, favoritos y ciudad por usuario, códigos QR por pin.
    val sesiones = java.util.concurrent.ConcurrentHashMap<String, String>()
    val favoritos = java.util.concurrent.ConcurrentHashMap<String, MutableSet<Int>>()
    val ciudad = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private class Codigo(val uuid: String, val creado: Long, var token: String = "")
    private val codigos = java.util.concurrent.ConcurrentHashMap<String, Codigo>()

    private class Rechazo(val estado: Int, val mensaje: String) : Exception(mensaje)

    private fun arr(clave: String) = d.getJSONArray(clave).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun cuenta(usuario: String) = arr("cuentas").firstOrNull { it.getString("usuario") == usuario }
    private fun canal(id: Int) = arr("canales").firstOrNull { it.getInt("id") == id }
    private fun lugar(id: Int) = arr("lugares").firstOrNull { it.getInt("id") == id }

    private fun entrarCon(usuario: String, clave: String): String {
        val c = cuenta(usuario)
        if (c == null || c.getString("clave") != clave) throw Rechazo(403, "Usuario o contraseña incorrectos.")
        val token = UUID.randomUUID().toString()
        sesiones[token] = usuario
        return token
    }

    fun iniciar(): ServidorFalso {
        servidor.createContext("/") { ex ->
            try {
                atender(ex)
            } catch (e: Rechazo) {
                responder(ex, e.estado, JSONObject().put("error", e.mensaje))
            } catch (e: Exception) {
                responder(ex, 500, JSONObject().put("error", e.toString()))
            }
        }
        servidor.start()
        return this
    }

    fun detener() = servidor.stop(0)

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val p = (ex.requestURI.rawQuery ?: "") + "&" + ex.requestBody.readBytes().decodeToString()
        val q = p.split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val post = ex.requestMethod == "POST"
        fun usuario() = sesiones[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""]
            ?: throw Rechazo(401, "Sesión no válida. Vuelve a entrar.")

        val r: JSONObject = when {
            ruta == "/ingresar" && post -> JSONObject().put("token", entrarCon(q["usuario"] ?: "", q["clave"] ?: ""))
                .put("via", "clave")
            ruta == "/categorias" -> {
                usuario()
                JSONObject().put("categorias", JSONArray(arr("categorias").map { c ->
                    JSONObject().put("id", c.getInt("id")).put("nombre", c.getString("nombre"))
                        .put("cuantos", arr("canales").count { it.getInt("categoria") == c.getInt("id") })
                }))
            }
            ruta == "/canales" -> {
                usuario()
                val cats = arr("categorias").associate { it.getInt("id") to it.getString("nombre") }
                JSONObject().put("canales", JSONArray(arr("canales").map { c ->
                    JSONObject().put("id", c.getInt("id")).put("nombre", c.getString("nombre"))
                        .put("logo", "$base/img/canal/${c.getInt("id")}.png")
                        .put("url", "$base/vivo/${c.getInt("id")}.m3u8")
                        .put("categoriaId", c.getInt("categoria")).put("categoriaNombre", cats[c.getInt("categoria")])
                }))
            }
            ruta == "/favoritos" -> {
                val favs = favoritos.getOrPut(usuario()) { java.util.concurrent.ConcurrentHashMap.newKeySet() }
                if (post) {
                    val id = q["id"]?.toIntOrNull()?.takeIf { canal(it) != null } ?: throw Rechazo(404, "Canal desconocido.")
                    JSONObject().put("favorito", if (favs.remove(id)) false else favs.add(id))
                } else JSONObject().put("favoritos", JSONArray(favs.sorted()))
            }
            ruta == "/cuenta" -> cuenta(usuario())!!.let {
                JSONObject().put("nombre", "${it.getString("nombre")} (${it.getString("plan")})")
            }
            ruta == "/epg" -> { usuario(); guia(q["id"]?.toIntOrNull() ?: 0) }
            ruta == "/clima" -> {
                val l = lugar(lugarDe(usuario()))!!
                JSONObject().put("temp", l.getInt("temp")).put("condicion", l.getString("condicion"))
                    .put("lugar", l.getString("nombre"))
            }
            ruta == "/ubicacion" -> {
                val u = usuario()
                if (post) {
                    val id = q["id"]?.toIntOrNull()?.takeIf { lugar(it) != null } ?: throw Rechazo(404, "Ciudad desconocida.")
                    ciudad[u] = id
                    JSONObject().put("ok", true)
                } else lugarDe(u).let { actual ->
                    JSONObject().put("lugares", JSONArray(arr("lugares").map {
                        JSONObject().put("id", it.getInt("id")).put("nombre", it.getString("nombre"))
                    })).put("actualId", actual).put("actualNombre", lugar(actual)!!.getString("nombre"))
                }
            }
            ruta == "/portada" -> JSONObject().put("url", "$base/img/portada.png")
            ruta == "/codigo" && post -> {
                var pin: String
                do { pin = (1000..9999).random().toString() } while (codigos.containsKey(pin))
                val uuid = q["uuid"] ?: ""
                codigos[pin] = Codigo(uuid, System.currentTimeMillis())
                JSONObject().put("uuid", uuid).put("pin", pin).put("duraSegundos", vidaCodigoSeg)
            }
            ruta == "/codigo" -> {
                val c = codigos[q["pin"]]?.takeIf { it.uuid == q["uuid"] } ?: throw Rechazo(404, "Código desconocido.")
                when {
                    c.token.isNotBlank() -> JSONObject().put("estado", "autorizado").put("token", c.token)
                    vencido(c) -> JSONObject().put("estado", "vencido")
                    else -> JSONObject().put("estado", "esperando")
                }
            }
            // El lado del celular del QR: autoriza el código con una cuenta.
            ruta == "/activar" && post -> {
                val c = codigos[q["pin"]]?.takeIf { !vencido(it) } ?: throw Rechazo(404, "Código vencido o desconocido.")
                c.token = entrarCon(q["usuario"] ?: "", q["clave"] ?: "")
                JSONObject().put("ok", true)
            }
            ruta.startsWith("/img/canal/") -> {
                val c = canal(ruta.removePrefix("/img/canal/").removeSuffix(".png").toIntOrNull() ?: 0)
                    ?: throw Rechazo(404, "Sin logo.")
                val color = Integer.parseInt(c.getString("color").removePrefix("#"), 16)
                return png(ex, 96) { _, _ -> color }
            }
            ruta == "/img/portada.png" -> return png(ex, 160) { _, _ -> 0x1E3A8A }
            ruta == "/qr.png" || ruta in paginas -> {
                val m = QRCodeWriter().encode(paginas[ruta] ?: "$base/activar?pin=${q["pin"]}", BarcodeFormat.QR_CODE, 240, 240)
                return png(ex, m.width) { x, y -> if (m[x, y]) 0 else 0xFFFFFF }
            }
            else -> throw Rechazo(404, "No existe $ruta")
        }
        responder(ex, 200, r)
    }

    // QR de los carteles del TV: la página que cada uno muestra (crear cuenta, recuperar clave).
    private val paginas = mapOf("/qr/registro.png" to "https://www.portal.example/registro/",
        "/qr/recuperar.png" to "https://app.portal.example/recuperar")

    private fun vencido(c: Codigo) = System.currentTimeMillis() - c.creado >= vidaCodigoSeg * 1000L
    private fun lugarDe(usuario: String) = ciudad[usuario] ?: cuenta(usuario)!!.getInt("lugar")

    /** Programa de ahora y el siguiente según la hora (el día da la vuelta); cada uno dura hasta el siguiente. */
    private fun guia(id: Int): JSONObject {
        val progs = canal(id)?.getJSONArray("programas") ?: throw Rechazo(404, "Canal desconocido.")
        if (progs.length() == 0) return JSONObject().put("ahora", "").put("siguiente", "")
        val ahora = LocalTime.now().let { it.hour * 60 + it.minute }
        val inicios = (0 until progs.length()).map { progs.getJSONArray(it).getString(0).split(":").let { (h, m) -> h.toInt() * 60 + m.toInt() } }
        // El programa de ahora es el que empezó hace menos; el siguiente, el que empieza después.
        val i = inicios.indices.minBy { (ahora - inicios[it] + 1440) % 1440 }
        val hastaEl = { j: Int -> (inicios[j] - inicios[i] + 1439) % 1440 + 1 }
        val sig = inicios.indices.minBy(hastaEl)
        val dura = hastaEl(sig)
        val corrido = (ahora - inicios[i] + 1440) % 1440
        return JSONObject().put("ahora", progs.getJSONArray(i).getString(1))
            .put("siguiente", progs.getJSONArray(sig).getString(1))
            .put("progreso", corrido * 100 / dura).put("restaMin", dura - corrido)
    }

    /** Imagen cuadrada de lado px, con el color de cada punto. */
    private fun png(ex: HttpExchange, lado: Int, color: (Int, Int) -> Int) {
        val img = BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until lado) for (y in 0 until lado) img.setRGB(x, y, color(x, y))
        enviar(ex, 200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    private fun responder(ex: HttpExchange, estado: Int, cuerpo: JSONObject) =
        enviar(ex, estado, "application/json; charset=utf-8", cuerpo.toString().toByteArray())

    private fun enviar(ex: HttpExchange, estado: Int, tipo: String, b: ByteArray) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(estado, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val s = ServidorFalso(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 300).iniciar()
    println("Servidor de prueba en ${s.base}  (la app: -Dlormenex.api=${s.base})")
}
