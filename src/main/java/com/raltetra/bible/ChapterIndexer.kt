/*
 * Static helpers that map book numbers to a part and an in-part book index, pack a chapter and
 * verse into a reference, and convert HTML to spans.
 */
package com.raltetra.bible

import android.text.Spanned
import yuku.alkitab.util.Ari

object ChapterIndexer {

    @JvmStatic
    fun chapterIndex(bookIndex: Int, partIndex: Int, bible: Bible?): Int = VerseIndex.bookNumber(bookIndex, partIndex, bible)

    @JvmStatic
    fun toIndex(bookNumber: Int, bible: Bible?): Int =
            bible?.bookByNumber(bookNumber)?.partIndex ?: if (bookNumber >= 39) 1 else 0

    @JvmStatic
    fun toIndexB(bookNumber: Int, bible: Bible?): Int =
            bible?.bookByNumber(bookNumber)?.index ?: if (bookNumber >= 39) bookNumber - 39 else bookNumber

    @JvmStatic
    fun toAri(chapter: Int, verse: Int, bible: Bible?): Int = Ari.encode(0, chapter, verse)

    @JvmStatic
    fun fromHtml(html: String?): Spanned = com.raltetra.bible.util.fromHtml(html)
}
