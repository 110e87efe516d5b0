// REPLACEMENT of yuku.alkitab.util.Ari (the Alkitab "ari" verse address): written here because
// yuku.alkitab is not served. ari = bookId shl 16 or chapter shl 8 or verse (bookId 0..65 =
// Genesis..Revelation, chapter and verse from 1, 0 = none).
package yuku.alkitab.util

object Ari {

    @JvmStatic
    fun encode(bookId: Int, chapter: Int, verse: Int): Int =
            ((bookId and 0xff) shl 16) or ((chapter and 0xff) shl 8) or (verse and 0xff)

    @JvmStatic
    fun toBook(ari: Int): Int = (ari shr 16) and 0xff

    @JvmStatic
    fun toChapter(ari: Int): Int = (ari shr 8) and 0xff

    @JvmStatic
    fun toVerse(ari: Int): Int = ari and 0xff
}
