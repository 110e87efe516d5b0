/*
 * Helpers for verse lists: interleaving pericope headings with verses, sorting verses by number,
 * and applying an alpha to the theme background.
 */
package com.raltetra.bible

import android.graphics.Color
import yuku.alkitab.model.PericopeBlock
import yuku.alkitab.util.Ari

object VerseUtils {

    @JvmStatic
    fun mergeWithPericopes(verseCount: Int, aris: IntArray, pris: Array<PericopeBlock?>, found: Int): List<Int> {
        val out = ArrayList<Int>(verseCount + found)
        val n = minOf(found, aris.size, pris.size)
        val used = BooleanArray(n)
        for (i in 0 until verseCount) {
            for (k in 0 until n) {
                if (!used[k] && Ari.toVerse(aris[k]) <= i + 1) {
                    used[k] = true
                    out.add(-(k + 1))
                }
            }
            out.add(i)
        }
        for (k in 0 until n) if (!used[k]) out.add(-(k + 1))
        return out
    }

    @JvmStatic
    fun sort(verses: MutableList<Verse>, settings: AppSettings?) {
        if (verses.size < 2) return
        val keys = HashMap<Verse, Int>()
        var next = Int.MAX_VALUE
        for (i in verses.indices.reversed()) {
            val v = verses[i]
            val n = v.verseNum.toIntOrNull()
            if (n != null) next = n
            keys[v] = when {
                n != null -> n * 2
                i == 0 && v.verse.isEmpty() -> -1
                next == Int.MAX_VALUE -> Int.MAX_VALUE
                else -> next * 2 - 1
            }
        }
        val sorted = verses.sortedBy { keys[it] ?: 0 }
        verses.clear()
        verses.addAll(sorted)
    }

    @JvmStatic
    fun withAlpha(theme: ThemePreset, alpha: Int): Int {
        val c = theme.getBackgroundColor()
        // The alpha is clamped to 0..255 and the theme's RGB is kept.
        return Color.argb(alpha.coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
    }
}
