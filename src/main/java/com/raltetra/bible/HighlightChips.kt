/*
 * Callbacks for the verse highlight dialog. A builder shows a verse's highlights as chips in a
 * ChipGroup; these classes add chips on the UI thread, show toasts, and on a chip click remove a
 * highlight or the whole-verse colour and redraw the text. highlightRanges flattens a verse into
 * start, end, colour triples, with the whole-verse colour last and an end of -1. The save callback
 * stores those triples. On dismiss, if the store differs from the current ranges, the highlights
 * and colour it was given are restored and htmled is cleared.
 */
package com.raltetra.bible

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.widgets.MultiHighlightTextView
import i.b.a.ga

class HighlightChipsTask(private val activity: MainActivity,
                         private val verse: Verse,
                         private val chipGroup: ChipGroup,
                         private val textView: MultiHighlightTextView,
                         private val label: TextView,
                         private val text: String,
                         private val layout: LinearLayout) : Function1<ga<MainActivity>, Unit> {
    override fun invoke(context: ga<MainActivity>) {
        // Runs a new HighlightChipBuilder each time this task is invoked.
        HighlightChipBuilder(activity, verse, chipGroup, textView, label, text, layout).invoke(context)
    }
}

/**
 * Rebinds the verse with its current highlights into the builder's text view; each chip removal
 * calls it so the text matches the chips.
 */
internal fun HighlightChipBuilder.redrawText() {
    DensityUtil.bindHighlightText(textView, verse, false, label, null, 15f)
}

class ClearHighlightUpdate(private val chip: Chip,
                           private val builder: HighlightChipBuilder,
                           private val context: ga<MainActivity>) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {
        // Chip for the whole-verse colour, tinted with that colour.
        chip.text = activity.getString(R.string.whole_verse)
        chip.chipBackgroundColor = ColorStateList.valueOf(builder.verse.highlightColor)
        builder.chipGroup.addView(chip)
    }
}

class ClearHighlightClick(private val chip: Chip,
                          private val builder: HighlightChipBuilder,
                          private val context: ga<MainActivity>) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Colour 0 means no whole-verse highlight, and highlightRanges then leaves it out.
        builder.verse.highlightColor = 0
        builder.chipGroup.removeView(chip)
        builder.redrawText()
    }
}

class HighlightChipUpdate(private val chip: Chip,
                          private val builder: HighlightChipBuilder,
                          private val context: ga<MainActivity>,
                          private val hl: Highlight) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {
        DensityUtil.addChip(hl, chip, builder.chipGroup, builder.text)
    }
}

class RemoveHighlightChipClick(private val chip: Chip,
                               private val builder: HighlightChipBuilder,
                               private val context: ga<MainActivity>,
                               private val hl: Highlight) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Removes by reference from the verse's list; the store changes only when the save
        // callback runs.
        builder.verse.highlights.remove(hl)
        builder.chipGroup.removeView(chip)
        builder.redrawText()
    }
}

class ColorChipUpdate(private val builder: HighlightChipBuilder,
                      private val circle: CircleView,
                      private val lp: ChipGroup.LayoutParams) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {
        // Gives each colour circle the same width, height and side margins as the chip group's
        // layout params.
        builder.layout.addView(circle, LinearLayout.LayoutParams(lp.width, lp.height).apply {
            leftMargin = lp.leftMargin
            rightMargin = lp.rightMargin
        })
    }
}

class ShowSelectionHint(private val listener: HighlightClickListener) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {
        Toast.makeText(activity, R.string.select_text_first, Toast.LENGTH_SHORT).show()
    }
}

class ShowHighlightLimit(private val listener: HighlightClickListener) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {
        Toast.makeText(activity, R.string.highlight_limit, Toast.LENGTH_SHORT).show()
    }
}

class RemoveHighlightClick(private val chip: Chip,
                           private val hl: Highlight,
                           private val listener: HighlightClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Same removal as RemoveHighlightChipClick, reached through the click listener's parent
        // builder.
        listener.parent.verse.highlights.remove(hl)
        listener.parent.chipGroup.removeView(chip)
        listener.parent.redrawText()
    }
}

class RefreshHighlightChips(private val listener: HighlightClickListener) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {
        listener.parent.redrawText()
        val text = listener.parent.textView.text
        // Clears any text selection left in the redrawn text.
        if (text is android.text.Spannable) android.text.Selection.removeSelection(text)
    }
}

/**
 * One highlight from 4 to 10 in colour C plus a whole-verse colour W gives [4, 10, C] then [0, -1,
 * W]; highlight order follows the verse's list.
 */
internal fun highlightRanges(verse: Verse): List<IntArray> {
    val ranges = ArrayList<IntArray>()
    for (h in verse.highlights) ranges.add(intArrayOf(h.start, h.end, h.color))
    if (verse.highlightColor != 0) ranges.add(intArrayOf(0, -1, verse.highlightColor))
    return ranges
}

class HighlightSaveCallback(private val verse: Verse, private val adapter: HighlightListAdapter) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        // Overwrites the stored ranges for this verse, then clears htmled and refreshes the list.
        App.instance.highlights().put(verse, highlightRanges(verse))
        verse.htmled = null
        adapter.notifyDataSetChanged()
    }
}

class HighlightDismissCallback(private val verse: Verse,
                               private val selected: List<Highlight>,
                               private val highlightColor: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        val stored = App.instance.highlights().rangesOf(verse)
        val now = highlightRanges(verse)
        // Counts as saved only when the store holds exactly the current ranges in the same order;
        // any difference in count, order or values counts as unsaved.
        val saved = stored.size == now.size && stored.indices.all { stored[it].contentEquals(now[it]) }
        if (!saved) {
            // Unsaved edits are rolled back to the highlights and colour passed in.
            verse.highlights.clear()
            verse.highlights.addAll(selected)
            verse.highlightColor = highlightColor
            verse.htmled = null
        }
    }
}
