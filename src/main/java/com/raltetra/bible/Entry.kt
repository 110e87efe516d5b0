/*
 * Immutable verse result: display strings plus the Bible, part, book, chapter and verse needed to
 * navigate to it.
 */
package com.raltetra.bible

data class Entry(
        val bookName: String,
        val chapterVerse: String,
        val text: String,
        val bibleName: String,
        val partIndex: Int,
        val bookIndex: Int,
        val chapter: Int,
        val verse: Int)
