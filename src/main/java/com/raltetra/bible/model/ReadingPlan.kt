/*
 * Holds a parsed plan: its PlanEntry metadata plus one IntArray of from/to pairs per day.
 * PlanEntry mirrors a plans table row, where a startTime of -1 means not started. keyFor builds
 * the progress key that PlanDao uses.
 */
package com.raltetra.bible.model

class ReadingPlan(@JvmField var entry: PlanEntry, @JvmField var ranges: Array<IntArray>) {

    class PlanEntry {
        @JvmField var id: Int = 0
        @JvmField var planId: String = ""
        @JvmField var title: String = ""
        @JvmField var summary: String = ""
        @JvmField var days: Int = 0
        @JvmField var startTime: Long = -1L
        @JvmField var reminderTime: Long = 0L
    }

    companion object {
        @JvmStatic
        fun keyFor(planId: String): String = "plan_progress:$planId"
    }
}
