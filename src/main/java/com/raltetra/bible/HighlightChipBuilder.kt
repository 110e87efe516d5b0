/*
 * Builds the chip and color-circle views of the highlight editor for one verse, as a one-argument
 * function over a ga<MainActivity> context. invoke only forwards to buildChips, which makes an
 * optional clear chip when the verse has a highlight color, one removable chip per entry in
 * verse.highlights, and one clickable circle per color in activity.colors. Views are not added to
 * chipGroup here; each is handed, with this builder, to an update object passed to oa.a. The
 * listeners read the builder's fields, such as textView, verse and chipGroup, when clicked.
 */
package com.raltetra.bible

import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.raltetra.bible.widgets.MultiHighlightTextView
import i.b.a.ga
import i.b.a.oa

class HighlightChipBuilder(val activity: MainActivity,
                           val verse: Verse,
                           val chipGroup: ChipGroup,
                           val textView: MultiHighlightTextView,
                           val label: TextView,
                           val text: String,
                           val layout: LinearLayout) : Function1<ga<MainActivity>, Unit> {
    override fun invoke(context: ga<MainActivity>) {
        buildChips(context)
    }

    fun buildChips(context: ga<MainActivity>) {


        // One LayoutParams object is built before the loops and shared by every circle; its
        // margins are set only below, after the highlight chips.
        val lp = ChipGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // A highlight color of 0 counts as no whole-verse highlight, so no clear chip is made.
        if(verse.highlightColor != 0) {
            val chip = Chip(activity)
            chip.setCloseIconResource(R.drawable.ic_cancel_black_24dp)
            chip.setCloseIconVisible(true)
            chip.setOnCloseIconClickListener(ClearHighlightClick(chip,  this, context))
            oa.a(context, ClearHighlightUpdate(chip, this, context))
        }


        for (hl in verse.highlights) {
            val chip = Chip(activity)
            chip.setCloseIconResource(R.drawable.ic_cancel_black_24dp)
            chip.setCloseIconVisible(true)
            chip.setOnCloseIconClickListener(RemoveHighlightChipClick(chip, this, context, hl))
            oa.a(context, HighlightChipUpdate(chip, this, context, hl))
        }


        // Each circle gets 8 dp on both sides, converted to pixels for the current display
        // density.
        lp.leftMargin = dpToPx(activity.getResources(), 8.0f)
        lp.rightMargin = dpToPx(activity.getResources(), 8.0f)

        // one clickable color circle per available highlight color
        for(i in activity.colors) {
            val c = CircleView(activity, null)
            c.setCircle(true)
            c.setBackgroundResource(R.drawable.circle)
            c.setColor(ContextCompat.getColor(activity, i))
            // All circles share one kind of listener bound to this builder; the listener reads the
            // tapped circle's color from the view it receives.
            c.setOnClickListener(HighlightClickListener(this, context))
            c.setClickable(true)

            oa.a(context, ColorChipUpdate(this, c, lp))
        }

    }

}
