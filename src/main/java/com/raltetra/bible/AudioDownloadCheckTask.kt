/*
 * For the book open in App's navigator, queries the download group numbered by the book's
 * hashCode(), the group AudioQueueItem.startDownload() gives its requests. It then posts one of
 * that group's downloads to DownloadStatusUpdater on the main thread, with a ReaderFragment built
 * for that Bible and chapter key. It reads App.instance.navigator directly, so initNavigator()
 * must have run first.
 */
package com.raltetra.bible

import com.raltetra.bible.model.MainThread
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Func
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.FetchGroup

class AudioDownloadCheckTask(private val activity: MainActivity) : Runnable {

    override fun run() {
        val navigator = App.instance.navigator
        val bible = navigator.bible ?: return
        val book = navigator.book ?: return
        val fetch = dm.audiostreamer.h_2.a(App.instance).m
        if (fetch.isClosed) return

        val ch = BookIndexer.globalIndex(book.number, book.partIndex, bible) + 1
        val host = ReaderFragment(ReaderFragment.Controller(activity),
                ReaderFragment.modeKeyFor(bible), ReaderFragment.requestedKeyFor(bible, ch))

        fetch.a(book.hashCode(), Func<FetchGroup> { group ->
            val download: Download? = if (AudioDownloadActivity.resolveStatus(group) == Status.COMPLETED)
                group.d().firstOrNull()
            else
                group.g().firstOrNull { it.status != Status.COMPLETED }
            MainThread.execute(DownloadStatusUpdater(host, download))
        })
    }
}
