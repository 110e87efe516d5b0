package com.raltetra.bible

import android.content.ContentValues

data class NoteRecord(val ref: VerseRef, val text: String, val modified: Long) {

    val verse: Verse by lazy { App.instance.verseAt(ref).also { it.note = text } }
}

class NoteStore(private val database: () -> UserDatabase) {

    private val cache = LinkedHashMap<String, NoteRecord>()
    private var loaded = false

    @Synchronized
    fun refresh() {
        cache.clear()
        database().readableDatabase.query(UserDatabase.NOTES,
                arrayOf("bible", "part", "book", "chapter", "verse", "note", "modified"),
                null, null, null, null, "modified DESC").use { c ->
            while (c.moveToNext()) {
                val ref = VerseRef(c.getString(0) ?: "", c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4) ?: "")
                cache[ref.key] = NoteRecord(ref, c.getString(5), c.getLong(6))
            }
        }
        loaded = true
    }

    @Synchronized
    private fun ensureLoaded() {
        if (!loaded) refresh()
    }

    fun get(verse: Verse): String? = get(VerseRef.of(verse))

    @Synchronized
    fun get(ref: VerseRef): String? {
        ensureLoaded()
        return cache[ref.key]?.text
    }

    fun put(verse: Verse, text: String) = put(VerseRef.of(verse), text)

    @Synchronized
    fun put(ref: VerseRef, text: String) {
        ensureLoaded()
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("verse_key", ref.key)
            put("bible", ref.bibleName)
            put("part", ref.partIndex)
            put("book", ref.bookIndex)
            put("chapter", ref.chapter)
            put("verse", ref.verseNum)
            put("note", text)
            put("modified", now)
        }
        database().writableDatabase.insertWithOnConflict(UserDatabase.NOTES, null, values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
        cache.remove(ref.key)
        cache[ref.key] = NoteRecord(ref, text, now)
    }

    fun remove(verse: Verse) = remove(VerseRef.of(verse))

    @Synchronized
    fun remove(ref: VerseRef) {
        ensureLoaded()
        database().writableDatabase.delete(UserDatabase.NOTES, "verse_key = ?", arrayOf(ref.key))
        cache.remove(ref.key)
    }

    @Synchronized
    fun all(): List<NoteRecord> {
        ensureLoaded()
        return cache.values.sortedByDescending { it.modified }
    }
}
