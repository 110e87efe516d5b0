// REPLACEMENT of the minified yuku.alkitab ari helper class (a_2): written here because yuku.alkitab
// is not served. Members keep the one-letter names the code calls.
package yuku.alkitab.util

import com.raltetra.bible.BibleStore

@Suppress("ClassName")
object a_2 {

    @JvmStatic
    fun a(ari: Int): Int = Ari.toBook(ari)

    @JvmStatic
    fun a(bookId: Int, chapter: Int, verse: Int): Int = Ari.encode(bookId, chapter, verse)

    @JvmStatic
    fun c(ari: Int): Int = Ari.toChapter(ari)

    @JvmStatic
    fun d(ari: Int): Int = Ari.toVerse(ari)

    @JvmStatic
    fun e(ari: Int): IntArray {
        val bookId = Ari.toBook(ari)
        val book = BibleStore.loaded.firstOrNull()?.bookByNumber(bookId)
        val part = book?.partIndex ?: if (bookId >= 39) 1 else 0
        val index = book?.index ?: if (bookId >= 39) bookId - 39 else bookId
        return intArrayOf(part, index, Ari.toChapter(ari), Ari.toVerse(ari))
    }
}
