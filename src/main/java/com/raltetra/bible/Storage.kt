/*
 * Reads UTF-8 text from a stream or a file and writes a Bible's content to disk. I/O errors are
 * printed and then turned into null or a skipped save instead of being thrown.
 */
package com.raltetra.bible

import java.io.File
import java.io.IOException
import java.io.InputStream

object Storage {

    @JvmStatic
    fun readText(stream: InputStream): String? = try {
        String(stream.readBytes(), Charsets.UTF_8)
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    @JvmStatic
    fun readText(file: File): String? = try {
        // A missing path or a directory yields null rather than an exception.
        if (file.isFile) file.readText(Charsets.UTF_8) else null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    @JvmStatic
    fun save(bible: Bible, content: ByteArray?) {
        if (content == null) return
        // Reuses the Bible's current file if it has one. Otherwise the file is named after its key
        // plus ".txt", inside the store directory.
        val dest = bible.file() ?: File(BibleStore.dir(App.instance), bible.key + ".txt")
        try {
            dest.parentFile?.mkdirs()
            dest.writeBytes(content)
            // Runs only after the write succeeds, so a failed write leaves the Bible's file
            // reference unchanged.
            bible.setFile(dest)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
