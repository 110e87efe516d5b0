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
}
