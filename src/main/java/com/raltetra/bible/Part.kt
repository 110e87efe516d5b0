package com.raltetra.bible

class Part(private val title: String, val index: Int, hasAudio: Boolean, books: List<Book>) {

    @get:JvmName("booksList")
    val books: List<Book> = books

    @get:JvmName("hasAudioValue")
    val hasAudio: Boolean = hasAudio

    @get:JvmName("nameValue")
    val name: String
        get() = title

    fun title(): String = title

    fun name(): String = title

    fun getName(): String = title

    fun books(): List<Book> = books

    fun getBooks(): List<Book> = books

    fun hasAudio(): Boolean = hasAudio

    override fun toString(): String = title
}
