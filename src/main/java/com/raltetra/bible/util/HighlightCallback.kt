package com.raltetra.bible.util

import com.raltetra.bible.Verse

interface HighlightCallback {
    fun onHighlightChanged(verse: Verse)
}
