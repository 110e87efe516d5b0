/*
 * Click listeners for one passage row of a reading-plan day. Each one forwards the passage's from
 * and to numbers, its range array and the clicked view to a ReadingPlanFragment callback.
 * Listener1 and Listener2 both call onRangeChecked, Listener3 calls onRangeSelected and Listener4
 * calls onRangeTapped.
 */
package com.raltetra.bible.plan

import android.view.View
import com.raltetra.bible.model.ReadingPlan

abstract class PassageClickListener(
        protected val fragment: ReadingPlanFragment,
        protected val plan: ReadingPlan?,
        protected val day: Int,
        protected val rangeIndex: Int,
        protected val range: IntArray
) : View.OnClickListener {

    /**
     * Reads the from value from plan.ranges at slot 2 * rangeIndex, not from range; a null plan
     * gives 0, and an out-of-bounds day or slot throws.
     */
    protected fun fromAri(): Int = plan?.ranges?.get(day)?.get(rangeIndex * 2) ?: 0

    /**
     * Reads the matching to value at slot 2 * rangeIndex + 1, so rangeIndex 1 uses slots 2 and 3.
     */
    protected fun toAri(): Int = plan?.ranges?.get(day)?.get(rangeIndex * 2 + 1) ?: 0
}

class PassageClickListener1(fragment: ReadingPlanFragment, plan: ReadingPlan?, day: Int, rangeIndex: Int, range: IntArray) :
        PassageClickListener(fragment, plan, day, rangeIndex, range) {
    override fun onClick(v: View) = fragment.onRangeChecked(plan, fromAri(), toAri(), range, v)
}

class PassageClickListener2(fragment: ReadingPlanFragment, plan: ReadingPlan?, day: Int, rangeIndex: Int, range: IntArray) :
        PassageClickListener(fragment, plan, day, rangeIndex, range) {
    override fun onClick(v: View) = fragment.onRangeChecked(plan, fromAri(), toAri(), range, v)
}

class PassageClickListener3(fragment: ReadingPlanFragment, plan: ReadingPlan?, day: Int, rangeIndex: Int, range: IntArray) :
        PassageClickListener(fragment, plan, day, rangeIndex, range) {
    override fun onClick(v: View) = fragment.onRangeSelected(plan, fromAri(), toAri(), range, v)
}

class PassageClickListener4(fragment: ReadingPlanFragment, plan: ReadingPlan?, day: Int, rangeIndex: Int, range: IntArray) :
        PassageClickListener(fragment, plan, day, rangeIndex, range) {
    override fun onClick(v: View) = fragment.onRangeTapped(plan, fromAri(), toAri(), range, v)
}
