// Small working replacement for Fetch2's Request: what to download (url) and where to (file, an absolute path), with the
// group it belongs to. Its id comes from url and file, so the same request always gets the same id.
package com.tonyodev.fetch2

class Request(val url: String, val file: String) {

    var group: Int = 0

    val id: Int = (url.hashCode() * 31) + file.hashCode()
}
