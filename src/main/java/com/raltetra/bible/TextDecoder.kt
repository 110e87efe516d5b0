/*
 * decode returns null for every input, including null.
 */
package com.raltetra.bible

object TextDecoder {

    @JvmStatic
    fun decode(text: String?): String? = null
}
