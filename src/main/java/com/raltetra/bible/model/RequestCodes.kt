/*
 * Fixed integer request codes, kept in one place so every caller uses the same values.
 */
package com.raltetra.bible.model

object RequestCodes {
    const val IMPORT_FILE = 5012
    const val VERSIONS = 5013
}
