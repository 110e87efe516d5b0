// Small working replacement for the Fetch2 download manager instance (reached by the code as dm.audiostreamer.h_2.a(ctx).m):
// really downloads each request's url to its file over HTTP (HttpURLConnection, one download at a time on a background thread,
// addresses sent through audioserver.AudioHost), keeps each download's status, reports changes to the listeners (FetchListener) on the
// main thread, answers group queries, can be closed. Its records survive restarts (filesDir/fetch/downloads.json); unfinished
// downloads are queued again when it starts.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import audioserver.AudioHost
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class Fetch private constructor(private val appContext: Context) {

    companion object {
        private var instance: Fetch? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Fetch {
            val current = instance
            if (current != null && !current.isClosed && current.appContext === context.applicationContext) return current
            current?.close()
            return Fetch(context.applicationContext).also { instance = it }
        }
    }

    private class Record(val url: String, val file: String, val group: Int, var status: Status) {
        var downloaded = 0L
        var total = -1L
        var error: String? = null

        fun snapshot() = Download(Request(url, file).id, url, file, group, status, downloaded, total, error)
    }

    private val storeFile = File(File(appContext.filesDir, "fetch"), "downloads.json")
    private val records = LinkedHashMap<Int, Record>()
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "fetch-download").apply { isDaemon = true } }

    @Volatile
    var isClosed: Boolean = false
        private set

    init {
        load()
    }

    /** addListener */
    fun b(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    /** removeListener */
    fun a(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    /** getFetchGroup: the group's downloads, handed to func on the main thread. */
    fun a(group: Int, func: Func<FetchGroup>): Fetch {
        val downloads = synchronized(records) { records.values.filter { it.group == group }.map { it.snapshot() } }
        mainHandler.post { func.call(FetchGroup(group, downloads)) }
        return this
    }

    fun getDownloadByFileNow(file: String): Download? =
        synchronized(records) { records.values.firstOrNull { it.file == file }?.snapshot() }

    /** Queues each request unless it is already queued, running or completed with its file present. */
    fun enqueue(requests: List<Request>): Fetch {
        for (request in requests) {
            val rec = synchronized(records) {
                val old = records[request.id]
                if (old != null && (old.status == Status.QUEUED || old.status == Status.DOWNLOADING ||
                            old.status == Status.COMPLETED && File(old.file).exists())) return@synchronized null
                Record(request.url, request.file, request.group, Status.QUEUED).also { records[request.id] = it }
            } ?: continue
            notify(rec) { l, d -> l.onQueued(d) }
            worker.execute { run(rec) }
        }
        save()
        return this
    }

    fun close() {
        isClosed = true
        worker.shutdownNow()
        listeners.clear()
    }

    private fun notify(rec: Record, call: (FetchListener, Download) -> Unit) {
        val download = synchronized(records) { rec.snapshot() }
        mainHandler.post { for (l in listeners) call(l, download) }
    }

    private fun run(rec: Record) {
        synchronized(records) { rec.status = Status.DOWNLOADING }
        notify(rec) { l, d -> l.onStarted(d) }
        var connection: HttpURLConnection? = null
        try {
            connection = URL(AudioHost.resolve(rec.url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode} for ${rec.url}")
            synchronized(records) { rec.total = connection.contentLengthLong }
            val target = File(rec.file)
            target.parentFile?.mkdirs()
            var lastReport = System.currentTimeMillis()
            // The file is always written from its first byte with no Range request, unlike Fetch2,
            // which can resume a partly downloaded file; a download queued again after a restart
            // starts over.
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (!isClosed) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        synchronized(records) { rec.downloaded += n }
                        if (System.currentTimeMillis() - lastReport >= 500) {
                            lastReport = System.currentTimeMillis()
                            notify(rec) { l, d -> l.onProgress(d) }
                        }
                    }
                }
            }
            synchronized(records) { rec.status = if (isClosed) Status.QUEUED else Status.COMPLETED }
            if (!isClosed) notify(rec) { l, d -> l.onCompleted(d) }
        } catch (e: Exception) {
            Log.w("Fetch", "download failed: ${rec.url}", e)
            synchronized(records) {
                rec.status = if (isClosed) Status.QUEUED else Status.FAILED
                rec.error = e.toString()
            }
            if (!isClosed) notify(rec) { l, d -> l.onError(d) }
        } finally {
            connection?.disconnect()
            save()
        }
    }

    private fun save() {
        val json = JSONArray()
        synchronized(records) {
            for (rec in records.values) {
                json.put(JSONObject().put("url", rec.url).put("file", rec.file).put("group", rec.group).put("status", rec.status.name)
                    .put("downloaded", rec.downloaded).put("total", rec.total).put("error", rec.error ?: JSONObject.NULL))
            }
        }
        try {
            storeFile.parentFile?.mkdirs()
            storeFile.writeText(json.toString())
        } catch (e: IOException) {
            Log.w("Fetch", "could not save the download list", e)
        }
    }

    private fun load() {
        if (!storeFile.exists()) return
        try {
            val json = JSONArray(storeFile.readText())
            for (i in 0 until json.length()) {
                val o = json.getJSONObject(i)
                val status = Status.valueOf(o.getString("status"))
                val rec = Record(o.getString("url"), o.getString("file"), o.getInt("group"),
                    if (status == Status.DOWNLOADING) Status.QUEUED else status)
                rec.downloaded = o.getLong("downloaded")
                rec.total = o.getLong("total")
                rec.error = if (o.isNull("error")) null else o.getString("error")
                records[Request(rec.url, rec.file).id] = rec
                if (rec.status == Status.QUEUED) worker.execute { run(rec) }
            }
        } catch (e: Exception) {
            Log.w("Fetch", "could not read the download list", e)
        }
    }
}
