// Small working replacement for Fetch2's download group: the downloads of one group, sorted by status.
// g() all, f() queued, b() downloading, c() paused, e() failed, d() completed, a() cancelled (AudioDownloadActivity.resolveStatus).
package com.tonyodev.fetch2

class FetchGroup(val id: Int, val downloads: List<Download>) {

    private fun with(status: Status): List<Download> = downloads.filter { it.status == status }

    fun a(): List<Download> = with(Status.CANCELLED)
    fun b(): List<Download> = with(Status.DOWNLOADING)
    fun c(): List<Download> = with(Status.PAUSED)
    fun d(): List<Download> = with(Status.COMPLETED)
    fun e(): List<Download> = with(Status.FAILED)
    fun f(): List<Download> = with(Status.QUEUED)
    fun g(): List<Download> = downloads
}
