/*
 * Small text helpers. They convert dp to pixels, build a verse label by looking up the book in the
 * loaded Bibles, and strip markup codes and HTML tags through one shared formatter.
 */
package com.raltetra.bible

import android.content.res.Resources
import android.text.Spanned
import android.util.TypedValue

fun dpToPx(res: Resources, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.displayMetrics).toInt()

fun verseLabel(verse: Verse): String {
    val bible = BibleStore.loaded.firstOrNull { it.name == verse.bibleName }
    val book = bible?.parts?.getOrNull(verse.partIndex)?.books?.getOrNull(verse.bookIndex)
            ?: bible?.bookByNumber(verse.bookNumber)
    val name = book?.name ?: verse.bookName ?: ""
    // Example: book "John", chapter 3, verse "16" gives "John 3:16", and an empty verse number
    // gives "John 3". The trim removes the leading space when the name is empty.
    return if (verse.verseNum.isEmpty()) "$name ${verse.chapter}".trim() else "$name ${verse.chapter}:${verse.verseNum}".trim()
}

class TextFormatter {
    fun format(text: String?, suffix: String): String {
        var t = text ?: ""
        if (t.startsWith("@@")) t = t.substring(2)
        // "@8" becomes a space. Then "@" followed by a digit, ^, <, > or / is removed, and finally
        // any tag in angle brackets is removed.
        t = t.replace("@8", " ").replace(Regex("@[0-9^<>/]"), "").replace(Regex("<[^>]*>"), "")
        return t.replace(Regex("\\s+"), " ").trim() + suffix
    }
}

private val formatter = TextFormatter()

fun textFormatter(): TextFormatter = formatter

fun String.unHtml(): Spanned = com.raltetra.bible.util.fromHtml(this)
