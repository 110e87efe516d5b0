/*
 * A clickable view that draws either a play triangle or a pause sign, 40 dp square by default.
 * showPlay and showPause switch between the two, update the accessibility description and redraw.
 */
package com.raltetra.bible.audiostream.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class PlayPauseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.DKGRAY
    }
    private val path = Path()
    private var playing = false

    init {
        isClickable = true
        contentDescription = "Play"
    }

    fun showPlay() {
        playing = false
        contentDescription = "Play"
        invalidate()
    }

    fun showPause() {
        playing = true
        contentDescription = "Pause"
        invalidate()
    }

    fun isPlaying(): Boolean = playing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (40 * density).toInt()
        // resolveSize respects exact or at-most limits from the parent. At density 3, 40 dp is 120
        // px.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        // The shape spans half the smaller padded side, so a 120 px square gives s = 60.
        val s = Math.min(w, h) * 0.5f
        // Nothing is drawn when padding leaves no room.
        if (s <= 0) return
        val cx = paddingLeft + w / 2f
        val cy = paddingTop + h / 2f
        if (playing) {
            // Two bars, each a third of s wide, at the left and right edges of an s-by-s square
            // centred on the view.
            val bar = s / 3f
            canvas.drawRect(cx - s / 2, cy - s / 2, cx - s / 2 + bar, cy + s / 2, paint)
            canvas.drawRect(cx + s / 2 - bar, cy - s / 2, cx + s / 2, cy + s / 2, paint)
        } else {
            path.reset()
            // The triangle's back edge sits s/2.5 left of centre, and its tip sits s/2 right of
            // centre.
            path.moveTo(cx - s / 2.5f, cy - s / 2)
            path.lineTo(cx + s / 2, cy)
            path.lineTo(cx - s / 2.5f, cy + s / 2)
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
