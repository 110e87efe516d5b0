/*
 * Keeps per-verse highlight ranges in the HIGHLIGHTS table and in an in-memory cache keyed by
 * VerseRef.key. The cache is filled from the whole table on first use or on refresh. Each put
 * rewrites one verse's rows in a transaction and only then updates the cache. The public methods
 * share one monitor, so no read sees a half-filled cache. Ranges are [start, end, color] arrays,
 * and the list adapter reads a negative end as a whole-verse color.
 */
package com.raltetra.bible

import android.content.ContentValues

data class HighlightRecord(val ref: VerseRef, val start: Int, val end: Int, val color: Int)

/**
 * The database is obtained through this function on every use.
 */
class HighlightStore(private val database: () -> UserDatabase) {

    private val cache = LinkedHashMap<String, MutableList<HighlightRecord>>()
    private var loaded = false

    @Synchronized
    fun refresh() {
        // If the query throws, loaded stays false, so the next access tries again; the cache stays
        // empty until then.
        cache.clear()
        database().readableDatabase.query(UserDatabase.HIGHLIGHTS,
                arrayOf("bible", "part", "book", "chapter", "verse", "range_start", "range_end", "color"),
                null, null, null, null, "_id").use { c ->
            while (c.moveToNext()) {
                val ref = VerseRef(c.getString(0) ?: "", c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4) ?: "")
                // Rows are read in _id order, so each verse's list keeps insertion order, and
                // colorOf's "last" depends on that. Null text columns become empty strings.
                cache.getOrPut(ref.key) { ArrayList() }.add(HighlightRecord(ref, c.getInt(5), c.getInt(6), c.getInt(7)))
            }
        }
        loaded = true
    }

    @Synchronized
    private fun ensureLoaded() {
        if (!loaded) refresh()
    }

    fun rangesOf(verse: Verse): List<IntArray> = rangesOf(VerseRef.of(verse))

    @Synchronized
    fun rangesOf(ref: VerseRef): List<IntArray> {
        ensureLoaded()
        // Returns new arrays, so callers can't change the cache through them; a verse with no
        // highlights gives an empty list.
        return cache[ref.key]?.map { intArrayOf(it.start, it.end, it.color) } ?: emptyList()
    }

    fun colorOf(verse: Verse): Int = colorOf(VerseRef.of(verse))

    @Synchronized
    fun colorOf(ref: VerseRef): Int {
        ensureLoaded()
        // Color of the verse's last stored range, or 0 when the verse has none.
        return cache[ref.key]?.lastOrNull()?.color ?: 0
    }

    fun put(verse: Verse, ranges: List<IntArray>) = put(VerseRef.of(verse), ranges)

    /**
     * Replaces all of the verse's rows by deleting and then inserting inside one transaction. An
     * exception before setTransactionSuccessful rolls the write back and skips the cache update.
     * An empty list removes the verse from the cache.
     */
    @Synchronized
    fun put(ref: VerseRef, ranges: List<IntArray>) {
        ensureLoaded()
        val db = database().writableDatabase
        db.beginTransaction()
        try {
            db.delete(UserDatabase.HIGHLIGHTS, "verse_key = ?", arrayOf(ref.key))
            for (r in ranges) {
                db.insert(UserDatabase.HIGHLIGHTS, null, ContentValues().apply {
                    put("verse_key", ref.key)
                    put("bible", ref.bibleName)
                    put("part", ref.partIndex)
                    put("book", ref.bookIndex)
                    put("chapter", ref.chapter)
                    put("verse", ref.verseNum)
                    put("range_start", r[0])
                    put("range_end", r[1])
                    put("color", r[2])
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        if (ranges.isEmpty()) {
            cache.remove(ref.key)
        } else {
            cache[ref.key] = ranges.mapTo(ArrayList()) { HighlightRecord(ref, it[0], it[1], it[2]) }
        }
    }
}
