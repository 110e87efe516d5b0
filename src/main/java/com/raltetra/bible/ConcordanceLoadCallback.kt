/*
 * Function object that, when invoked, gives the captured entries to the adapter
 * StrongsActivity.getAdapter returns for owner.activity, then hides that activity's
 * concordance_progress view; the invoke argument is not used.
 */
package com.raltetra.bible

import android.view.View

internal class ConcordanceLoadCallback(private val owner: ConcordanceLoadTask,
                                      private val entries: ArrayList<Entry>) : (StrongsActivity) -> Unit {

    override fun invoke(activity: StrongsActivity) {

        onConcordanceReady(activity)
    }

    private fun onConcordanceReady(activity: StrongsActivity) {
        StrongsActivity.getAdapter(owner.activity).setEntries(entries)

        owner.activity.findViewById<View>(R.id.concordance_progress).visibility = View.GONE
    }
}
