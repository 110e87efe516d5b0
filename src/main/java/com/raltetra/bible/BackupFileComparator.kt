/*
 * Orders files newest first by modification time, breaking ties by name in reverse, so "b.zip"
 * comes before "a.zip".
 */
package com.raltetra.bible

import java.io.File

class BackupFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val byTime = b.lastModified().compareTo(a.lastModified())
        return if (byTime != 0) byTime else b.name.compareTo(a.name)
    }
}
