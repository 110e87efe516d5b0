/*
 * Turns a tap on a color circle into a new highlight over the current text selection of the
 * builder's MultiHighlightTextView, then adds a removable chip for it. It refuses when nothing is
 * selected or the verse already holds four highlights.
 */
package com.raltetra.bible

import android.support.design.chip.Chip
import android.view.View
import com.raltetra.bible.util.DensityUtil
import i.b.a.ga
import i.b.a.oa

class HighlightClickListener(val parent: HighlightChipBuilder, val context: ga<MainActivity>): View.OnClickListener {
    override fun onClick(view: View?) {

        // nothing selected
        if(parent.textView.selectionEnd == parent.textView.selectionStart) {
            oa.a(context, ShowSelectionHint(this))
            return
        }

        if(parent.verse.highlights.size>=4) {
            oa.a(context, ShowHighlightLimit(this))
            return
        }

        // A backward selection has start after end, so min and max give an ordered range; start 12
        // and end 5 yield 5 to 12.
        val start = minOf(parent.textView.selectionStart, parent.textView.selectionEnd)
        val end = maxOf(parent.textView.selectionStart, parent.textView.selectionEnd)
        val c = view as CircleView
        val hl = Highlight(start, end, c.getMainColor())
        parent.verse.highlights.add(hl)

        val chip = Chip(parent.activity)
        chip.setCloseIconResource(R.drawable.ic_cancel_black_24dp)
        chip.setCloseIconVisible(true)
        chip.setOnCloseIconClickListener(RemoveHighlightClick(chip, hl, this))

        // The highlight is already in the list, so clamping its end here changes that stored entry
        // too.
        if(hl.end > parent.text.length)
            hl.end = parent.text.length

        DensityUtil.addChip(hl, chip,  parent.chipGroup, parent.text)
        oa.a(context, RefreshHighlightChips(this))
    }

}
