/*
 * Parses a reference such as "John 3:16" or "43 3 16" against the navigator's current Bible and
 * moves the navigator there. It returns the verse, or 0 when no verse was given. It returns -1
 * when there is no Bible, the text doesn't match, no book is found or the chapter is out of range.
 */
package com.raltetra.bible.model

import com.raltetra.bible.Book
import com.raltetra.bible.Navigator

object VerseLink {

    private val pattern = Regex("^\\s*(\\d?\\s*[^\\d\\s.:_-][^\\d]*?|\\d{1,2})[\\s._:-]*(\\d+)(?:[\\s.:_-]+(\\d+))?\\s*$")

    @JvmStatic
    fun parse(segment: String, navigator: Navigator): Int {
        val bible = navigator.bible ?: return -1
        val m = pattern.find(segment) ?: return -1
        val bookText = m.groupValues[1].trim()
        val chapter = m.groupValues[2].toIntOrNull() ?: return -1
        val verse = m.groupValues[3].toIntOrNull() ?: 0
        val book = findBook(bible.parts.flatMap { it.books }, bookText) ?: return -1
        if (chapter < 1 || chapter > book.chapterCount) return -1
        navigator.setPosition(book.partIndex, book.index, chapter, verse)
        return verse
    }

    private fun findBook(books: List<Book>, text: String): Book? {
        // A purely numeric book is taken as 1-based, so "43" selects the book whose number is 42.
        text.toIntOrNull()?.let { n -> return books.firstOrNull { it.number == n - 1 } }
        val key = norm(text)
        if (key.isEmpty()) return null
        // Both sides are lowercased and stripped of spaces, dots, underscores and hyphens. An
        // exact match on the name or short name wins over a match on a name prefix.
        return books.firstOrNull { norm(it.name) == key || norm(it.shortName) == key }
                ?: books.firstOrNull { norm(it.name).startsWith(key) }
    }

    private fun norm(s: String): String = s.lowercase().replace(Regex("[\\s._-]"), "")
}
