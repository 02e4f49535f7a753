package cl.lormenex.tv

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cliente del servicio: HTTP bloqueante con JSON. Todas las llamadas se hacen desde los hilos
 * de trabajo de las pantallas.
 *
 * La dirección del servidor es un ajuste: la propiedad del sistema "lormenex.api" (por ejemplo,
 * el servidor de prueba de stubs/ en esta máquina); sin ella, la del servicio.
 */
object Api {
    private val base: String
        get() = System.getProperty("lormenex.api", "https://app.portal.example/api").trimEnd('/')

    /** El servidor rechazó la llamada; lleva su propio mensaje. */
    class Error(val mensaje: String) : Exception(mensaje)

    data class Canal(val id: Int, val nombre: String, val logo: String, val url: String,
                     val categoriaId: Int, val categoriaNombre: String)
    data class Categoria(val id: Int, val nombre: String, val cuantos: Int)
    data class Lugar(val id: Int, val nombre: String)
    data class Ubicacion(val lugares: List<Lugar>, val actualId: Int, val actualNombre: String)
    data class Codigo(val uuid: String, val pin: String, val duraSegundos: Int)
    data class Guia(val ahora: String, val siguiente: String, val progreso: Int, val restaMin: Int)
    data class Clima(val temp: Int, val condicion: String, val lugar: String)
    data class Verificacion(val estado: String, val token: String)

    /**
     * Una llamada: GET con los datos en la dirección, o POST con los datos como formulario.
     * Una respuesta 4xx con {"error": …} lanza Error con ese mensaje; otra falla lanza IOException.
     */
    private fun pedir(ruta: String, datos: Map<String, Any> = emptyMap(), post: Boolean = false,
                      fresca: Boolean = false): JSONObject {
        val form = datos.entries.joinToString("&") { "${it.key}=" + URLEncoder.encode("${it.value}", "UTF-8") }
        val conn = URL(base + ruta + if (!post && form.isNotEmpty()) "?$form" else "")
            .openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            if (Sesion.token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer ${Sesion.token}")
            if (fresca) conn.setRequestProperty("Cache-Control", "no-cache")
            if (post) {
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            val codigo = conn.responseCode
            val cuerpo = (if (codigo < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (codigo in 400..499) throw Error(JSONObject(cuerpo).optString("error", "Error $codigo"))
            if (codigo !in 200..299) throw java.io.IOException("HTTP $codigo")
            return JSONObject(cuerpo)
        } finally { conn.disconnect() }
    }

    private fun <T> lista(o: JSONObject, clave: String, armar: (JSONObject) -> T): List<T> {
        val a = o.getJSONArray(clave)
        return (0 until a.length()).map { armar(a.getJSONObject(it)) }
    }

    fun ingresar(usuario: String, clave: String, uuid: String, modelo: String): Pair<String, String> {
        val r = pedir("/ingresar", mapOf("usuario" to usuario, "clave" to clave, "uuid" to uuid,
            "modelo" to modelo), post = true)
        return r.getString("token") to r.optString("via")
    }

    fun categorias(): List<Categoria> = lista(pedir("/categorias"), "categorias") {
        Categoria(it.getInt("id"), it.getString("nombre"), it.getInt("cuantos"))
    }

    fun canales(fresca: Boolean = false): List<Canal> = lista(pedir("/canales", fresca = fresca), "canales") {
        Canal(it.getInt("id"), it.getString("nombre"), it.optString("logo"), it.getString("url"),
            it.getInt("categoriaId"), it.optString("categoriaNombre"))
    }

    fun favoritos(): Set<Int> {
        val a = pedir("/favoritos").getJSONArray("favoritos")
        return (0 until a.length()).map { a.getInt(it) }.toSet()
    }

    /** El nuevo estado del canal en el servidor, o null si no lo tomó. */
    fun marcarFavorito(id: Int): Boolean? =
        try { pedir("/favoritos", mapOf("id" to id), post = true).getBoolean("favorito") } catch (e: Exception) { null }

    /** "Nombre (Plan)", o "" si falla. */
    fun nombreCuenta(): String = try { pedir("/cuenta").getString("nombre") } catch (e: Exception) { "" }

    fun epg(id: Int): Guia? = try {
        val r = pedir("/epg", mapOf("id" to id))
        Guia(r.optString("ahora"), r.optString("siguiente"), r.optInt("progreso"), r.optInt("restaMin"))
    } catch (e: Exception) { null }

    fun clima(): Clima? = try {
        val r = pedir("/clima")
        Clima(r.getInt("temp"), r.optString("condicion"), r.optString("lugar"))
    } catch (e: Exception) { null }

    fun ubicacion(): Ubicacion? = try {
        val r = pedir("/ubicacion")
        Ubicacion(lista(r, "lugares") { Lugar(it.getInt("id"), it.getString("nombre")) },
            r.getInt("actualId"), r.optString("actualNombre"))
    } catch (e: Exception) { null }

    fun fijarUbicacion(id: Int): Boolean =
        try { pedir("/ubicacion", mapOf("id" to id), post = true).optBoolean("ok") } catch (e: Exception) { false }

    /** Dirección de la imagen de portada del login, o null. */
    fun portadaLogin(): String? = try { pedir("/portada").getString("url") } catch (e: Exception) { null }

    fun pedirCodigo(uuid: String, modelo: String): Codigo? = try {
        val r = pedir("/codigo", mapOf("uuid" to uuid, "modelo" to modelo), post = true)
        Codigo(r.getString("uuid"), r.getString("pin"), r.getInt("duraSegundos"))
    } catch (e: Exception) { null }

    /** Nunca lanza: una falla se lee como "esperando". */
    fun verificarCodigo(uuid: String, pin: String): Verificacion = try {
        val r = pedir("/codigo", mapOf("uuid" to uuid, "pin" to pin))
        Verificacion(r.getString("estado"), r.optString("token"))
    } catch (e: Exception) { Verificacion("esperando", "") }

    /** Dirección del sitio del servicio (fuera de /api), en el servidor configurado. */
    fun urlDelSitio(ruta: String): String = base.removeSuffix("/api") + ruta

    /** Imagen del QR de ese código, en el mismo servidor (no hace la llamada). */
    fun urlDelQr(uuid: String, pin: String): String =
        "$base/qr.png?uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&pin=" + URLEncoder.encode(pin, "UTF-8")
}
