/*
 * Makes strings usable as file names by replacing each run of whitespace or of characters such as
 * backslash, colon or quote with one underscore, and strips trailing slashes from base URLs.
 */
package com.raltetra.bible

object FileNameUtils {

    private val unsafe = Regex("[\\\\:*?\"<>|\\s]+")

    @JvmStatic
    fun toFileName(s: String): String = s.trim().replace(unsafe, "_")

    @JvmStatic
    fun toBaseUrl(s: String?): String = (s ?: "").trim().trimEnd('/')
}
