/*
 * Writes text to a file as UTF-8, creating the parent directories first.
 */
package com.raltetra.bible.dev

import java.io.File

object TextFileWriter {
    @JvmStatic
    fun write(text: String, dest: File) {
        dest.parentFile?.mkdirs()
        dest.writeText(text, Charsets.UTF_8)
    }
}
