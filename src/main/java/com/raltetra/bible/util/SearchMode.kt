package com.raltetra.bible.util

enum class SearchMode {
    WHOLE,
    REGEX,
    FUZZY
}
