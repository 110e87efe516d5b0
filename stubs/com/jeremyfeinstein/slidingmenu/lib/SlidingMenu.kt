// Small working replacement for the SlidingMenu library: a FrameLayout that holds the activity's content above a menu on the
// left and a secondary menu on the right (inflated from layout ids). The content slides aside to show a menu (button calls or an
// edge drag), a tap or drag on the uncovered content closes it. Open/closed listeners are called. The one-letter members are the
// names the code calls: c() = isMenuShowing, e() = showContent, f() = toggle, g() = showSecondaryMenu, a(view) = addIgnoredView.
package com.jeremyfeinstein.slidingmenu.lib

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

class SlidingMenu(context: Context) : FrameLayout(context) {

    fun interface OnOpenListener {
        fun onOpen()
    }

    fun interface OnClosedListener {
        fun onClosed()
    }

    companion object {
        const val LEFT = 0
        const val RIGHT = 1

        private const val STATE_CONTENT = 0
        private const val STATE_MENU = 1
        private const val STATE_SECONDARY = 2
    }

    private val behindLeft = FrameLayout(context)
    private val behindRight = FrameLayout(context)
    private val above = FrameLayout(context)

    private var mode = LEFT
    private var behindOffset = 0

    private var state = STATE_CONTENT
    private var offset = 0f
    private var animator: ValueAnimator? = null

    private var openListener: OnOpenListener? = null
    private var secondaryOpenListener: OnOpenListener? = null
    private var closedListener: OnClosedListener? = null
    private val ignoredViews = ArrayList<View>()

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val edgeSize = (48 * resources.displayMetrics.density).toInt()
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false
    private var trackGesture = false

    init {
        behindLeft.visibility = View.INVISIBLE
        behindRight.visibility = View.INVISIBLE
        addView(behindLeft, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START))
        addView(behindRight, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END))
        addView(above, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Moves the activity's content views into the sliding frame (slide style 1 = content only, the one the code uses). */
    fun attachToActivity(activity: Activity, slideStyle: Int) {
        val background = TypedValue()
        if (activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)) {
            if (background.resourceId != 0) above.setBackgroundResource(background.resourceId) else above.setBackgroundColor(background.data)
        }
        // slideStyle is never read: the content views are always moved, so style 0, which in
        // SlidingMenu slides the whole window including the action bar, acts here the same as
        // style 1.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val children = (0 until content.childCount).map { content.getChildAt(it) }
        content.removeAllViews()
        children.forEach { above.addView(it) }
        content.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** 0 left menu only, 1 right menu only, 2 both. */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun setMenu(layoutRes: Int) {
        behindLeft.addView(LayoutInflater.from(context).inflate(layoutRes, behindLeft, false))
    }

    fun setSecondaryMenu(layoutRes: Int) {
        behindRight.addView(LayoutInflater.from(context).inflate(layoutRes, behindRight, false))
    }

    fun setBehindOffsetRes(res: Int) {
        behindOffset = resources.getDimensionPixelSize(res)
        requestLayout()
    }

    /** Shadow and fade: not drawn by this replacement. */
    fun setShadowDrawable(res: Int) {}

    fun setSecondaryShadowDrawable(res: Int) {}

    fun setShadowWidthRes(res: Int) {}

    fun setFadeEnabled(enabled: Boolean) {}

    fun setFadeDegree(degree: Float) {}

    fun setOnOpenListener(listener: OnOpenListener?) {
        openListener = listener
    }

    fun setSecondaryOnOpenListner(listener: OnOpenListener?) {
        secondaryOpenListener = listener
    }

    fun setOnClosedListener(listener: OnClosedListener?) {
        closedListener = listener
    }

    /** addIgnoredView: touches on this view never start a drag. */
    fun a(view: View?) {
        if (view != null) ignoredViews.add(view)
    }

    fun isMenuShowing(): Boolean = state != STATE_CONTENT

    fun c(): Boolean = isMenuShowing()

    /** showSecondaryMenu */
    fun g() {
        if (mode != LEFT) moveTo(STATE_SECONDARY)
    }

    /** showContent */
    fun e() = moveTo(STATE_CONTENT)

    /** toggle */
    fun f() {
        when {
            isMenuShowing() -> e()
            mode == RIGHT -> g()
            else -> moveTo(STATE_MENU)
        }
    }

    private fun menuWidth(): Int = (width - behindOffset).coerceAtLeast(0)

    private fun targetOffset(s: Int): Float = when (s) {
        STATE_MENU -> menuWidth().toFloat()
        STATE_SECONDARY -> -menuWidth().toFloat()
        else -> 0f
    }

    private fun moveTo(newState: Int) {
        if (state != newState) {
            when (newState) {
                STATE_MENU -> openListener?.onOpen()
                STATE_SECONDARY -> secondaryOpenListener?.onOpen()
                else -> closedListener?.onClosed()
            }
        }
        state = newState
        animator?.cancel()
        animator = null
        val target = targetOffset(newState)
        if (!isLaidOut || offset == target) {
            setOffset(target)
            return
        }
        animator = ValueAnimator.ofFloat(offset, target).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener { setOffset(it.animatedValue as Float) }
            start()
        }
    }

    private fun setOffset(value: Float) {
        offset = value
        above.translationX = value
        behindLeft.visibility = if (value > 0f) View.VISIBLE else View.INVISIBLE
        behindRight.visibility = if (value < 0f) View.VISIBLE else View.INVISIBLE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val menuW = (MeasureSpec.getSize(widthMeasureSpec) - behindOffset).coerceAtLeast(0)
        behindLeft.layoutParams.width = menuW
        behindRight.layoutParams.width = menuW
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (animator?.isRunning != true && !dragging) setOffset(targetOffset(state))
    }

    private fun onIgnoredView(ev: MotionEvent): Boolean {
        val rect = Rect()
        return ignoredViews.any { it.isShown && it.getGlobalVisibleRect(rect) && rect.contains(ev.rawX.toInt(), ev.rawY.toInt()) }
    }

    private fun canStartDrag(x: Float): Boolean = when (state) {
        STATE_MENU -> x >= offset
        STATE_SECONDARY -> x <= width + offset
        else -> (mode != RIGHT && x <= edgeSize) || (mode != LEFT && x >= width - edgeSize)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                startOffset = offset
                dragging = false
                trackGesture = !onIgnoredView(ev) && canStartDrag(ev.x)
                return trackGesture && state != STATE_CONTENT
            }
            MotionEvent.ACTION_MOVE -> return trackGesture && Math.abs(ev.x - downX) > Math.max(touchSlop.toFloat(), Math.abs(ev.y - downY))
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!trackGesture) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true
                    animator?.cancel()
                }
                if (dragging) {
                    val menuW = menuWidth().toFloat()
                    setOffset((startOffset + dx).coerceIn(if (mode == LEFT) 0f else -menuW, if (mode == RIGHT) 0f else menuW))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                trackGesture = false
                val half = menuWidth() / 2f
                moveTo(when {
                    !dragging -> if (ev.actionMasked == MotionEvent.ACTION_UP) STATE_CONTENT else state
                    offset > half -> STATE_MENU
                    offset < -half -> STATE_SECONDARY
                    else -> STATE_CONTENT
                })
                dragging = false
            }
        }
        return true
    }
}
