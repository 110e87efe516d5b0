/*
 * A mutable model of one verse: its number as text, its text, book, chapter, part and Bible, plus
 * highlights, a note and cached rendered text. The constructor computes bookIndex through
 * BibleStore and computes ari from book, chapter and verse number. copy() builds a new Verse and
 * then overwrites those fields with this verse's values, so any later changes carry over.
 */
package com.raltetra.bible

import yuku.alkitab.util.Ari

class Verse(
        verseNum: String,
        verse: String,
        bookNumber: Int,
        ISyesBible: Boolean,
        chapter: Int,
        partIndex: Int,
        bibleName: String,
        bookName: String?) {

    /**
     * JvmName renames the generated getters so they do not clash on the JVM with the explicit
     * getVerseNum, getChapter and similar methods below.
     */
    @get:JvmName("verseNumValue")
    var verseNum: String = verseNum

    var verse: String = verse

    var bookNumber: Int = bookNumber

    @get:JvmName("ISyesBibleValue")
    @set:JvmName("ISyesBibleSet")
    var ISyesBible: Boolean = ISyesBible

    @get:JvmName("chapterValue")
    var chapter: Int = chapter

    @get:JvmName("partIndexValue")
    var partIndex: Int = partIndex

    @get:JvmName("bookIndexValue")
    var bookIndex: Int = BibleStore.bookIndexOf(bibleName, partIndex, bookNumber)

    var bibleName: String = bibleName

    var bookName: String? = bookName

    @set:JvmName("ariSet")
    var ari: Int = if (verseNum.isEmpty()) 0 else Ari.encode(bookNumber, chapter, verseNum.toIntOrNull() ?: 0)

    var highlights: ArrayList<Highlight> = ArrayList()

    var highlightColor: Int = 0

    var note: String? = null

    var htmled: CharSequence? = null

    var kjvStrongs: String = ""

    var dismissStrongs: Boolean = false

    fun getVerseNum(): String = verseNum

    fun getChapter(): Int = chapter

    fun getPartIndex(): Int = partIndex

    fun getBookIndex(): Int = bookIndex

    fun setISyesBible(b: Boolean) {
        ISyesBible = b
    }

    fun setAri(ari: Int) {
        this.ari = ari
    }

    fun copy(): Verse {
        val v = Verse(verseNum, verse, bookNumber, ISyesBible, chapter, partIndex, bibleName, bookName)
        v.bookIndex = bookIndex
        v.ari = ari
        // Each highlight is copied, so changing the copy's highlights leaves this verse's
        // highlights untouched.
        v.highlights = ArrayList(highlights.map { Highlight(it.start, it.end, it.color) })
        v.highlightColor = highlightColor
        v.note = note
        v.htmled = htmled
        v.kjvStrongs = kjvStrongs
        v.dismissStrongs = dismissStrongs
        return v
    }

    override fun toString(): String = "$bookName $chapter:$verseNum $verse"
}
