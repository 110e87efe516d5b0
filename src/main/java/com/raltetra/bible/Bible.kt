/*
 * Models one loaded Bible: its key, names, header map, ordered parts and books, and where its text
 * lives (asset path, downloaded file or in-memory bytes). Verse text is parsed lazily: text() asks
 * BibleStore for the raw text, parses it once and caches the result. ChapterSource, pericope and
 * paragraph queries all read that cache. setData replaces the raw bytes and drops the cache so the
 * next query reparses. Several members return the same value under different Kotlin names and JVM
 * names. BibleMetadata, BibleSettings, ChapterSource and ChapterVerses are small views over a
 * Bible or over one parsed chapter.
 */
package com.raltetra.bible

import yuku.alkitab.model.PericopeIndex
import yuku.alkitab.util.Ari
import java.io.File

class Bible internal constructor(
        val key: String,
        name: String,
        private val title: String,
        val language: String,
        parts: List<Part>,
        private val header: Map<String, String>,
        internal val path: String,
        private val downloaded: Boolean,
        private var source: String?,
        private var file: File?) {

    @get:JvmName("nameValue")
    val name: String = name

    @get:JvmName("partsList")
    val parts: List<Part> = parts

    val id: String
        get() = key

    val bibleId: String
        get() = key

    @get:JvmName("metadataValue")
    val metadata: BibleMetadata = BibleMetadata(title, name)

    val audioUrl: String?
        get() = header["audio"]

    private var data: ByteArray? = null

    private var pericopeIndex: PericopeIndex? = null

    @Volatile
    private var text: BibleText? = null

    val chapterSource: ChapterSource? = ChapterSource(this)

    fun name(): String = name

    fun getName(): String = name

    fun title(): String = title

    fun metadata(): BibleMetadata = metadata

    fun parts(): List<Part> = parts

    fun getParts(): List<Part> = parts

    /**
     * True when no part has any book; an empty parts list also counts as empty.
     */
    fun isEmpty(): Boolean = parts.all { it.books.isEmpty() }

    fun languageCode(): String = language

    fun type(): String = header["type"] ?: ""

    fun audioSource(): String? = audioUrl

    fun audioFolder(): String = header["audiofolder"] ?: key

    /**
     * Needs both a non-blank audio URL in the header and at least one part flagged with audio.
     */
    fun hasAudio(): Boolean = !audioUrl.isNullOrBlank() && parts.any { it.hasAudio }

    fun isExternal(): Boolean = header["external"] == "1"

    fun isEncoded(): Boolean = header["encoded"] == "1"

    fun file(): File? = file

    internal fun setFile(f: File?) {
        file = f
    }

    fun source(): String? = source

    fun setData(bytes: ByteArray?) {
        data = bytes
        // Dropping the cached parse makes the next text() call reparse, and BibleStore.textOf
        // prefers these bytes over the path.
        text = null
    }

    fun content(): ByteArray? = data

    fun settings(): BibleSettings = BibleSettings(downloaded)

    /**
     * Encoded Bibles are never reported available, matching ChapterSource, which loads no chapters
     * from them.
     */
    fun isAvailable(): Boolean = !isEncoded() && !isEmpty()

    /**
     * Serialises the parsed section titles as one tab-separated line per heading: book, chapter,
     * verse, title. With no headings a non-external Bible returns null, while an external one
     * returns an empty string.
     */
    fun getPericopeData(): String? {
        val rows = text().pericopes
        if (rows.isEmpty() && !isExternal()) return null
        return rows.joinToString("\n") { "${it.book}\t${it.chapter}\t${it.verse}\t${it.title}" }
    }

    fun getPericopeIndex(): PericopeIndex? = pericopeIndex

    fun setPericopeIndex(index: PericopeIndex?) {
        pericopeIndex = index
    }

    /**
     * The header flag decides first; otherwise this forces a parse and reports whether any verse
     * held the paragraph marker.
     */
    fun hasParagraphs(): Boolean = header["paragraphs"] == "1" || text().hasParagraphs

    fun bookByNumber(number: Int): Book? {
        // Linear scan over all parts; if numbers repeat, the first matching book wins.
        for (p in parts) for (b in p.books) if (b.number == number) return b
        return null
    }

    /**
     * Builds a readable reference from two packed references, where verse 0 means a whole chapter.
     * For John 3:16 to 3:18 it gives "John 3:16-18"; for whole chapters 3 to 5 it gives "John
     * 3-5"; for 3:16 to 4:2 it gives "John 3:16-4:2". An end of 0 or equal to the start returns
     * the start alone. A different end book spells out the full second reference. Unknown books
     * show as "#" plus the book number plus one.
     */
    fun formatRange(fromAri: Int, toAri: Int): String {
        val b1 = Ari.toBook(fromAri)
        val c1 = Ari.toChapter(fromAri)
        val v1 = Ari.toVerse(fromAri)
        val b2 = Ari.toBook(toAri)
        val c2 = Ari.toChapter(toAri)
        val v2 = Ari.toVerse(toAri)
        val name1 = bookByNumber(b1)?.name ?: "#${b1 + 1}"
        val start = if (v1 == 0) "$name1 $c1" else "$name1 $c1:$v1"
        if (toAri == 0 || toAri == fromAri) return start
        if (b2 != b1) {
            val name2 = bookByNumber(b2)?.name ?: "#${b2 + 1}"
            return start + " - " + (if (v2 == 0) "$name2 $c2" else "$name2 $c2:$v2")
        }
        return when {
            v1 == 0 && v2 == 0 -> if (c1 == c2) start else "$start-$c2"
            c1 == c2 -> "$start-$v2"
            else -> "$start-$c2:" + (if (v2 == 0) "" else "$v2")
        }.removeSuffix(":")
    }

    internal fun headerValue(k: String): String? = header[k]

    /**
     * Concurrent first calls may each parse; the volatile field publishes the last write. When no
     * text can be read, an empty parse is cached, and it stays until setData clears it.
     */
    internal fun text(): BibleText {
        text?.let { return it }
        val t = BibleStore.parse(BibleStore.textOf(this) ?: "")
        text = t
        return t
    }

    override fun toString(): String = name
}

class BibleMetadata(val name: String, val shortName: String) {
    fun displayName(): String = name
}

class BibleSettings(private val downloaded: Boolean) {
    fun isDownloaded(): Boolean? = downloaded
}

class ChapterSource(private val bible: Bible) {

    /**
     * Lists ids 0 through 65 whatever books this Bible contains.
     */
    val bookIds: IntArray = IntArray(66) { it }

    /**
     * Returns null for an encoded Bible, for a book or chapter missing from the parse, or for a
     * chapter with no rows. bookId is the book number used as the parse key.
     */
    fun loadChapter(bookId: Int, chapter: Int): ChapterVerses? {
        if (bible.isEncoded()) return null
        val rows = bible.text().chapters[bookId]?.get(chapter) ?: return null
        if (rows.isEmpty()) return null
        return ChapterVerses(rows)
    }
}

/**
 * Read-only view over one chapter's verse rows in file order; index i is a row position, not a
 * verse number.
 */
class ChapterVerses internal constructor(private val rows: List<VerseRow>) {

    fun a(): Int = rows.size

    /**
     * Unlike getVerse, an out-of-range index yields null instead of throwing.
     */
    fun a(i: Int): String? = rows.getOrNull(i)?.text

    fun getVerse(i: Int): String = rows[i].text

    fun getVerseNumberText(i: Int): String = rows[i].verse.toString()

    fun strongs(i: Int): String = rows[i].strongs ?: ""
}
