// Small working replacement for Fetch2's listener: told of every download's changes, on the main thread.
// Every method has an empty default, so a listener overrides only what it shows.
package com.tonyodev.fetch2

interface FetchListener {
    fun onQueued(download: Download) {}
    fun onStarted(download: Download) {}
    fun onProgress(download: Download) {}
    fun onCompleted(download: Download) {}
    fun onError(download: Download) {}
}
