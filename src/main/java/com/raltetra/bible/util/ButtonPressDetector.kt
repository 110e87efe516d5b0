/*
 * Turns a stream of touch events into a button press. A gesture counts only if the finger never
 * moved further than touchSlop from the down point and lifted before longPressTimeout. On such an
 * up event, buttonAt maps the lift point to a Button, which is passed to the listener and
 * returned; every other event returns null. The owner must feed every MotionEvent of a gesture in
 * order, because only the down event resets the state.
 */
package com.raltetra.bible.util

import android.view.MotionEvent

class ButtonPressDetector(
    private val touchSlop: Int,
    private val longPressTimeout: Long,
    private val buttonAt: (x: Float, y: Float) -> Button?
) {

    enum class Button { label1, label2, rotate }

    interface ButtonPressListener {
        fun onButtonPressed(button: Button)
    }

    var listener: ButtonPressListener? = null

    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var moved = false

    fun onTouchEvent(ev: MotionEvent): Button? {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                downTime = ev.eventTime
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once set, moved stays true until the next down, so sliding back inside the slop
                // doesn't restore the tap. With a slop of 8, a 10-pixel drift cancels the press.
                if (Math.abs(ev.x - downX) > touchSlop || Math.abs(ev.y - downY) > touchSlop) moved = true
            }
            MotionEvent.ACTION_UP -> {
                // With a timeout of 500, a down at 1000 ms and an up at 1300 counts as a press,
                // while an up at 1600 doesn't.
                if (!moved && ev.eventTime - downTime < longPressTimeout) {
                    val b = buttonAt(ev.x, ev.y) ?: return null
                    listener?.onButtonPressed(b)
                    return b
                }
            }
            // A cancelled gesture is treated as moved, so no press fires for it.
            MotionEvent.ACTION_CANCEL -> moved = true
        }
        return null
    }

    fun isDragging(): Boolean = moved
}
