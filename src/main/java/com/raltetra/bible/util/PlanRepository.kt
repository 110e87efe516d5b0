package com.raltetra.bible.util

import android.util.Pair
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.model.PlanDao
import com.raltetra.bible.model.PlanProgress
import com.raltetra.bible.model.ReadingPlan
import yuku.alkitab.util.IntArrayList

object PlanRepository {

    @JvmStatic
    fun getInstance(): PlanRepository = this

    fun getEntries(): List<ReadingPlan.PlanEntry> = PlanDao.instance.getAllPlans()

    fun loadPlanFile(id: Int): Pair<String, ByteArray>? {
        val entry = PlanDao.instance.getPlan(id) ?: return null
        val bytes = readAsset(entry.planId) ?: return null
        return Pair(entry.planId, bytes)
    }

    fun loadPlan(planId: String): ReadingPlan? {
        val entry = PlanDao.instance.getPlan(planId) ?: return null
        val bytes = readAsset(planId) ?: return null
        val plan = PlanProgress.parse(bytes, planId)
        plan.entry.id = entry.id
        plan.entry.startTime = entry.startTime
        plan.entry.reminderTime = entry.reminderTime
        return plan
    }

    fun loadReadVerses(key: String): IntArrayList = PlanDao.instance.readProgress(key)

    @JvmStatic
    fun loadBibles(load: Boolean): List<Bible> {
        if (load && App.instance.bibles.isEmpty()) App.instance.prepare()
        return App.instance.bibles
    }

    private fun readAsset(planId: String): ByteArray? {
        val assets = App.instance.assets
        val file = assets.list(PlanDao.PLAN_FOLDER)?.firstOrNull { it.substringBeforeLast('.') == planId } ?: return null
        return assets.open(PlanDao.PLAN_FOLDER + "/" + file).use { it.readBytes() }
    }
}
