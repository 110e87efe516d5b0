package com.raltetra.bible

import dm.audiostreamer.MediaMetaData
import yuku.alkitab.util.Ari

class Navigator @JvmOverloads constructor(bible: Bible?, partIndex: Int = 0, bookIndex: Int = 0, chapterIndex: Int = 0) {

    interface BookChangeListener {
        fun onBookChanged(navigator: Navigator)
    }

    interface ChapterChangeListener {
        fun onChapterChanged(navigator: Navigator, highlight: Boolean, reload: Boolean, verse: Int)
    }

    interface VerseChangeListener {
        fun onVerseChanged(navigator: Navigator, verse: Int)
    }

    private class Position(val bible: Bible?, val partIndex: Int, val bookIndex: Int, val chapter: Int, val verse: Int)

    private var ownBible: Bible? = bible

    private var manager: BibleManager? = null

    private var bookChangeListener: BookChangeListener? = null
    private var chapterChangeListener: ChapterChangeListener? = null
    private var verseChangeListener: VerseChangeListener? = null
    private var active = true
    private val history = ArrayList<Position>()

    @get:JvmName("bibleValue")
    val bible: Bible?
        get() = manager?.currentBible ?: ownBible

    var partIndex: Int = partIndex
        private set

    var bookIndex: Int = bookIndex
        private set

    @get:JvmName("chapterValue")
    var chapter: Int = chapterIndex + 1
        private set

    var verse: Int = 0
        private set

    var label: String? = null

    init {
        clamp()
    }

    val chapterIndex: Int
        get() = chapter - 1

    @get:JvmName("partValue")
    val part: Part?
        get() = bible?.parts?.getOrNull(partIndex)

    val book: Book?
        get() = part?.books?.getOrNull(bookIndex)

    fun bible(): Bible? = bible

    fun getBible(): Bible? = bible

    fun currentBible(): Bible? = bible

    fun setBible(b: Bible?) {
        val changed = b !== bible
        bindBible(b)
        if (changed) fireBook()
    }

    /** A Bible chosen on another screen: set, and its chapter shown by the reader. */
    fun choose(b: Bible?) {
        setBible(b)
        refreshChapter(true, true, 0)
    }

    /** A navigator made from a manager shows and sets the manager's current Bible. */
    fun bindBible(b: Bible?) {
        manager?.currentBible = b
        ownBible = b
        clamp()
    }

    fun chapter(): Int = chapter

    fun getChapter(): Int = chapter

    fun bookIndex(): Int = bookIndex

    fun getPart(): Part? = part

    fun currentPart(): Part? = part

    fun selectedPart(): Int = partIndex

    fun currentBook(): Book? = book

    fun getChapterCount(): Int = book?.chapterCount ?: 0

    fun getBookNumber(): Int = book?.number ?: 0

    fun getVerseNumber(): Int = partIndex

    fun getBookFor(other: Bible?): Book? {
        if (other == null) return null
        if (other === bible) return book
        return other.bookByNumber(getBookNumber())
    }

    fun getChapterFor(other: Bible?): Int {
        val b = getBookFor(other) ?: return chapter
        return chapter.coerceIn(1, maxOf(1, b.chapterCount))
    }

    fun getVerseSource(other: Bible?): ChapterVerses? {
        if (other == null) return null
        val b = getBookFor(other) ?: return null
        return other.chapterSource?.loadChapter(b.number, getChapterFor(other))
    }

    fun pathOf(other: Bible): String = other.path

    fun setActive(b: Boolean) {
        active = b
    }

    fun setBookChangeListener(l: BookChangeListener?) {
        bookChangeListener = l
    }

    fun setChapterChangeListener(l: ChapterChangeListener?) {
        chapterChangeListener = l
    }

    fun setVerseChangeListener(l: VerseChangeListener?) {
        verseChangeListener = l
    }

    fun release() {
        bookChangeListener = null
        chapterChangeListener = null
        verseChangeListener = null
        active = false
    }

    fun setPosition(part: Int, book: Int, chapter: Int, verse: Int) {
        val before = save()
        apply(part, book, chapter, verse)
        pushHistory(before)
        fireMoved(before)
    }

    fun goTo(part: Int, book: Int, chapter: Int) {
        setPosition(part, book, chapter, 0)
    }

    fun move(part: Int, book: Int, chapter: Int) {
        apply(part, book, chapter, 0)
    }

    fun moveToChapter(chapter: Int) {
        apply(partIndex, bookIndex, chapter, 0)
    }

    fun refreshChapter(highlight: Boolean, reload: Boolean, verse: Int) {
        if (verse > 0) this.verse = verse
        fireChapter(highlight, reload, verse)
    }

    fun update(highlight: Boolean, reload: Boolean, verse: Int) {
        refreshChapter(highlight, reload, verse)
    }

    fun update(other: Navigator, notify: Boolean) {
        val before = save()
        copyFrom(other)
        pushHistory(before)
        if (notify) fireMoved(before)
    }

    fun copyFrom(other: Navigator) {
        manager = other.manager
        ownBible = other.ownBible
        partIndex = other.partIndex
        bookIndex = other.bookIndex
        chapter = other.chapter
        verse = other.verse
        clamp()
    }

    fun reload() {
        val b = ownBible
        if (b != null) {
            BibleStore.loaded.firstOrNull { it.key == b.key }?.let { ownBible = it }
        }
        clamp()
        fireBook()
        fireChapter(true, true, verse)
    }

    fun refresh() {
        clamp()
    }

    fun back(): Boolean {
        if (history.isEmpty()) return false
        val before = save()
        val p = history.removeAt(history.size - 1)
        bindBible(p.bible)
        apply(p.partIndex, p.bookIndex, p.chapter, p.verse)
        fireMoved(before)
        return true
    }

    fun audioList(): MutableList<MediaMetaData> =
            BibleUtils.buildAudioList(ArrayList(), book, bookIndex, bible, partIndex)

    fun audioSource(): MutableList<MediaMetaData> = audioList()

    fun findOccurrences(strongsNumber: String, typeIndex: Int): MutableMap<Int, ArrayList<Int>> {
        val result = LinkedHashMap<Int, ArrayList<Int>>()
        val wanted = normalizeStrongs(strongsNumber) ?: return result
        val source = strongsBible() ?: return result
        val part = source.parts.getOrNull(typeIndex) ?: return result
        val text = source.text()
        for (b in part.books) {
            val chapters = text.chapters[b.number] ?: continue
            for ((ch, rows) in chapters.toSortedMap()) {
                for (row in rows) {
                    val s = row.strongs ?: continue
                    if (STRONGS_TAG.findAll(s).any { normalizeStrongs(it.groupValues[1]) == wanted }) {
                        result.getOrPut(b.number) { ArrayList() }.add(Ari.encode(b.number, ch, row.verse))
                    }
                }
            }
        }
        return result
    }

    fun loadVerses(occurrences: Map<Int, List<Int>>): ArrayList<Entry> {
        val list = ArrayList<Entry>()
        val source = strongsBible() ?: return list
        val text = source.text()
        val order = occurrences.keys.sortedBy { n -> source.bookByNumber(n)?.let { it.partIndex * 1000 + it.index } ?: Int.MAX_VALUE }
        for (n in order) {
            val b = source.bookByNumber(n) ?: continue
            for (ari in occurrences[n] ?: continue) {
                val ch = Ari.toChapter(ari)
                val v = Ari.toVerse(ari)
                val row = text.chapters[n]?.get(ch)?.firstOrNull { it.verse == v } ?: continue
                list.add(Entry(b.name, "$ch:$v", textFormatter().format(row.text, ""), source.name, b.partIndex, b.index, ch, v))
            }
        }
        return list
    }

    private fun strongsBible(): Bible? {
        val own = bible
        if (own != null && hasStrongs(own)) return own
        return BibleStore.loaded.firstOrNull { hasStrongs(it) }
    }

    private fun hasStrongs(b: Bible): Boolean =
            !b.isEncoded() && b.text().chapters.values.any { m -> m.values.any { rows -> rows.any { !it.strongs.isNullOrEmpty() } } }

    private fun save() = Position(bible, partIndex, bookIndex, chapter, verse)

    private fun pushHistory(p: Position) {
        if (p.bible === bible && p.partIndex == partIndex && p.bookIndex == bookIndex && p.chapter == chapter) return
        history.add(p)
        if (history.size > 50) history.removeAt(0)
    }

    private fun apply(part: Int, book: Int, chapter: Int, verse: Int) {
        partIndex = part
        bookIndex = book
        this.chapter = chapter
        this.verse = maxOf(0, verse)
        clamp()
    }

    private fun clamp() {
        val b = bible ?: return
        if (b.parts.isEmpty()) {
            partIndex = 0; bookIndex = 0; chapter = 1
            return
        }
        partIndex = partIndex.coerceIn(0, b.parts.size - 1)
        val books = b.parts[partIndex].books
        bookIndex = if (books.isEmpty()) 0 else bookIndex.coerceIn(0, books.size - 1)
        val count = books.getOrNull(bookIndex)?.chapterCount ?: 1
        chapter = chapter.coerceIn(1, maxOf(1, count))
    }

    private fun fireMoved(before: Position) {
        if (before.bible !== bible || before.partIndex != partIndex || before.bookIndex != bookIndex) fireBook()
        fireChapter(true, true, verse)
        if (verse > 0) fireVerse()
    }

    private fun fireBook() {
        if (active) bookChangeListener?.onBookChanged(this)
    }

    private fun fireChapter(highlight: Boolean, reload: Boolean, verse: Int) {
        if (active) chapterChangeListener?.onChapterChanged(this, highlight, reload, verse)
    }

    private fun fireVerse() {
        if (active) verseChangeListener?.onVerseChanged(this, verse)
    }

    companion object {
        private val STRONGS_TAG = Regex("<([HGhg]\\d+)>")

        private fun normalizeStrongs(s: String): String? {
            val m = Regex("([HGhg])\\s*0*(\\d+)").find(s) ?: return null
            return m.groupValues[1].uppercase() + m.groupValues[2]
        }

        @JvmStatic
        fun from(m: BibleManager?): Navigator {
            val n = Navigator(m?.currentBible)
            n.manager = m
            return n
        }

        @JvmStatic
        fun create(m: BibleManager?): Navigator = Navigator(m?.currentBible)
    }
}
