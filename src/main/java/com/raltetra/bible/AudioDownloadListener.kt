/*
 * Turns queued, started, progress, completed and error events into a refresh of the matching queue
 * row. It finds the item whose book hashCode() equals the download's group, queries that whole
 * group, and lets AudioGroupCallback update the item and redraw its row. Events are ignored when
 * the group is not in the adapter's queue or the adapter, Bible or part is missing.
 */
package com.raltetra.bible

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchListener

class AudioDownloadListener(private val activity: AudioDownloadActivity) : FetchListener {

    private fun refresh(download: Download) {
        val adapter = activity.adapter ?: return
        val bible = adapter.getBibleRef() ?: return
        val queue = adapter.getAudioDlQue()
        val item = queue.firstOrNull { it.book.hashCode() == download.group } ?: return
        val part = bible.parts.getOrNull(item.book.partIndex) ?: return
        val fetch = dm.audiostreamer.h_2.a(App.instance).m
        if (fetch.isClosed) return
        fetch.a(download.group, AudioGroupCallback(item, activity, item.book, part, bible, App.instance.preferences, queue))
    }

    override fun onQueued(download: Download) = refresh(download)
    override fun onStarted(download: Download) = refresh(download)
    override fun onProgress(download: Download) = refresh(download)
    override fun onCompleted(download: Download) = refresh(download)
    override fun onError(download: Download) = refresh(download)
}
