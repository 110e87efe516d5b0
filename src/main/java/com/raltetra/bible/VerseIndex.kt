/*
 * Turns part and book indexes into book numbers and verse text into verse numbers.
 */
package com.raltetra.bible

object VerseIndex {

    @JvmStatic
    fun bookNumber(bookIndex: Int, partIndex: Int, bible: Bible?): Int =
            bible?.parts?.getOrNull(partIndex)?.books?.getOrNull(bookIndex)?.number
                    ?: if (partIndex >= 1) 39 + bookIndex else bookIndex

    @JvmStatic
    fun verseNumber(verseNum: String?): Int = verseNum?.trim()?.toIntOrNull() ?: 0
}
