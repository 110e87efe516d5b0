package com.raltetra.bible

class Book(val number: Int, name: String, val shortName: String, val partIndex: Int, val index: Int, chapterCount: Int) {

    @get:JvmName("nameValue")
    val name: String = name

    @get:JvmName("chapterCountValue")
    val chapterCount: Int = chapterCount

    val b: String
        get() = name

    fun name(): String = name

    fun title(): String = name

    fun chapterCount(): Int = chapterCount

    override fun toString(): String = name

    // The audio downloads of a book are grouped under its hash, so it must stay the same after a restart.
    override fun hashCode(): Int = 31 * number + name.hashCode()
}
