/*
 * Coordinator behavior that slides the bottom navigation bar out as content scrolls down and back
 * in as it scrolls up, while the hide-on-scroll preference is on (default true). It follows each
 * vertical nested scroll step. showBottomNavigationView animates the bar fully back into place.
 */
package com.raltetra.bible

import android.content.Context
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View

class BottomNavigationBehavior @JvmOverloads constructor(
    context: Context? = null,
    attrs: AttributeSet? = null
) : CoordinatorLayout.Behavior<BottomNavigationView>(context, attrs) {

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: BottomNavigationView,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Returning false stops the pre-scroll callbacks, so horizontal scrolls, or a disabled
        // preference, leave the bar alone.
        return axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0 && hideOnScroll(child.context)
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: BottomNavigationView,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        // Clamps translation between 0 (fully shown) and the bar's height (fully hidden): a 56 px
        // bar at 40 px with dy 30 ends at 56. Nothing is consumed, so the content still scrolls.
        child.translationY = Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))
    }

    private fun hideOnScroll(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(App.getBottomOnScrollKey(), true)
    }

    companion object {
        @JvmStatic
        fun showBottomNavigationView(view: BottomNavigationView) {
            view.animate().translationY(0f).setDuration(200).start()
        }
    }
}
