package com.raltetra.bible.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.LinearLayout

class SwipeLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnSwipeListener {
        fun onSwipeLeft()
        fun onSwipeRight()
    }

    interface SwipeListener : OnSwipeListener

    private var listener: OnSwipeListener? = null
    private var swipeEnabled = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    private var intercepted = false
    private var velocityTracker: VelocityTracker? = null
    private val gestures = GestureHelper(context, object : GestureHelper.Listener {
        override fun onSwipeLeft() { listener?.onSwipeLeft() }
        override fun onSwipeRight() { listener?.onSwipeRight() }
        override fun onSingleTap() {}
    })

    fun setListener(listener: OnSwipeListener?) {
        this.listener = listener
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnabled || listener == null || ev.pointerCount > 1) {
            tracking = false
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                tracking = true
                intercepted = false
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (tracking && Math.abs(dx) > touchSlop * 2 && Math.abs(dx) > 2 * Math.abs(dy)) {
                    intercepted = true
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> tracking = false
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!intercepted) return super.onTouchEvent(ev)
        velocityTracker?.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val vt = velocityTracker
                vt?.computeCurrentVelocity(1000)
                if (swipeEnabled) gestures.checkSwipe(ev.x - downX, ev.y - downY, vt?.xVelocity ?: 0f)
                finishTracking()
            }
            MotionEvent.ACTION_CANCEL -> finishTracking()
        }
        return true
    }

    private fun finishTracking() {
        intercepted = false
        tracking = false
        velocityTracker?.recycle()
        velocityTracker = null
    }
}
