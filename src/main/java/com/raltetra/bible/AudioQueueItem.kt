/*
 * Tracks one book's entry in the audio download list, holding its status, progress and text.
 * startDownload() turns the book's chapter audio into download requests grouped by the book's
 * hashCode(), which AudioDownloadListener and AudioDownloadCheckTask use to find the group again.
 */
package com.raltetra.bible

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status

class AudioQueueItem(var statusText: String, var progress: Int, val book: Book, var hasStarted: Boolean, var status: Status?) {

    val isFullyDownloaded: Boolean
        get() = status == Status.COMPLETED

    fun startDownload() {
        if (isFullyDownloaded) return
        val bible = App.instance.bibleManager.currentBible ?: return
        // With Wi-Fi only enabled, a missing or non-Wi-Fi active network shows a toast and queues
        // nothing.
        if (App.instance.preferences.getBoolean(App.wifiOnlyPrefKey, false) && !onWifi()) {
            Toast.makeText(App.instance, "Waiting for Wi-Fi: downloads are set to Wi-Fi only", Toast.LENGTH_SHORT).show()
            return
        }
        val fetch = dm.audiostreamer.h_2.a(App.instance).m
        if (fetch.isClosed) return

        val chapters = BibleUtils.buildAudioList(mutableListOf(), book, book.index, bible, book.partIndex)
        // Chapters without a URL or file path are dropped; if none remain, nothing is enqueued and
        // no state changes.
        val requests = chapters.mapNotNull { media ->
            val url = media.url ?: return@mapNotNull null
            val file = media.filePath ?: return@mapNotNull null
            Request(url, file).also { it.group = book.hashCode() }
        }
        if (requests.isEmpty()) return

        val ch = BookIndexer.globalIndex(book.number, book.partIndex, bible) + 1
        // The requested flag for this book's chapter key is saved before enqueueing.
        App.instance.preferences.edit().putBoolean(ReaderFragment.requestedKeyFor(bible, ch), true).apply()

        hasStarted = true
        // An item already downloading keeps that status; clearing statusText lets the adapter show
        // the mapped status text.
        if (status != Status.DOWNLOADING) status = Status.QUEUED
        statusText = ""
        fetch.enqueue(BibleUtils.removeDuplicateDownloads(requests))
    }

    private fun onWifi(): Boolean {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
