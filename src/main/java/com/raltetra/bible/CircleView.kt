/*
 * Small colour swatch drawn as a circle or a rounded square, 36 dp by default. A non-zero colour
 * fills the shape, while colour 0 draws a plus sign instead. An outline is drawn on top in every
 * case: dark grey for empty or bright swatches, light grey for dark ones.
 */
package com.raltetra.bible

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mainColor = 0
    private var circle = true
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val density = context.resources.displayMetrics.density

    fun setCircle(isCircle: Boolean) {
        circle = isCircle
        invalidate()
    }

    fun setColor(color: Int) {
        mainColor = color
        invalidate()
    }

    fun getMainColor(): Int = mainColor

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize honours exact or at-most specs from the parent and otherwise uses 36 dp.
        val size = (36 * density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        val cx = paddingLeft + w / 2f
        val cy = paddingTop + h / 2f
        // Leaves 2 dp of margin for the 1.5 dp outline; nothing is drawn if padding leaves no
        // room.
        val r = Math.min(w, h) / 2f - 2 * density
        if (r <= 0) return
        ring.strokeWidth = 1.5f * density
        // Weighted RGB brightness on a 0 to 1 scale. Pure yellow (255, 255, 0) gives about 0.886,
        // above 0.6, so its outline is dark grey.
        val lum = (0.299 * Color.red(mainColor) + 0.587 * Color.green(mainColor) + 0.114 * Color.blue(mainColor)) / 255
        ring.color = if (mainColor == 0 || lum > 0.6) Color.DKGRAY else Color.LTGRAY
        if (mainColor != 0) {
            fill.color = mainColor
            if (circle) canvas.drawCircle(cx, cy, r, fill)
            else canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, 4 * density, 4 * density, fill)
        } else {
            // The plus sign's arms reach half the radius from the centre and use the outline
            // paint.
            val p = r / 2
            canvas.drawLine(cx - p, cy, cx + p, cy, ring)
            canvas.drawLine(cx, cy - p, cx, cy + p, ring)
        }
        if (circle) canvas.drawCircle(cx, cy, r, ring)
        else canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, 4 * density, 4 * density, ring)
    }
}
