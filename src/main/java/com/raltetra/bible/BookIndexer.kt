/*
 * Turns a book number within a part into a position across all of the Bible's books by adding the
 * books of earlier parts. The third book of a part that follows a 39-book part gives 41. A null
 * Bible, unknown part or unknown book returns the book number unchanged.
 */
package com.raltetra.bible

object BookIndexer {

    @JvmStatic
    fun globalIndex(bookNumber: Int, partIndex: Int, bible: Bible?): Int {
        if (bible == null) return bookNumber
        var before = 0
        for (p in bible.parts) {
            if (p.index == partIndex) {
                val i = p.books.indexOfFirst { it.number == bookNumber }
                return if (i >= 0) before + i else bookNumber
            }
            before += p.books.size
        }
        return bookNumber
    }
}
