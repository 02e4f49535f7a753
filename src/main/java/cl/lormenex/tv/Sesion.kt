/*
 * Holds shared in-memory session state as one object; every var starts empty, false or -1 and can
 * be reassigned from anywhere.
 */
package cl.lormenex.tv

/**
 * Sesión compartida en memoria.
 */
object Sesion {
    val VERSION = "0.20.27"
    var pistaMostrada = false
    var token = ""
    var uuid = ""
    var via = ""
    var usuario = ""
    var canales = listOf<Api.Canal>()
    var categorias = listOf<Api.Categoria>()
    var listaActual = listOf<Api.Canal>()
    var favoritos = setOf<Int>()
    var canalMovilActivo = -1
    var reanudarEnMovil = -1
}
