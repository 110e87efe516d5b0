// Small working replacement for Fetch2's Download: a snapshot of one download's state as the download manager (Fetch) knew it
// when it was handed out.
package com.tonyodev.fetch2

class Download(
    val id: Int,
    val url: String,
    val file: String,
    val group: Int,
    val status: Status,
    val downloaded: Long,
    val total: Long,
    val error: String?
)
