/*
 * Lists the current Bible's books as audio download items and lets the user start downloads for
 * all books or for one of the first two parts. onCreate builds one AudioQueueItem per book of
 * every part with audio, seeding its status from a saved per-book flag. It gives the list, the
 * Bible and this activity to an AudioDownloadAdapter shown in a RecyclerView. An
 * AudioDownloadListener is handed to fetch.m.b while fetch.m is open, and onDestroy hands the same
 * instance to fetch.m.a and clears the adapter's references. The Wi-Fi-only switch reads and
 * writes one shared preference.
 */
package com.raltetra.bible

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.tonyodev.fetch2.Status

import java.util.ArrayList
import java.util.HashMap

class AudioDownloadActivity : BaseActivity() {
    companion object {

        /**
         * Collapses the six lists of a download group into one Status by fixed priority. An empty
         * nonee list gives null; then any downloading wins, then paused, then queued (atd); then
         * COMPLETED when complete is as long as nonee; then CANCELLED if any errored; else NONE.
         * For example, sizes of 5 nonee, 0 downloading, 1 paused and 4 complete give PAUSED, while
         * 3 nonee with 2 complete and 1 errored give CANCELLED.
         */
        fun resolveStatus(it: com.tonyodev.fetch2.FetchGroup): Status? {


            val nonee = it.g()
            val atd = it.f()
            val downloading = it.b()
            val paused = it.c()
            val errored = it.e()
            val complete = it.d()

            val nonNeeSize = nonee.size
            val atdSize = atd.size
            val downloadingSize = downloading.size
            val pausedSize = paused.size
            val erroredSize = errored.size
            val completeSize = complete.size

            return when {

                nonNeeSize == 0 -> {
                    null
                }
                downloadingSize > 0 -> {
                    Status.DOWNLOADING
                }

                pausedSize > 0 -> {
                    Status.PAUSED
                }

                atdSize > 0 -> {
                    Status.QUEUED
                }

                completeSize == nonNeeSize -> {
                    Status.COMPLETED
                }

                erroredSize > 0 -> {
                    Status.CANCELLED
                }

                else -> Status.NONE
            }
        }

    }

    /**
     * Kept so that onDestroy hands fetch.m.a the same instance that onCreate handed to fetch.m.b.
     */
    private var fetchListener: com.tonyodev.fetch2.FetchListener? = null

    var adapter: AudioDownloadAdapter? = null
        private set

    /**
     * Created on first use by findCachedView; maps a view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_download)

        val rv = findCachedView(R.id.audio_rv) as RecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        adapter = AudioDownloadAdapter()
        adapter?.let {
            it.setBibleRef(App.instance.bibleManager.currentBible)
            it.setContext(this)

            // The !! requires App's current Bible to be non-null; the queue is built from the same
            // Bible reference just set on the adapter.
            it.setAudioDlQue(buildAudioItems(it.getBibleRef()!!))

            it.getBibleRef()?.metadata?.name?.let {
                (findCachedView(R.id.main_title) as TextView).text = "Download " + it + " Audio"
            }
        }
        (findCachedView(R.id.dl_all) as Button).text =  getString(R.string.download_all)


        (findCachedView(R.id.dl_all) as Button).setOnClickListener{
            // If any item has started but is not fully downloaded, only those items are restarted;
            // otherwise startDownload is called on every item, finished ones included. With 66
            // items of which 3 are partial, only those 3 restart.
            adapter?.let {adapter ->

            val booksToDownload = adapter.getAudioDlQue().filter { it.hasStarted && !it.isFullyDownloaded }


                when {
                booksToDownload.isNotEmpty()  -> {
                    // restart downloads:
                    booksToDownload.forEach { it.startDownload() }

                }
                else -> {
                    // download all:
                    adapter.getAudioDlQue().forEach {
                        it.startDownload()
                    }
                }
            }

        }

        }
        (findCachedView(R.id.dl_nt) as AppCompatButton).text =  adapter?.getBibleRef()?.parts?.get(1)?.name

        (findCachedView(R.id.dl_nt) as AppCompatButton).setOnClickListener{
            // Starts every item whose book belongs to parts[1]; the == true check makes a null
            // Bible, part or book list count as no match.
            adapter?.let {adapter ->

                adapter.getAudioDlQue().filter { adapter.getBibleRef()?.parts?.get(1)?.books?.contains(it.book) == true }.forEach {

                    it.startDownload()
                }
            }
        }
        (findCachedView(R.id.dl_ot) as AppCompatButton).text =  adapter?.getBibleRef()?.parts?.get(0)?.name

        (findCachedView(R.id.dl_ot) as AppCompatButton).setOnClickListener{
            // Same as the parts[1] button, but for parts[0].
            adapter?.let {adapter ->

                adapter.getAudioDlQue().filter { adapter.getBibleRef()?.parts?.get(0)?.books?.contains(it.book) == true }.forEach {

                    it.startDownload()
                }
            }
        }

        (findCachedView(R.id.download_warning) as TextView).setOnClickListener { }

        (findCachedView(R.id.audio_rv) as RecyclerView).adapter = adapter
        (findCachedView(R.id.audio_rv) as RecyclerView).itemAnimator = null


        (findCachedView(R.id.wifi_only_switch) as SwitchCompat).isChecked = App.instance.preferences.getBoolean(App.wifiOnlyPrefKey, false)

        (findCachedView(R.id.wifi_only_switch) as SwitchCompat).setOnCheckedChangeListener { _, isChecked ->

            App.instance.preferences.edit().putBoolean(App.wifiOnlyPrefKey, isChecked).apply()
        }

        // h_2.a may return null, and the listener is created and handed over only while fetch.m
        // reports it is not closed.
        dm.audiostreamer.h_2.a(App.instance)?.let {fetch ->

            if (!fetch.m.isClosed) {
                fetchListener =  AudioDownloadListener(this)

                fetchListener?.let {
                    fetch.m.b(it)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()


        // The adapter is cleared of this activity, the Bible and the queue, and is detached from
        // the RecyclerView, so it keeps no references to a destroyed activity.
        adapter?.let {
            it.setContext(null)
            it.setBibleRef(null)
            it.setAudioDlQue(null)
        }

        (findCachedView(R.id.audio_rv) as RecyclerView).adapter = null

        dm.audiostreamer.h_2.a(App.instance)?.let {fetch ->

            if (!fetch.m.isClosed) {
                fetchListener?.let {
                    fetch.m.a(it)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()


    }

    override fun onStop() {
        super.onStop()


    }

    fun buildAudioItems(bible:Bible) : ArrayList<AudioQueueItem> {

        val audioDlQue: ArrayList<AudioQueueItem> = arrayListOf()

        val settings = App.instance.preferences

            for(testament in bible.parts.filter{ it.hasAudio }){
            // testaments
            for(book in testament.books){
                // books

                // build audio que from saved settings:

                val fetch = dm.audiostreamer.h_2.a(App.instance) ?: continue

                // When h_2.a returns null the book is skipped and no item is added for it. Books
                // are numbered across the whole Bible from 1: with a global index of 0, the key
                // becomes book_audio_download_requested:<bible id>_1, and a true value makes the
                // item start as QUEUED, otherwise with a null status.
                val ch = BookIndexer.globalIndex(book.number, testament.index, bible) + 1

                val requested = settings.getBoolean(
                        "book_audio_download_requested:" +
                                bible.id + "_" +
                                ch.toString(),
                        false)
                val status =
                        if (requested) Status.QUEUED else null
                val item =
                        AudioQueueItem("", 0,
                                book, requested, status)

                // The AudioGroupCallback gets the item, this activity and the list while it is
                // still being filled, and is passed to fetch.m.a together with book.hashCode().
                if(!fetch.m.isClosed) {
                    fetch.m.a(book.hashCode(), AudioGroupCallback(item,
                            this, book, testament, bible, settings, audioDlQue))
                }

                audioDlQue.add(item)
            }
        }

        return audioDlQue
    }


    /**
     * Calls findViewById only once per id and returns the stored view afterwards; the map lives as
     * long as the activity.
     */
    fun findCachedView(value: Int): View {

        if (viewCache == null) {
            viewCache = hashMapOf()
        }

        return viewCache!![value] ?: findViewById<View>(value).also {

            viewCache!![value] = it
        }
    }
}
