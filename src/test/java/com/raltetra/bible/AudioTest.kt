package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import audioserver.AudioFileServer
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.Status.*
import com.tonyodev.fetch2.FetchGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AudioTest {

    private val root = Files.createTempDirectory("audio").toFile()
    private val server = AudioFileServer(root)

    /** Genesis 1-3 of the sample KJV on the file server, 10 s each at 128 kbit/s. */
    private fun serveGenesis() {
        val dir = root.resolve("a_xvbvbxvbxvncnmsnsjska/en/King_James_Version/1")
        dir.mkdirs()
        for (chapter in 1..3) dir.resolve("$chapter.mp3").writeBytes(ByteArray(160_000))
        server.start()
    }

    private fun openReader(): MainActivity {
        App.instance.loadBibles()
        return Starts.open(MainActivity::class.java, MainActivity.createIntent(App.instance)).get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun until(check: () -> Boolean) {
        var tries = 0
        while (!check() && tries++ < 40) Starts.settle(500)
    }

    @After
    fun stop() {
        server.stop()
        root.deleteRecursively()
    }

    @Test
    fun chapterPlaysPausesAndSeeks() {
        serveGenesis()
        val reader = Starts.launch(MainActivity::class.java).get()
        reader.findViewById<View>(R.id.playAudio).performClick()
        until { reader.text(R.id.audio_error) == "playing..." }
        val player = dm.audiostreamer.h_2.a(App.instance)
        assertEquals("playing...", reader.text(R.id.audio_error))
        assertTrue(player.i() && reader.findViewById<PlayPauseView>(R.id.play_pause).isPlaying())
        reader.findViewById<View>(R.id.play_pause).performClick()
        Starts.settle(500)
        assertFalse(player.i() || reader.findViewById<PlayPauseView>(R.id.play_pause).isPlaying())
        val seekBar = reader.findViewById<SeekBar>(R.id.audio_play_progress)
        seekBar.progress = 50
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(5000.0, player.positionMs().toDouble(), 500.0)
    }

    @Test
    fun missingAudioFileEndsInErrorState() {
        server.start()
        val reader = openReader()
        reader.findViewById<View>(R.id.playAudio).performClick()
        until { reader.text(R.id.audio_error).startsWith("Error") }
        assertEquals("Error:check connection", reader.text(R.id.audio_error))
        assertFalse(reader.isFinishing || dm.audiostreamer.h_2.a(App.instance).i())
    }

    @Test
    fun bookDownloadsAndReaderShowsItOffline() {
        serveGenesis()
        App.instance.loadBibles()
        val screen = Starts.open(AudioDownloadActivity::class.java, Intent(App.instance, AudioDownloadActivity::class.java)).get()
        val genesis = screen.findViewById<RecyclerView>(R.id.audio_rv).getChildAt(0)
        assertEquals("Genesis", genesis.findViewById<TextView>(R.id.audio_book_name).text)
        genesis.performClick()
        until { genesis.findViewById<TextView>(R.id.audio_status).text == "Downloaded" }
        assertEquals("Downloaded", genesis.findViewById<TextView>(R.id.audio_status).text)
        screen.findViewById<View>(R.id.dl_ot).performClick()
        assertEquals(COMPLETED, (screen.findViewById<RecyclerView>(R.id.audio_rv).adapter as AudioDownloadAdapter).getAudioDlQue()[0].status)
        screen.findViewById<View>(R.id.wifi_only_switch).performClick()
        assertTrue(App.instance.preferences.getBoolean(App.wifiOnlyPrefKey, false))

        server.stop()
        val reader = openReader()
        until { reader.text(R.id.download_status) == "offline" }
        assertEquals(R.drawable.ic_cloud_done_black_24dp, reader.findViewById<ImageView>(R.id.download_audio).getTag(R.id.download_audio))
        assertEquals("offline", reader.text(R.id.download_status))
        reader.findViewById<View>(R.id.playAudio).performClick()
        until { reader.text(R.id.audio_error) == "playing..." }
        assertEquals("playing...", reader.text(R.id.audio_error))
    }

    private fun group(vararg statuses: Status) =
        FetchGroup(1, statuses.mapIndexed { i, status -> Download(i, "u$i", "f$i", 1, status, 0, -1, null) })

    @Test
    fun resolveStatusPrecedenceAndDuplicateRequests() {
        assertEquals(null, AudioDownloadActivity.resolveStatus(group()))
        assertEquals(DOWNLOADING, AudioDownloadActivity.resolveStatus(group(COMPLETED, PAUSED, QUEUED, DOWNLOADING, FAILED)))
        assertEquals(PAUSED, AudioDownloadActivity.resolveStatus(group(COMPLETED, QUEUED, PAUSED, FAILED)))
        assertEquals(QUEUED, AudioDownloadActivity.resolveStatus(group(COMPLETED, FAILED, QUEUED)))
        assertEquals(COMPLETED, AudioDownloadActivity.resolveStatus(group(COMPLETED, COMPLETED)))
        assertEquals(CANCELLED, AudioDownloadActivity.resolveStatus(group(COMPLETED, FAILED)))
        assertEquals(NONE, AudioDownloadActivity.resolveStatus(group(COMPLETED, CANCELLED)))

        val requests = listOf(Request("a", "1.mp3"), Request("b", "1.mp3"), Request("a", "2.mp3"), Request("c", "1.mp3"))
        assertEquals(listOf(requests[0], requests[2]), BibleUtils.removeDuplicateDownloads(requests))
    }
}
