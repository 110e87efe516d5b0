/*
 * Parses plain-text reading plans and turns each passage of a plan into an int progress code that
 * is stored through PlanDao. A plan file may hold title: and summary: lines, # comments and blank
 * lines. Every other line is one day, listing numbers in decimal or 0x hex, and each day's numbers
 * are read as from/to pairs. setVersesRead finds matching pairs and records their codes, and
 * fillChecked turns stored codes back into per-passage flags.
 */
package com.raltetra.bible.model

import com.raltetra.bible.util.PlanRepository
import yuku.alkitab.util.IntArrayList
import java.io.ByteArrayInputStream
import java.io.InputStream

object PlanProgress {

    /**
     * Puts day in the high bits and index in the low 8 bits, so day 3 and index 2 give (3 shl 8)
     * or 2 = 770. Codes stay distinct only while index is below 256.
     */
    @JvmStatic
    fun codeOf(day: Int, index: Int): Int = (day shl 8) or index

    @JvmStatic
    fun parse(input: InputStream, name: String): ReadingPlan {
        val entry = ReadingPlan.PlanEntry()
        entry.planId = name
        val days = ArrayList<IntArray>()
        // Each line is trimmed first, so indented headers and comments are still recognised.
        input.bufferedReader(Charsets.UTF_8).readLines().forEach { raw ->
            val line = raw.trim()
            // Any other line is a day. It is split on spaces, commas, hyphens and tabs, so "100,
            // 200" and "100-200" both yield the two numbers 100 and 200.
            when {
                line.isEmpty() || line.startsWith("#") -> {}
                line.startsWith("title:") -> entry.title = line.substring(6).trim()
                line.startsWith("summary:") -> entry.summary = line.substring(8).trim()
                else -> days.add(line.split(' ', ',', '-', '\t').filter { it.isNotEmpty() }.map { parseAri(it) }.toIntArray())
            }
        }
        // days counts only day lines, so comments and header lines don't change it.
        entry.days = days.size
        return ReadingPlan(entry, days.toTypedArray())
    }

    /**
     * A token that is neither decimal nor 0x hex makes toInt throw NumberFormatException out of
     * parse.
     */
    private fun parseAri(s: String): Int =
        if (s.startsWith("0x") || s.startsWith("0X")) s.substring(2).toInt(16) else s.toInt()

    @JvmStatic
    fun setVersesRead(planId: String, fromAri: Int, toAri: Int, read: Boolean) {
        // Returns without doing anything when the repository has no plan with this id.
        val plan = PlanRepository.getInstance().loadPlan(planId) ?: return
        val dao = PlanDao.instance
        for (day in plan.ranges.indices) {
            val pairs = plan.ranges[day]
            for (index in 0 until pairs.size / 2) {
                // Every pair equal to the given range is updated, so a passage that appears on
                // several days is marked on each of them.
                if (pairs[index * 2] == fromAri && pairs[index * 2 + 1] == toAri) {
                    dao.setProgress(ReadingPlan.keyFor(planId), codeOf(day, index), read)
                }
            }
        }
    }

    /**
     * values[i] becomes true only when read holds the code for this day and i; a null read leaves
     * every value false.
     */
    @JvmStatic
    fun fillChecked(read: IntArrayList?, values: BooleanArray, day: Int) {
        for (i in values.indices) {
            values[i] = read != null && contains(read, codeOf(day, i))
        }
    }

    private fun contains(list: IntArrayList, code: Int): Boolean {
        val values = list.b()
        for (i in 0 until list.y()) {
            if (values[i] == code) return true
        }
        return false
    }

    @JvmStatic
    fun parse(bytes: ByteArray, name: String): ReadingPlan = ByteArrayInputStream(bytes).use { parse(it, name) }
}
