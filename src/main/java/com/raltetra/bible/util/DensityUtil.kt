/*
 * Static view helpers: dp-to-pixel conversion, background art choice, verse text formatting and
 * binding, highlight chips, parsing of tab-separated pericope data, and colour scaling and
 * tinting. formatVerseText is the core: it turns verse text containing @ codes into either plain
 * text or HTML. bindHighlightText and bindVerseView pass its output through fromHtml, add styling
 * and set it on TextViews.
 */
package com.raltetra.bible.util

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.preference.PreferenceManager
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.raltetra.bible.App
import com.raltetra.bible.Highlight
import com.raltetra.bible.R
import com.raltetra.bible.Verse
import com.raltetra.bible.verseLabel
import yuku.alkitab.model.PericopeIndex
import java.util.Random

object DensityUtil {

    private const val BACKGROUND_IMAGE_KEY = "background_image"

    private val random = Random()

    /**
     * applyDimension returns a float that is truncated, so 10 dp at density 2.75 gives 27.5 and
     * then 27 px.
     */
    @JvmStatic
    fun dpToPx(res: Resources, dp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.displayMetrics).toInt()

    /**
     * The same conversion with the arguments in the other order.
     */
    @JvmStatic
    fun dpToPx(dp: Float, res: Resources): Int = dpToPx(res, dp)

    /**
     * Returns the stored preference value, or 0 when it was never set.
     */
    @JvmStatic
    fun backgroundImage(): Int =
            PreferenceManager.getDefaultSharedPreferences(App.instance).getInt(BACKGROUND_IMAGE_KEY, 0)

    /**
     * Picks uniformly among the ten listed drawables on every call.
     */
    @JvmStatic
    fun randomBackground(): Int {
        val arts = intArrayOf(R.drawable.tab_bg, R.drawable.daily_art3, R.drawable.daily_art4, R.drawable.daily_art5,
                R.drawable.daily_art6, R.drawable.daily_art7, R.drawable.daily_art8, R.drawable.daily_art9,
                R.drawable.daily_art10, R.drawable.daily_art11)
        return arts[random.nextInt(arts.size)]
    }

    @JvmStatic
    fun formatText(text: CharSequence?): CharSequence = fromHtml(text?.toString())

    @JvmStatic
    fun formatVerseText(text: String?, plain: Boolean, redColor: Int?, note: String?): String {
        var t = text ?: ""
        if (t.startsWith("@@")) t = t.substring(2)
        if (plain) {
            // Plain mode turns @8 into a space, drops other @ codes followed by a digit, ^, <, >
            // or /, then strips HTML tags and collapses whitespace. For example,
            // "@9grace@7@8peace" becomes "grace peace".
            t = t.replace("@8", " ").replace(Regex("@[0-9^<>/]"), "").replace(Regex("<[^>]*>"), "")
            t = t.replace(Regex("\\s+"), " ").trim()
            return if (note.isNullOrBlank()) t else "$t ($note)"
        }
        // Only the low 24 bits are kept, so 0xFFCC0000 becomes #CC0000.
        val red = if (redColor != null) String.format("#%06X", 0xFFFFFF and redColor) else null
        // The specific codes are replaced first, and the closing regex then removes any remaining
        // @ code; running the regex first would strip them before they could be converted.
        t = t.replace("@^", "&#160;&#160;&#160;&#160;")
                .replace("@6", if (red != null) "<font color='$red'>" else "")
                .replace("@5", if (red != null) "</font>" else "")
                .replace("@9", "<i>").replace("@7", "</i>")
                .replace("@8", "<br/>")
                .replace(Regex("@[0-9<>/]"), "")
        // The note is appended as small italics after a line break.
        return if (note.isNullOrBlank()) t else "$t<br/><small><i>$note</i></small>"
    }

    @JvmStatic
    fun bindHighlightText(view: TextView, verse: Verse, html: Boolean, label: TextView?, typeface: Typeface?, textSize: Float) {
        // verseNum is prefixed only for verses whose ISyesBible flag is set.
        val prefix = if (verse.ISyesBible) verse.verseNum + " " else ""
        val body = formatVerseText(verse.verse, !html, null, null)
        val text: CharSequence = if (html) fromHtml(prefix + body) else prefix + body
        val s = SpannableString(text)
        // A whole-verse highlight colour is laid down first, and partial highlights are layered
        // over it.
        if (verse.highlightColor != 0) {
            s.setSpan(BackgroundColorSpan(verse.highlightColor), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        for (h in verse.highlights) {
            // Offsets are clamped to the final text, which includes any number prefix; end never
            // comes before start, and empty ranges are skipped.
            val start = h.start.coerceIn(0, s.length)
            val end = h.end.coerceIn(start, s.length)
            if (end > start) s.setSpan(BackgroundColorSpan(h.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (typeface != null) view.typeface = typeface
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        view.setText(s, TextView.BufferType.SPANNABLE)
        label?.text = verseLabel(verse)
    }

    @JvmStatic
    fun bindVerseView(verse: Verse, view: View, isYes: Boolean, textSize: Float, typeface: Typeface?, selectable: Boolean) {
        val head = view.findViewById<TextView>(R.id.verseListHead)
        val body = view.findViewById<TextView>(R.id.verseText)
        head?.text = verse.bibleName + "  " + verseLabel(verse)
        if (body != null) {
            val prefix = if (isYes) "<b>${verse.verseNum}</b> " else ""
            // kjvStrongs has < and > escaped so it shows literally inside the HTML, and it is left
            // out when dismissStrongs is set.
            val strongs = if (verse.kjvStrongs.isNotEmpty() && !verse.dismissStrongs) "<br/><small>" +
                    verse.kjvStrongs.replace("<", "&lt;").replace(">", "&gt;") + "</small>" else ""
            body.text = fromHtml(prefix + formatVerseText(verse.verse, false, null, verse.note) + strongs)
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            if (typeface != null) body.typeface = typeface
            body.setTextIsSelectable(selectable)
        }
    }

    @JvmStatic
    fun addChip(hl: Highlight, chip: Chip, group: ChipGroup, text: String) {
        // Offsets are clamped the same way as in bindHighlightText; the chip shows at most 24
        // characters followed by an ellipsis.
        val start = hl.start.coerceIn(0, text.length)
        val end = hl.end.coerceIn(start, text.length)
        val words = text.substring(start, end).trim()
        chip.text = if (words.length > 24) words.substring(0, 24) + "…" else words
        chip.chipBackgroundColor = ColorStateList.valueOf(hl.color)
        // Highlight colours with luminance above 0.5 get black text and darker ones white, to keep
        // the chip readable.
        chip.setTextColor(if (android.support.v4.graphics.ColorUtils.calculateLuminance(hl.color) > 0.5) Color.BLACK else Color.WHITE)
        group.addView(chip)
    }

    /**
     * Each line needs at least four tab-separated fields, the first three of them integers; any
     * other line is skipped. For example, "1\t2\t3\tTitle" gives Row(1, 2, 3, "Title"), and null
     * data gives an empty index.
     */
    @JvmStatic
    fun read(data: String?): PericopeIndex {
        val rows = ArrayList<PericopeIndex.Row>()
        for (line in (data ?: "").lineSequence()) {
            val f = line.split('\t')
            if (f.size < 4) continue
            val b = f[0].toIntOrNull() ?: continue
            val c = f[1].toIntOrNull() ?: continue
            val v = f[2].toIntOrNull() ?: continue
            rows.add(PericopeIndex.Row(b, c, v, f[3]))
        }
        return PericopeIndex(rows)
    }

    @JvmStatic
    fun scaleColor(color: Int, factor: Float): Int {
        // Alpha is kept while each RGB channel is multiplied and clamped, so red 200 times 1.5
        // gives 255.
        fun s(c: Int) = (c * factor).toInt().coerceIn(0, 255)
        return Color.argb(Color.alpha(color), s(Color.red(color)), s(Color.green(color)), s(Color.blue(color)))
    }

    @JvmStatic
    fun tint(drawable: Drawable?, color: Int) {
        if (drawable == null) return
        // mutate stops the filter from changing other drawables that share the same constant
        // state; SRC_IN paints the colour over the drawable's shape.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
