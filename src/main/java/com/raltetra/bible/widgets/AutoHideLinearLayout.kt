package com.raltetra.bible.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

class AutoHideLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var autoHideDelay = 8000L

    private val hideRunnable = Runnable {
        if (visibility == View.VISIBLE) {
            animate().alpha(0f).setDuration(300).withEndAction {
                visibility = View.GONE
                alpha = 1f
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        removeCallbacks(hideRunnable)
        if (visibility == View.VISIBLE) {
            animate().cancel()
            alpha = 1f
            postDelayed(hideRunnable, autoHideDelay)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        removeCallbacks(hideRunnable)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            postDelayed(hideRunnable, autoHideDelay)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }
}
