package com.raltetra.bible.util

import android.content.Context
import android.view.ViewConfiguration

class GestureHelper(context: Context, private val listener: Listener?) {

    interface Listener {
        fun onSwipeLeft()
        fun onSwipeRight()
        fun onSingleTap()
    }

    private val minDistance = ViewConfiguration.get(context).scaledTouchSlop * 6
    private val minVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 2

    fun checkSwipe(dx: Float, dy: Float, velocityX: Float): Boolean {
        val l = listener ?: return false
        if (Math.abs(dx) < minDistance || Math.abs(dx) < 2 * Math.abs(dy) ||
            (Math.abs(velocityX) < minVelocity && Math.abs(dx) < 3 * minDistance)) {
            return false
        }
        if (dx < 0) l.onSwipeLeft() else l.onSwipeRight()
        return true
    }
}
