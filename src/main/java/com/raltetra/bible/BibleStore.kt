/*
 * Finds, parses and registers Bible texts. loadAll reads every .txt asset under the bibles folder,
 * then adds files from the app's private bibles directory whose key is not already taken. It sorts
 * the result by the header's order value and then by name, and publishes it in loaded. parse reads
 * tab-separated lines into header entries, parts, books, verses and section titles, and build
 * turns that result into Bible, Part and Book objects. Later, textOf supplies a Bible's raw text
 * for lazy parsing; it falls back to App.instance when loadAll has stored no context.
 */
package com.raltetra.bible

import android.content.Context
import java.io.File
import java.io.IOException

object BibleStore {

    private const val ASSET_DIR = "bibles"

    @Volatile
    @JvmStatic
    var loaded: List<Bible> = emptyList()
        /**
         * Replaced as a whole rather than mutated, so readers always see a complete list.
         */
        private set

    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun dir(context: Context): File = File(context.filesDir, ASSET_DIR)

    @JvmStatic
    fun loadAll(context: Context): MutableList<Bible> {
        // Kept for textOf, which opens assets after loading has finished.
        this.context = context.applicationContext ?: context
        val list = ArrayList<Bible>()
        val names = try {
            context.assets.list(ASSET_DIR) ?: arrayOf()
        } catch (e: IOException) {
            arrayOf<String>()
        }
        // Sorting the names fixes the asset order before the final sort.
        for (n in names.sorted()) {
            if (!n.endsWith(".txt")) continue
            val path = "$ASSET_DIR/$n"
            // An asset that throws or reads as null is skipped rather than failing the whole load.
            val text = try {
                context.assets.open(path).use { Storage.readText(it) }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            } ?: continue
            // The key falls back to the file name without its extension: "kjv.txt" gives "kjv"
            // unless the header sets key.
            list.add(build(parse(text), n.substringBeforeLast('.'), path, false, null, null))
        }
        // A missing directory yields no files; files are taken in name order.
        val files = dir(context).listFiles()?.sortedBy { it.name } ?: emptyList()
        for (f in files) {
            if (!f.isFile) continue
            val b = fromFile(f) ?: continue
            // An asset Bible wins over a downloaded file with the same key.
            if (list.any { it.key == b.key }) continue
            list.add(b)
        }
        // Bibles with a numeric order header come first in ascending order. The rest share
        // Int.MAX_VALUE and fall back to name order. For example, order 2, order 1 and no order
        // sort as 1, 2, then the unordered ones by name.
        list.sortWith(compareBy({ it.headerValue("order")?.toIntOrNull() ?: Int.MAX_VALUE }, { it.name }))
        loaded = list
        return list
    }

    @JvmStatic
    fun fromFile(file: File): Bible? {
        val text = Storage.readText(file) ?: return null
        val parsed = parse(text)
        if (parsed.parts.isEmpty()) return null
        val header = HashMap(parsed.header)
        if (!header.containsKey("external")) header["external"] = "1"
        return build(BibleText(header, parsed.parts, parsed.chapters, parsed.pericopes, parsed.hasParagraphs),
                file.name.substringBeforeLast('.'), file.absolutePath, true, file.absolutePath, file)
    }

    @JvmStatic
    fun importFile(context: Context, file: File): Bible? {
        // Parses the file once to validate it before copying; a file of the same name in the
        // private directory is overwritten.
        if (fromFile(file) == null) return null
        val d = dir(context)
        d.mkdirs()
        val dest = File(d, file.name)
        // Skips the copy when source and destination are the same file.
        if (file.absoluteFile != dest.absoluteFile) file.copyTo(dest, true)
        val bible = fromFile(dest) ?: return null
        // Replaces any loaded Bible with the same key and appends the new one at the end, without
        // re-sorting.
        loaded = loaded.filter { it.key != bible.key } + bible
        return bible
    }

    /**
     * Sources are tried in order: in-memory bytes, then the downloaded file at path, then the
     * asset at path. Asset read errors are logged and give null.
     */
    internal fun textOf(bible: Bible): String? {
        bible.content()?.let { return String(it, Charsets.UTF_8) }
        if (bible.settings().isDownloaded() == true) return Storage.readText(File(bible.path))
        val ctx = context ?: App.instance
        return try {
            ctx.assets.open(bible.path).use { Storage.readText(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Position of a book within a part of the named Bible. When the Bible, part or book is not
     * found, numbers from 39 up map to number minus 39 (40 gives 1), and lower numbers stay as
     * they are.
     */
    internal fun bookIndexOf(bibleName: String, partIndex: Int, bookNumber: Int): Int {
        val bible = loaded.firstOrNull { it.name == bibleName }
        val part = bible?.parts?.getOrNull(partIndex)
        if (part != null) {
            val i = part.books.indexOfFirst { it.number == bookNumber }
            if (i >= 0) return i
        }
        return if (bookNumber >= 39) bookNumber - 39 else bookNumber
    }

    private fun build(t: BibleText, fallbackKey: String, path: String, downloaded: Boolean, source: String?, file: File?): Bible {
        val key = t.header["key"] ?: fallbackKey
        val name = t.header["name"] ?: key.uppercase()
        val title = t.header["title"] ?: name
        // Chapter count is the highest chapter number that has verses, or 1 for a book with none;
        // verses only in chapters 1 and 3 give 3.
        val parts = t.parts.mapIndexed { pi, p ->
            Part(p.title, pi, p.hasAudio, p.books.mapIndexed { bi, b ->
                Book(b.number, b.name, b.shortName, pi, bi, t.chapters[b.number]?.keys?.maxOrNull() ?: 1)
            })
        }
        val bible = Bible(key, name, title, t.header["language"] ?: "en", parts, t.header, path, downloaded, source, file)
        return bible
    }

    /**
     * Lines split on tabs. "#key" sets a header entry. "P" starts a part with a title and an audio
     * flag of "1". "B" adds a book with number, name and optional short name to the last part,
     * creating an untitled part if needed. "V" adds chapter, verse, text and optional strongs to
     * the latest book. "T" adds a section title at chapter and verse. Blank and "//" lines, short
     * rows, non-numeric numbers and rows before any book are skipped.
     */
    internal fun parse(text: String): BibleText {
        val header = LinkedHashMap<String, String>()
        val parts = ArrayList<PartRec>()
        val chapters = HashMap<Int, MutableMap<Int, MutableList<VerseRow>>>()
        val pericopes = ArrayList<PericopeRow>()
        var book: BookRec? = null
        var paragraphs = false
        for (raw in text.lineSequence()) {
            // Strips carriage returns so files with CRLF line ends parse the same.
            val line = raw.trimEnd('\r')
            if (line.isBlank() || line.startsWith("//")) continue
            val f = line.split('\t')
            when {
                // A header line needs a value field; a later duplicate key overwrites the earlier
                // one.
                line.startsWith("#") -> if (f.size >= 2) header[f[0].substring(1)] = f[1]
                f[0] == "P" -> parts.add(PartRec(f.getOrElse(1) { "" }, f.getOrNull(2) == "1"))
                f[0] == "B" && f.size >= 3 -> {
                    if (parts.isEmpty()) parts.add(PartRec("", false))
                    val number = f[1].toIntOrNull() ?: continue
                    book = BookRec(number, f[2], f.getOrElse(3) { f[2] })
                    parts.last().books.add(book)
                }
                f[0] == "V" && f.size >= 4 -> {
                    val b = book ?: continue
                    val ch = f[1].toIntOrNull() ?: continue
                    val v = f[2].toIntOrNull() ?: continue
                    // Any verse text containing "@^" marks the whole Bible as having paragraphs.
                    if (f[3].contains("@^")) paragraphs = true
                    // Chapters sit in sorted maps keyed by chapter number. Verses are appended in
                    // file order without sorting or deduplication.
                    chapters.getOrPut(b.number) { sortedMapOf() }.getOrPut(ch) { ArrayList() }
                            .add(VerseRow(v, f[3], f.getOrNull(4)))
                }
                f[0] == "T" && f.size >= 4 -> {
                    val b = book ?: continue
                    pericopes.add(PericopeRow(b.number, f[1].toIntOrNull() ?: continue, f[2].toIntOrNull() ?: continue, f[3]))
                }
            }
        }
        return BibleText(header, parts, chapters, pericopes, paragraphs)
    }
}

/**
 * Mutable parse record; books are appended while lines are read.
 */
internal class PartRec(val title: String, val hasAudio: Boolean) {
    val books = ArrayList<BookRec>()
}

internal class BookRec(val number: Int, val name: String, val shortName: String)

internal class VerseRow(val verse: Int, val text: String, val strongs: String?)

internal class PericopeRow(val book: Int, val chapter: Int, val verse: Int, val title: String)

/**
 * Result of parse; chapters maps book number to chapter number to verse rows.
 */
internal class BibleText(
        val header: Map<String, String>,
        val parts: List<PartRec>,
        val chapters: Map<Int, Map<Int, List<VerseRow>>>,
        val pericopes: List<PericopeRow>,
        val hasParagraphs: Boolean)
