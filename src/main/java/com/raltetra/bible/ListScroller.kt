/*
 * Smooth scroller that stops with the target item at the start of the list and moves at 50 ms per
 * inch of travel.
 */
package com.raltetra.bible

import android.content.Context
import android.support.v7.widget.LinearSmoothScroller
import android.util.DisplayMetrics

class ListScroller(context: Context) : LinearSmoothScroller(context) {

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    override fun getHorizontalSnapPreference(): Int = SNAP_TO_START

    /**
     * Milliseconds per pixel are 50 / densityDpi. For example, 50 / 480 ≈ 0.104 ms, so 1000 px
     * takes about 104 ms.
     */
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
    }

    companion object {
        private const val MILLISECONDS_PER_INCH = 50f
    }
}
