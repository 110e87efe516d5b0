/*
 * Function object that, when invoked, hides the concordance_progress view, looking it up on
 * owner.activity rather than on its argument.
 */
package com.raltetra.bible

import android.view.View

internal class ConcordanceHideCallback(private val owner: ConcordanceHideTask) : (StrongsActivity) -> Unit {

    override fun invoke(activity: StrongsActivity) {
        hideProgress(activity)
    }

    private fun hideProgress(activity: StrongsActivity) {
        owner.activity.findViewById<View>(R.id.concordance_progress).visibility = View.GONE
    }
}
