/*
 * Builds Verse objects for display. parseVerses turns one chapter of raw text into rows, inserting
 * section titles before their verses. findVerse fetches a single verse, either through the Bible's
 * ChapterSource or by reading and parsing the whole text. themeColor shifts a theme background
 * lighter or darker.
 */
package com.raltetra.bible

import android.content.Context
import android.graphics.Color
import java.io.File
import java.io.IOException
import yuku.alkitab.util.Ari

object Helpers {

    @JvmStatic
    fun parseVerses(text: String?, navigator: Navigator, context: Context?, bible: Bible): ArrayList<Verse> {
        val verses = ArrayList<Verse>()
        if (text == null) return verses
        val book = navigator.getBookFor(bible) ?: return verses
        val chapter = navigator.getChapterFor(bible)
        val parsed = BibleStore.parse(text)
        val rows = parsed.chapters[book.number]?.get(chapter) ?: emptyList()
        val headings = parsed.pericopes.filter { it.book == book.number && it.chapter == chapter }
        verses.add(row(bible, book, chapter, "", ""))
        for (r in rows) {
            for (h in headings) if (h.verse == r.verse) verses.add(row(bible, book, chapter, "", h.title))
            verses.add(row(bible, book, chapter, r.verse.toString(), r.text))
        }
        return verses
    }

    @JvmStatic
    fun findVerse(bible: Bible, ari: Int, navigator: Navigator?, isYes: Boolean, plain: Boolean): Verse? {
        val bookId = Ari.toBook(ari)
        val chapter = Ari.toChapter(ari)
        val verseNo = Ari.toVerse(ari)
        val book = bible.bookByNumber(bookId) ?: return null
        if (bible.isEncoded()) return null
        val rows = if (isYes) {
            val src = bible.chapterSource?.loadChapter(bookId, chapter) ?: return null
            (0 until src.a()).map { VerseRow(src.getVerseNumberText(it).toInt(), src.getVerse(it), src.strongs(it)) }
        } else {
            val text = readText(bible, navigator) ?: return null
            BibleStore.parse(text).chapters[bookId]?.get(chapter) ?: return null
        }
        // If a chapter repeats a verse number, the first row wins.
        val r = rows.firstOrNull { it.verse == verseNo } ?: return null
        val v = row(bible, book, chapter, r.verse.toString(), if (plain) textFormatter().format(r.text, "") else r.text)
        v.ISyesBible = isYes
        v.kjvStrongs = r.strongs ?: ""
        return v
    }

    @JvmStatic
    fun themeColor(theme: ThemePreset, amount: Int): Int {
        val bg = theme.getBackgroundColor()
        val towardWhite = theme.isDark() == (amount >= 0)
        val step = if (towardWhite) Math.abs(amount) else -Math.abs(amount)
        fun mix(c: Int) = (c + step).coerceIn(0, 255)
        return Color.argb(Color.alpha(bg), mix(Color.red(bg)), mix(Color.green(bg)), mix(Color.blue(bg)))
    }

    private fun row(bible: Bible, book: Book, chapter: Int, num: String, text: String): Verse {
        val v = Verse(num, text, book.number, false, chapter, book.partIndex, bible.name, book.name)
        // bookIndex is set after construction because the constructor call does not take it.
        v.bookIndex = book.index
        return v
    }

    /**
     * The path comes from the navigator when one is given, else from the Bible. A downloaded Bible
     * reads a file; any other reads an asset through App.instance.
     */
    private fun readText(bible: Bible, navigator: Navigator?): String? {
        bible.content()?.let { return String(it, Charsets.UTF_8) }
        val path = navigator?.pathOf(bible) ?: bible.path
        val text = if (bible.settings().isDownloaded() == true) {
            Storage.readText(File(path))
        } else {
            try {
                App.instance.assets.open(path).use { Storage.readText(it) }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
        return if (bible.isEncoded()) TextDecoder.decode(text) else text
    }
}
