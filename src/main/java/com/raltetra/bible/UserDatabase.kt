/*
 * Creates the SQLite schema for user notes and highlights. It also defines VerseRef, whose key
 * string identifies a verse in both tables. Notes allow one row per verse_key. Highlights allow
 * many rows per verse, which are found through an index on verse_key.
 */
package com.raltetra.bible

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class UserDatabase(context: Context) : SQLiteOpenHelper(context, App.DATABASE_NAME, null, VERSION) {

    companion object {
        const val VERSION = 1
        const val NOTES = "notes"
        const val HIGHLIGHTS = "highlights"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notes (" +
                "verse_key TEXT PRIMARY KEY, bible TEXT, part INTEGER, book INTEGER, chapter INTEGER, verse TEXT, " +
                "note TEXT NOT NULL, modified INTEGER)")
        db.execSQL("CREATE TABLE highlights (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, verse_key TEXT NOT NULL, bible TEXT, part INTEGER, book INTEGER, " +
                "chapter INTEGER, verse TEXT, range_start INTEGER, range_end INTEGER, color INTEGER)")
        db.execSQL("CREATE INDEX highlights_verse ON highlights(verse_key)")
    }

    /**
     * Empty, so moving to a newer VERSION leaves the existing tables unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}

data class VerseRef(val bibleName: String, val partIndex: Int, val bookIndex: Int, val chapter: Int, val verseNum: String) {

    /**
     * Example: Bible "KJV", part 1, book 2, chapter 3, verse "4" gives "KJV|1|2|3|4".
     */
    val key: String
        get() = "$bibleName|$partIndex|$bookIndex|$chapter|$verseNum"

    companion object {
        @JvmStatic
        fun of(verse: Verse): VerseRef =
                VerseRef(verse.bibleName ?: "", verse.partIndex, verse.bookIndex, verse.chapter, verse.verseNum.toString())
    }
}
