package com.raltetra.bible

/** A reading position: the Bible, part, book, chapter and verse index. */
data class ReadingState(
    val bibleName: String,
    val partIndex: Int,
    val bookIndex: Int,
    val chapter: Int,
    val verseIndex: Int
)
