/*
 * Stores reading plans and each plan's reading progress in a SQLite database, reached through the
 * shared instance. ensureDefaults copies the plan files bundled in assets into the plans table,
 * and the query helpers turn plans rows into PlanEntry objects. Progress lives in a separate table
 * as pairs of a string key and an int code, one pair per passage marked read. setProgress writes
 * these pairs and readProgress reads them back in insertion order.
 */
package com.raltetra.bible.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.raltetra.bible.App
import yuku.alkitab.util.IntArrayList

class PlanDao(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    companion object {
        const val DATABASE_NAME = "plans.db"
        const val PLAN_FOLDER = "plans"
        private const val T_PLANS = "plans"
        private const val T_PROGRESS = "plan_progress"

        /**
         * Created lazily on first access with the application context, so it doesn't hold on to
         * any activity.
         */
        @JvmStatic
        val instance: PlanDao by lazy { PlanDao(App.instance.applicationContext) }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $T_PLANS (_id INTEGER PRIMARY KEY AUTOINCREMENT, plan_id TEXT UNIQUE NOT NULL, " +
                "title TEXT, summary TEXT, days INTEGER, start_time INTEGER DEFAULT -1, reminder_time INTEGER DEFAULT 0)")
        // The composite primary key allows each (plan_key, code) pair only once, which lets
        // setProgress ignore repeated inserts.
        db.execSQL("CREATE TABLE $T_PROGRESS (plan_key TEXT NOT NULL, code INTEGER NOT NULL, PRIMARY KEY (plan_key, code))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Synchronized so the update-then-insert pair for one plan_id isn't interleaved with another
     * call on the same instance.
     */
    @Synchronized
    fun ensureDefaults() {
        val names = context.assets.list(PLAN_FOLDER) ?: return
        val db = writableDatabase
        for (file in names.sorted()) {
            // The asset name without its last extension becomes plan_id; for example, a file named
            // daily.txt gives daily.
            val planId = file.substringBeforeLast('.')
            val plan = context.assets.open("$PLAN_FOLDER/$file").use { PlanProgress.parse(it, planId) }
            val values = ContentValues()
            values.put("title", plan.entry.title)
            values.put("summary", plan.entry.summary)
            values.put("days", plan.entry.days)
            // Updating first keeps an existing row's _id, start_time and reminder_time. plan_id is
            // added and a new row inserted only when no row matched.
            if (db.update(T_PLANS, values, "plan_id = ?", arrayOf(planId)) == 0) {
                values.put("plan_id", planId)
                db.insert(T_PLANS, null, values)
            }
        }
    }

    fun getAllPlans(): List<ReadingPlan.PlanEntry> = query(null, null)

    /**
     * start_time defaults to -1 for plans never started, so only rows with a positive start time
     * count as active.
     */
    fun getActivePlans(): List<ReadingPlan.PlanEntry> = query("start_time > ?", arrayOf("0"))

    fun getPlan(id: Int): ReadingPlan.PlanEntry? = query("_id = ?", arrayOf(id.toString())).firstOrNull()

    fun getPlan(planId: String): ReadingPlan.PlanEntry? = query("plan_id = ?", arrayOf(planId)).firstOrNull()

    /**
     * Rows come back ordered by _id, and a null title or summary becomes an empty string.
     */
    private fun query(selection: String?, args: Array<String>?): List<ReadingPlan.PlanEntry> {
        val list = ArrayList<ReadingPlan.PlanEntry>()
        readableDatabase.query(T_PLANS, arrayOf("_id", "plan_id", "title", "summary", "days", "start_time", "reminder_time"),
                selection, args, null, null, "_id").use { c ->
            while (c.moveToNext()) {
                val e = ReadingPlan.PlanEntry()
                e.id = c.getInt(0)
                e.planId = c.getString(1)
                e.title = c.getString(2) ?: ""
                e.summary = c.getString(3) ?: ""
                e.days = c.getInt(4)
                e.startTime = c.getLong(5)
                e.reminderTime = c.getLong(6)
                list.add(e)
            }
        }
        return list
    }

    fun setStartTime(id: Int, time: Long) {
        val values = ContentValues()
        values.put("start_time", time)
        writableDatabase.update(T_PLANS, values, "_id = ?", arrayOf(id.toString()))
    }

    fun setReminder(entry: ReadingPlan.PlanEntry, time: Long) {
        val values = ContentValues()
        values.put("reminder_time", time)
        writableDatabase.update(T_PLANS, values, "_id = ?", arrayOf(entry.id.toString()))
    }

    fun deletePlan(key: String) {
        writableDatabase.delete(T_PROGRESS, "plan_key = ?", arrayOf(key))
    }

    fun readProgress(key: String): IntArrayList {
        val list = IntArrayList()
        // Ordering by rowid returns the codes in the order they were inserted.
        readableDatabase.query(T_PROGRESS, arrayOf("code"), "plan_key = ?", arrayOf(key), null, null, "rowid").use { c ->
            while (c.moveToNext()) list.a(c.getInt(0))
        }
        return list
    }

    fun setProgress(key: String, code: Int, read: Boolean) {
        if (read) {
            val values = ContentValues()
            values.put("plan_key", key)
            values.put("code", code)
            // CONFLICT_IGNORE turns marking an already read passage into a no-op instead of an
            // error.
            writableDatabase.insertWithOnConflict(T_PROGRESS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            // Deleting a code that isn't stored simply affects no rows.
            writableDatabase.delete(T_PROGRESS, "plan_key = ? AND code = ?", arrayOf(key, code.toString()))
        }
    }
}
