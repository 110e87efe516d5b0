/*
 * Builds a verse's reference string and its text with markup removed.
 */
package com.raltetra.bible

internal object VerseTexts {

    fun reference(verse: Verse): String {
        val bible = App.instance.bibles.firstOrNull { it.name == verse.bibleName }
        val book = bible?.parts?.getOrNull(verse.partIndex)?.books?.getOrNull(verse.bookIndex)
        // Uses the Bible name when the book cannot be found.
        val bookName = book?.name ?: verse.bibleName ?: ""
        return "$bookName ${verse.chapter}:${verse.verseNum}"
    }

    fun plain(s: String?): String = android.text.Html.fromHtml(com.raltetra.bible.util.DensityUtil.formatVerseText(s, true, null, null), 0).toString().trim()
}
