package com.raltetra.bible.util

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import com.raltetra.bible.App
import com.raltetra.bible.Verse
import java.io.File
import java.io.IOException

object Utils {

    @JvmStatic
    fun bindVerse(verse: Verse, view: View, isYes: Boolean, textSize: Float, typeface: Typeface?, selectable: Boolean) =
            DensityUtil.bindVerseView(verse, view, isYes, textSize, typeface, selectable)

    @JvmStatic
    fun gradient(colors: IntArray, cornerPx: Int, strokeColor: Int, strokeWidth: Int): Drawable {
        val d = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        d.cornerRadius = cornerPx.toFloat()
        if (strokeWidth > 0) d.setStroke(strokeWidth, strokeColor)
        return d
    }

    @JvmStatic
    fun lighten(color: Int, fraction: Float): Int {
        fun m(c: Int) = (c + (255 - c) * fraction).toInt().coerceIn(0, 255)
        return Color.argb(Color.alpha(color), m(Color.red(color)), m(Color.green(color)), m(Color.blue(color)))
    }

    @JvmStatic
    fun withAlpha(color: Int, fraction: Float): Int =
            (color and 0x00FFFFFF) or ((fraction.coerceIn(0f, 1f) * 255).toInt() shl 24)

    @JvmStatic
    fun tint(drawable: Drawable?, color: Int) = DensityUtil.tint(drawable, color)

    @JvmStatic
    fun load(path: String): ByteArray? = try {
        val f = File(path)
        if (f.isFile) f.readBytes() else App.instance.assets.open(path).use { it.readBytes() }
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    @JvmStatic
    fun roundedBackground(color: Int, shadow: Boolean, context: Context, shadowDp: Int, paddingDp: Int, radii: RectF, width: Int, height: Int): Drawable {
        val density = context.resources.displayMetrics.density
        val r = floatArrayOf(radii.left, radii.left, radii.top, radii.top, radii.right, radii.right, radii.bottom, radii.bottom)
                .map { it * density }.toFloatArray()
        val front = GradientDrawable()
        front.setColor(color)
        front.cornerRadii = r
        val pad = (paddingDp * density).toInt()
        val layers: Array<Drawable> = if (shadow) {
            val back = GradientDrawable()
            back.setColor(DensityUtil.scaleColor(color, 0.6f))
            back.cornerRadii = r
            arrayOf(back, front)
        } else arrayOf(front)
        val layer = LayerDrawable(layers)
        if (shadow) layer.setLayerInset(1, 0, 0, 0, (shadowDp * density).toInt())
        layer.setPadding(pad, pad, pad, pad)
        if (width > 0 && height > 0) {
            front.setSize(width, height)
        }
        return layer
    }
}
