package com.raltetra.bible.util

enum class SearchScope {
    CURRENT_BOOK,
    PART_1,
    PART_2,
    ALL,
    PART_3;

    fun partIndex(): Int = when (this) {
        PART_1 -> 0
        PART_2 -> 1
        PART_3 -> 2
        else -> -1
    }

    companion object {
        @JvmStatic
        fun fromRow(row: Int, rowCount: Int): SearchScope {
            if (row <= 0) return CURRENT_BOOK
            if (row >= rowCount - 1) return ALL
            return when (row - 1) {
                0 -> PART_1
                1 -> PART_2
                2 -> PART_3
                else -> ALL
            }
        }
    }
}
