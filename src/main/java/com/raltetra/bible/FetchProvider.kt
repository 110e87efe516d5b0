/*
 * Looks up definitions in the tab-separated strongs.txt asset. The asset is read into a map once,
 * under a lock, and reused afterwards. load runs each lookup through Background and reports a
 * one-element list, or null when the number is absent, to the listener on that same call.
 */
package com.raltetra.bible

import android.content.Context
import com.raltetra.bible.model.Background

class FetchProvider private constructor(private val context: Context) {

    interface BibleNavigationListener {
        fun onValueChanged(value: MutableList<String>?)
    }

    private var entries: Map<String, String>? = null

    fun load(number: String, listener: BibleNavigationListener) {
        Background.runAsync {
            val definition = dictionary()[key(number)]
            listener.onValueChanged(definition?.let { mutableListOf(it) })
        }
    }

    @Synchronized
    private fun dictionary(): Map<String, String> {
        entries?.let { return it }
        val map = HashMap<String, String>()
        context.assets.open(dictionaryAsset).bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                val tab = line.indexOf('\t')
                // Lines without a tab, or starting with one, are skipped; a later duplicate key
                // overwrites an earlier one.
                if (tab > 0) map[key(line.substring(0, tab))] = line.substring(tab + 1)
            }
        }
        entries = map
        return map
    }

    companion object {
        private const val dictionaryAsset = "strongs.txt"

        @Volatile
        private var instance: FetchProvider? = null

        /**
         * Double-checked singleton that keeps only the application context.
         */
        fun getInstance(context: Context): FetchProvider =
                instance ?: synchronized(this) {
                    instance ?: FetchProvider(context.applicationContext ?: context).also { instance = it }
                }

        /**
         * Normalises a number so lookups and asset keys match: trims it, upper-cases the first
         * letter and drops leading zeros after it. " h0430 " becomes "H430", and blank input gives
         * an empty key.
         */
        private fun key(number: String): String {
            val trimmed = number.trim()
            if (trimmed.isEmpty()) return ""
            val digits = trimmed.substring(1).trimStart('0')
            return trimmed.substring(0, 1).uppercase() + digits
        }
    }
}
