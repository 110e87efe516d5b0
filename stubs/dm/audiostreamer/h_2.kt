// Plain stand-in for the audio streamer's manager (minified name h_2, one instance reached through h_2.a(context)): the sound device
// can't be had here, so nothing is heard. It keeps the chapter list, the current index, the position and the state, "plays" the
// current item from its downloaded file when one exists (else from its URL, sent through the audio host setting, see
// audioserver.AudioHost), lets the position run in real time, and reports each state change to the registered listener
// (0 idle, 1 stopped, 2 paused, 3 playing, 6 buffering, 7 error); a missing file ends in the error state. Its field m is the
// download manager (com.tonyodev.fetch2.Fetch), as AudioDownloadActivity reaches it.
package dm.audiostreamer

import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import audioserver.AudioHost
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Unlike the library's manager, which decodes and plays the audio, this one only times a track.
 * The position is a counter advanced once a second on the main thread, and the length is estimated
 * from the byte size and the first frame's bit rate. Progress, seeking and the move to the next
 * chapter therefore need not match the real audio.
 */
class h_2 private constructor(context: Context) {

    companion object {
        const val STATE_IDLE = 0
        const val STATE_STOPPED = 1
        const val STATE_PAUSED = 2
        const val STATE_PLAYING = 3
        const val STATE_BUFFERING = 6
        const val STATE_ERROR = 7

        private const val TICK_MS = 1000L

        private var instance: h_2? = null

        @JvmStatic
        @Synchronized
        fun a(context: Context): h_2 {
            val current = instance
            if (current != null && current.appContext === context.applicationContext) return current
            current?.stopPlayback()
            return h_2(context).also { instance = it }
        }
    }

    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    val m: Fetch by lazy { Fetch.getInstance(appContext) }

    @JvmField
    var p: String = ""

    private var list: List<MediaMetaData> = emptyList()
    private var index = 0
    private var state = STATE_IDLE
    private var positionMs = 0L
    private var durationMs = 0L
    private var playMultiple = false
    private var listener: CurrentSessionCallback? = null
    private var generation = 0

    private val tick = object : Runnable {
        override fun run() {
            if (state != STATE_PLAYING) return
            positionMs = (positionMs + TICK_MS).coerceAtMost(durationMs)
            listener?.currentSeekBarPosition((positionMs * 100 / durationMs).toInt())
            if (positionMs < durationMs) {
                mainHandler.postDelayed(this, TICK_MS)
            } else if (playMultiple && index + 1 < list.size) {
                play(index + 1, false)
            } else {
                positionMs = 0
                p = "Finished"
                changeState(STATE_IDLE)
            }
        }
    }

    fun a(playMultiple: Boolean) {
        this.playMultiple = playMultiple
    }

    /** Notification and its tap intent: none without the device. */
    fun b(showNotification: Boolean) {}

    fun a(pendingIntent: PendingIntent?) {}

    fun a(listener: CurrentSessionCallback?) {
        this.listener = listener
        listener?.updatePlaybackState(state)
    }

    fun s() {
        listener = null
    }

    fun b(list: List<MediaMetaData>) {
        if (i() || state == STATE_PAUSED) {
            stopPlayback()
            positionMs = 0
            p = "Stopped"
            changeState(STATE_STOPPED)
        }
        this.list = ArrayList(list)
        if (index >= this.list.size) index = 0
    }

    fun a(list: List<MediaMetaData>, index: Int) {
        this.list = ArrayList(list)
        play(index, false)
    }

    fun a(index: Int, play: Boolean) {
        if (play) {
            play(index, false)
        } else if (index != this.index) {
            if (i() || state == STATE_PAUSED) {
                stopPlayback()
                changeState(STATE_STOPPED)
            }
            positionMs = 0
            this.index = index
        }
    }

    fun p() {
        if (i()) {
            stopPlayback()
            p = "Paused"
            changeState(STATE_PAUSED)
        }
    }

    fun a(resume: Boolean, clear: Boolean) {
        stopPlayback()
        positionMs = 0
        if (clear) {
            list = emptyList()
            index = 0
            p = ""
            changeState(STATE_IDLE)
        } else if (state != STATE_IDLE) {
            p = "Stopped"
            changeState(STATE_STOPPED)
        }
        if (resume && list.isNotEmpty()) play(index, false)
    }

    fun i(): Boolean = state == STATE_PLAYING || state == STATE_BUFFERING

    fun c(): Int = index

    fun playPause() {
        if (i()) p() else if (list.isNotEmpty()) play(index, state == STATE_PAUSED)
    }

    fun seekTo(percent: Int) {
        if (durationMs <= 0) return
        positionMs = durationMs * percent.coerceIn(0, 100) / 100
        listener?.currentSeekBarPosition(percent.coerceIn(0, 100))
    }

    fun positionMs(): Long = positionMs

    private fun play(newIndex: Int, keepPosition: Boolean) {
        stopPlayback()
        index = newIndex
        if (!keepPosition) positionMs = 0
        val media = list.getOrNull(newIndex)
        if (media == null) {
            p = "No audio for this chapter"
            changeState(STATE_ERROR)
            return
        }
        val myGeneration = generation
        p = "Loading ${media.title ?: ""}".trim()
        changeState(STATE_BUFFERING)
        val local = localFile(media)
        Thread({
            val result: Any = try {
                if (local != null) local.inputStream().use { estimateDuration(it, local.length()) } else openRemote(media.url)
            } catch (e: Exception) {
                e
            }
            mainHandler.post {
                if (myGeneration != generation) return@post
                if (result is Long) {
                    durationMs = result
                    if (positionMs >= durationMs) positionMs = 0
                    p = "Playing ${media.title ?: ""}".trim()
                    changeState(STATE_PLAYING)
                    mainHandler.postDelayed(tick, TICK_MS)
                } else {
                    Log.w("AudioStreamer", "cannot play ${media.url}", result as Throwable)
                    p = "Error: " + (result.message ?: "cannot play")
                    durationMs = 0
                    positionMs = 0
                    changeState(STATE_ERROR)
                }
            }
        }, "audio-prepare").apply { isDaemon = true }.start()
    }

    private fun stopPlayback() {
        generation++
        mainHandler.removeCallbacks(tick)
    }

    private fun changeState(newState: Int) {
        state = newState
        listener?.updatePlaybackState(newState)
    }

    private fun localFile(media: MediaMetaData): File? {
        val f = media.file ?: return null
        if (!media.preferLocal || !f.isFile || f.length() == 0L) return null
        val download = m.getDownloadByFileNow(f.path)
        return if (download == null || download.status == Status.COMPLETED) f else null
    }

    private fun openRemote(url: String?): Long {
        if (url.isNullOrBlank()) throw IOException("no address")
        val connection = URL(AudioHost.resolve(url)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            return connection.inputStream.use { estimateDuration(it, connection.contentLengthLong) }
        } finally {
            connection.disconnect()
        }
    }

    /** Duration from the size and the bit rate of the first MPEG-1 layer III frame header (128 kbit/s when none), at least 1 s. */
    private fun estimateDuration(input: InputStream, size: Long): Long {
        val head = ByteArray(16 * 1024)
        var read = 0
        while (read < head.size) {
            val n = input.read(head, read, head.size - read)
            if (n < 0) break
            read += n
        }
        val rates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        var bitrate = 128
        for (i in 0 until read - 2) {
            val rate = rates[(head[i + 2].toInt() shr 4) and 0x0f]
            if ((head[i].toInt() and 0xff) == 0xff && (head[i + 1].toInt() and 0xfe) == 0xfa && rate > 0) {
                bitrate = rate
                break
            }
        }
        // With a known size of 1,920,000 bytes and a 128 kbit/s header, 1,920,000 × 8 / 128 gives
        // 120,000 ms. When the length is unknown (size -1), only the bytes read are counted, at
        // most 16 KiB, so the estimate is then only a few seconds.
        return ((if (size >= 0) size else read.toLong()) * 8 / bitrate).coerceAtLeast(1000)
    }
}
