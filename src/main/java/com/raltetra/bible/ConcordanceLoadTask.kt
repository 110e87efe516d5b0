/*
 * Loads verse entries for the given occurrences through the navigator on the thread running the
 * task, then hands a copy of them to ConcordanceLoadCallback on the UI thread.
 */
package com.raltetra.bible

import i.b.a.ga
import org.jetbrains.anko.uiThread

internal class ConcordanceLoadTask(val activity: StrongsActivity,
                                   private val repository: Navigator,
                                   private val occurrences: Map<Int, ArrayList<Int>>) : (ga<StrongsActivity>) -> Unit {

    override fun invoke(context: ga<StrongsActivity>) {
        val entries = ArrayList<Entry>(repository.loadVerses(occurrences))
        context.uiThread(ConcordanceLoadCallback(this, entries))
    }
}
