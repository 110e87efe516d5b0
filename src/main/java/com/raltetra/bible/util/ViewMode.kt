package com.raltetra.bible.util

enum class ViewMode {
    Simpleview,
    Multiview,
    Verseview
}
