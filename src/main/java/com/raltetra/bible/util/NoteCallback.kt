package com.raltetra.bible.util

import com.raltetra.bible.Verse

interface NoteCallback {
    fun onNoteChanged(verse: Verse)
}
