/*
 * Thin wrapper over App that exposes its preferences, Bible manager and navigator, plus a PlanDao
 * created on first use.
 */
package com.raltetra.bible

import android.content.SharedPreferences
import com.raltetra.bible.model.PlanDao

class AppState(private val app: App) {

    val planDao: PlanDao by lazy { PlanDao(app) }

    fun getPrefs(): SharedPreferences? = app.preferences

    fun ensureDefaults() {
        planDao.ensureDefaults()
    }

    /**
     * True only when the manager reports loaded and a current Bible is set.
     */
    fun isBibleLoaded(): Boolean = app.bibleManager.isLoaded() && app.bibleManager.currentBible != null

    fun getCurrentBibleInfo(): BibleManager = app.bibleManager

    fun loadBible(force: Boolean) {
        app.loadBibles(force)
    }

    fun getNavigator(): Navigator? {
        app.prepare()
        return app.getNavigator()
    }

    /**
     * A blank or null label falls back to the current Bible's name, or "" when none is set.
     */
    fun resolveLabel(label: String?): String =
            if (label.isNullOrBlank()) app.bibleManager.currentBible?.name ?: "" else label
}
