// Small working replacement for the audio streamer's track description: one chapter's audio, as BibleUtils.buildAudioList fills it
// (fields l, m, n, o and the one-letter setters), read back by the player stand-in (h_2) and the download code.
package dm.audiostreamer

import java.io.File

class MediaMetaData {

    @JvmField
    var l: String? = null

    @JvmField
    var m: String? = null

    @JvmField
    var n: Int = 0

    @JvmField
    var o: Int = 0

    var art: String? = null
    var artist: String? = null
    var mediaId: String? = null
    var title: String? = null
    var url: String? = null
    var file: File? = null
    var preferLocal: Boolean = false

    val filePath: String?
        get() = file?.path

    fun a(art: String) { this.art = art }

    fun b(artist: String) { this.artist = artist }

    fun c(id: String) { this.mediaId = id }

    fun d(title: String) { this.title = title }

    fun e(url: String) { this.url = url }

    fun a(file: File) { this.file = file }

    fun a(preferLocal: Boolean) { this.preferLocal = preferLocal }
}
