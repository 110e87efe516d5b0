// Small working replacement: the setting that sends the code's audio addresses to the audio file server of this machine.
// The code's audio host (BibleUtils' base URL, a Bible's audioSource) can't be had; when the system property `audio.host`
// (e.g. "http://127.0.0.1:PORT", set by AudioFileServer.start) is present, requests for any http(s) URL go to it instead,
// with the path kept. The addresses in the code stay as they are.
package audioserver

import java.net.URI
import java.net.URL

object AudioHost {

    const val PROPERTY = "audio.host"

    /** The url with non-ASCII characters and spaces percent-encoded, its scheme, host and port replaced by the setting when set. */
    @JvmStatic
    fun resolve(url: String): String {
        val parsed = try { URL(url) } catch (e: Exception) { return url }
        val host = System.getProperty(PROPERTY) ?: (parsed.protocol + "://" + parsed.authority)
        return host + URI(null, null, parsed.path, parsed.query, null).toASCIIString()
    }
}
