// Small working replacement for the code's audio host: a tiny HTTP file server (com.sun.net.httpserver) serving the files of one
// folder on 127.0.0.1 at a free port. Tests and the start driver start it; start() sets the `audio.host` setting (see AudioHost)
// so the download manager and the player send the code's audio requests here.
package audioserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class AudioFileServer(val root: File) {

    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.createContext("/") { exchange -> serve(exchange) }
            it.start()
            server = it
        }
        val host = "http://127.0.0.1:${s.address.port}"
        System.setProperty(AudioHost.PROPERTY, host)
        return host
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(AudioHost.PROPERTY)
    }

    /** GET of root/<path>: the file, or 404 when it is missing or outside root. */
    private fun serve(exchange: HttpExchange) {
        exchange.use {
            val base = root.canonicalFile
            val file = File(base, exchange.requestURI.path.trimStart('/')).canonicalFile
            if (!file.isFile || !file.path.startsWith(base.path + File.separator)) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            exchange.responseHeaders.add("Content-Type", "audio/mpeg")
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
        }
    }
}
