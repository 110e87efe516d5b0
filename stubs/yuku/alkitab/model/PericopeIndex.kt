// REPLACEMENT of yuku.alkitab's pericope index (what DensityUtil.read(data) gives): the headings of
// a Bible by book and chapter. Written here because yuku.alkitab is not served.
package yuku.alkitab.model

import yuku.alkitab.util.Ari

class PericopeIndex(rows: List<Row>) {

    class Row(val bookId: Int, val chapter: Int, val verse: Int, val title: String)

    private val byChapter: Map<Long, List<Row>> =
            rows.groupBy { key(it.bookId, it.chapter) }.mapValues { e -> e.value.sortedBy { it.verse } }

    fun findPericopes(chapter: Int, bookId: Int, aris: IntArray, blocks: Array<PericopeBlock?>, max: Int): Int {
        val rows = byChapter[key(bookId, chapter)] ?: return 0
        var n = 0
        for (r in rows) {
            if (n >= max || n >= aris.size || n >= blocks.size) break
            aris[n] = Ari.encode(bookId, chapter, r.verse)
            blocks[n] = PericopeBlock(r.title)
            n++
        }
        return n
    }

    private fun key(bookId: Int, chapter: Int): Long = bookId.toLong() * 1000L + chapter
}
