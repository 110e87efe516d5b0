package com.raltetra.bible

class RecentData(
        var bibleName: String,
        var bookName: String,
        var verseIndex: Int,
        var chapter: Int,
        var partIndex: Int,
        var bookIndex: Int) {

    @JvmName("setVerseIndexValue")
    fun setVerseIndex(i: Int) {
        verseIndex = i
    }
}
