/*
 * Stores the login session and the last screen and channel in one private SharedPreferences file,
 * and copies a stored session into Sesion on request. All writes use apply, which commits
 * asynchronously.
 */
package cl.lormenex.tv

import android.content.Context

/**
 * Persistencia de sesión y preferencias sencillas.
 */
object Prefs {
    private const val ARCHIVO = "lormenex_sesion"
    private const val K_TOKEN = "token"
    private const val K_UUID = "uuid"
    private const val K_USUARIO = "usuario"
    private const val K_ULT_PANT = "ult_pantalla"
    private const val K_ULT_CANAL = "ult_canal"

    fun guardarSesion(ctx: Context, token: String, uuid: String, usuario: String) {
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit()
            .putString(K_TOKEN, token)
            .putString(K_UUID, uuid)
            .putString(K_USUARIO, usuario)
            .apply()
    }

    fun cargarSesion(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
        val token = p.getString(K_TOKEN, "") ?: ""
        val uuid = p.getString(K_UUID, "") ?: ""
        // A missing or blank token or uuid counts as no session, so Sesion is left untouched and
        // false is returned.
        if (token.isBlank() || uuid.isBlank()) return false
        Sesion.token = token
        Sesion.uuid = uuid
        Sesion.usuario = p.getString(K_USUARIO, "") ?: ""
        return true
    }

    fun cerrarSesion(ctx: Context) {
        // Clearing the whole file also removes the last screen and channel, and the in-memory
        // lists are reset so nothing from the old account stays loaded.
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit().clear().apply()
        Sesion.token = ""; Sesion.uuid = ""; Sesion.usuario = ""
        Sesion.canales = emptyList(); Sesion.categorias = emptyList()
    }

    fun guardarUltimo(ctx: Context, pantalla: String, canalId: Int) {
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit()
            .putString(K_ULT_PANT, pantalla).putInt(K_ULT_CANAL, canalId).apply()
    }
    /**
     * Without a saved value the screen defaults to grilla and the channel to -1.
     */
    fun ultimaPantalla(ctx: Context) =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).getString(K_ULT_PANT, "grilla") ?: "grilla"
    fun ultimoCanal(ctx: Context) =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).getInt(K_ULT_CANAL, -1)
    fun olvidarUltimo(ctx: Context) {
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit()
            .remove(K_ULT_PANT).remove(K_ULT_CANAL).apply()
    }
}
