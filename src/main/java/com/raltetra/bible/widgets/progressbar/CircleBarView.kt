package com.raltetra.bible.widgets.progressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = context.resources.displayMetrics.density
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#3F51B5")
    }
    private val oval = RectF()
    private var progress = 0f
    private var running = false
    private var startAngle = -90f

    fun setProgress(value: Float) {
        progress = value.coerceIn(0f, 100f)
        invalidate()
    }

    fun setRunning(run: Boolean) {
        running = run
        if (!run) startAngle = -90f
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setProgressBgColor(color: Int) {
        bgPaint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (40 * density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = progressPaint.strokeWidth
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        val d = Math.min(w, h) - stroke
        if (d <= 0) return
        val left = paddingLeft + (w - d) / 2f
        val top = paddingTop + (h - d) / 2f
        oval.set(left, top, left + d, top + d)
        canvas.drawArc(oval, 0f, 360f, false, bgPaint)
        canvas.drawArc(oval, startAngle, 360f * progress / 100f, false, progressPaint)
        if (running && visibility == VISIBLE) {
            startAngle = (startAngle + 6f) % 360f
            postInvalidateOnAnimation()
        }
    }
}
