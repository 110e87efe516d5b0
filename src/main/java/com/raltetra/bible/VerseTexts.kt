package com.raltetra.bible

internal object VerseTexts {

    fun reference(verse: Verse): String {
        val bible = App.instance.bibles.firstOrNull { it.name == verse.bibleName }
        val book = bible?.parts?.getOrNull(verse.partIndex)?.books?.getOrNull(verse.bookIndex)
        val bookName = book?.name ?: verse.bibleName ?: ""
        return "$bookName ${verse.chapter}:${verse.verseNum}"
    }

    fun plain(s: String?): String = if (s == null) "" else android.text.Html.fromHtml(s, 0).toString().trim()
}
