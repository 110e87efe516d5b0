/*
 * Draws the selected verse onto a 1080-pixel square bitmap and shows it; the bitmap stays
 * available through image. onCreate closes the screen at once when no verse is selected. draw
 * paints a diagonal gradient background, lays out the verse text and its reference centered
 * between the margins, and centers the pair vertically.
 */
package com.raltetra.bible

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.ImageView

class ImageCreaterActivity : BaseActivity() {

    companion object {
        /**
         * Trims the string and collapses each run of whitespace to one space; e.g. "  in the \n
         * beginning " becomes "in the beginning".
         */
        @JvmStatic
        fun normalizeQuery(s: String): String = s.trim().replace(Regex("\\s+"), " ")

        private const val size = 1080
        private const val margin = 96
    }

    /**
     * Null until onCreate has drawn a verse.
     */
    var image: Bitmap? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_creater)
        title = "Verse image"

        val verse = App.instance.selectedVerse()
        if (verse == null) {
            finish()
            return
        }
        val bitmap = draw(VerseTexts.plain(verse.verse), VerseTexts.reference(verse))
        image = bitmap
        findViewById<ImageView>(R.id.verse_image).setImageBitmap(bitmap)
    }

    private fun draw(text: String, reference: String): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint()
        background.shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(),
                Color.rgb(0x1e, 0x3c, 0x72), Color.rgb(0x2a, 0x52, 0x98), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), background)

        // Both layouts wrap at 1080 − 2 × 96 = 888 px.
        val width = size - 2 * margin
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.WHITE
        textPaint.textSize = 56f
        textPaint.typeface = App.instance.getTypeface(App.fontName())
        val textLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.2f).build()

        val refPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        refPaint.color = Color.rgb(0xff, 0xd5, 0x4f)
        refPaint.textSize = 44f
        refPaint.isFakeBoldText = true
        val refLayout = StaticLayout.Builder.obtain(reference, 0, reference.length, refPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build()

        val gap = 48
        // Centers the text, a 48 px gap and the reference vertically, but never starts higher than
        // 48 px. For example, heights 400 and 60 give (1080 − 400 − 48 − 60) / 2 = 286. Taller
        // content starts at 48 and is cut off at the bottom.
        val top = ((size - textLayout.height - gap - refLayout.height) / 2).coerceAtLeast(margin / 2)
        // save and restore undo both translations once drawing is done.
        canvas.save()
        canvas.translate(margin.toFloat(), top.toFloat())
        textLayout.draw(canvas)
        // Moves down past the text and the gap before drawing the reference.
        canvas.translate(0f, (textLayout.height + gap).toFloat())
        refLayout.draw(canvas)
        canvas.restore()
        return bitmap
    }
}
