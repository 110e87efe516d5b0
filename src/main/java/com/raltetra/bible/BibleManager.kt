/*
 * Holds the shared list of loaded Bibles and the current selection; the copy-on-write list and
 * volatile field let any thread read them without locking.
 */
package com.raltetra.bible

import java.util.concurrent.CopyOnWriteArrayList

class BibleManager {

    val bibles: MutableList<Bible> = CopyOnWriteArrayList()

    @Volatile
    var currentBible: Bible? = null

    fun currentBible(): Bible? = currentBible

    val bible: Bible?
        get() = currentBible

    fun isLoaded(): Boolean = bibles.isNotEmpty()
}
