package com.raltetra.bible

import android.content.SharedPreferences

class ReaderFragment(val controller: Controller, val modeKey: String, val requestedKey: String) {

    class Controller(val screen: MainActivity)

    enum class ListType { BIBLE }

    companion object {
        fun modeKeyFor(bible: Bible): String = "selected_mode_download_audio:" + bible.title()

        fun requestedKeyFor(bible: Bible, bookNumber: Int): String = "book_audio_download_requested:" + bible.id + "_" + bookNumber
    }
}

fun MainActivity.readerPreferences(): SharedPreferences? = App.instance.preferences
