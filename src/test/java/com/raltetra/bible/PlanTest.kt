package com.raltetra.bible

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.support.design.widget.BottomNavigationView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.model.PlanDao
import com.raltetra.bible.model.ReadingPlan
import com.raltetra.bible.plan.ReadingPlanFragment
import com.raltetra.bible.util.PlanRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PlanTest {

    private fun okLatestDialog() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        Starts.settle()
    }

    @Test
    fun planStartedReadNextDayReminderAndStop() {
        val controller = Starts.open(ReadingPlanActivity::class.java, Intent(App.instance, ReadingPlanActivity::class.java))
        val activity = controller.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
        val nav = activity.findViewById<BottomNavigationView>(R.id.plan_bottom_nav)
        assertEquals("Beginnings", text(R.id.itemtitle))
        click(R.id.itemstart)
        okLatestDialog()
        assertEquals("STOP", text(R.id.itemstart))
        val entry = PlanDao.instance.getActivePlans().single()
        val now = System.currentTimeMillis()
        assertTrue(entry.reminderTime in now..now + 86_400_000)
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(entry.reminderTime, alarm.triggerAtTime)

        nav.selectedItemId = 1
        Starts.settle()
        assertEquals("Genesis 1:1-10", text(R.id.p_itemr1))
        assertEquals("John 1:1-5", text(R.id.p_itemr2))
        click(R.id.p_itemr1)
        val read = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, read.component!!.className)
        val navigator = App.instance.appState.getNavigator()!!
        assertEquals("Genesis 1", navigator.book!!.name + " " + navigator.chapter())
        controller.pause().stop().restart().start().resume()
        Starts.settle()
        assertTrue(activity.findViewById<CheckBox>(R.id.cb_itemr1).isChecked)
        assertEquals("Read: 14.3%", text(R.id.progress_days_planned))
        val fragment = activity.supportFragmentManager.fragments.single() as ReadingPlanFragment
        val plan = PlanRepository.getInstance().loadPlan("beginnings")!!
        fragment.onRangeUnchecked(plan, plan.ranges[0][0], plan.ranges[0][1], intArrayOf(0, 0, 1, 1), null)
        fragment.reload()
        Starts.settle()
        assertFalse(activity.findViewById<CheckBox>(R.id.cb_itemr1).isChecked)
        click(R.id.next)
        Starts.settle()
        assertEquals("Genesis 2:1-7", text(R.id.p_itemr1))
        assertFalse(activity.findViewById<CheckBox>(R.id.cb_itemr1).isChecked)

        alarms.fireAlarm(alarm)
        Starts.settle()
        val posted = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(ReadingPlanActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        nav.selectedItemId = 2
        Starts.settle()
        click(R.id.itemstart)
        okLatestDialog()
        assertEquals("START", text(R.id.itemstart))
        assertTrue(PlanDao.instance.getActivePlans().isEmpty() && alarms.scheduledAlarms.isEmpty())
        assertEquals(0, PlanDao.instance.readProgress(ReadingPlan.keyFor("beginnings")).y())
    }

    private fun call(fragment: ReadingPlanFragment, name: String, vararg args: Any?): Int {
        val method = ReadingPlanFragment::class.java.declaredMethods.first { it.name == name }
        method.isAccessible = true
        return method.invoke(fragment, *args) as Int
    }

    private fun at(y: Int, m: Int, d: Int, h: Int) = GregorianCalendar(y, m, d, h, 30)

    @Test
    fun dayIndexDaysBetweenAndProgressCounts() {
        val fragment = ReadingPlanFragment()
        val entry = ReadingPlan.PlanEntry().apply { days = 3 }
        val plan = ReadingPlan(entry, arrayOf(IntArray(4), IntArray(2), IntArray(6)))
        val day = 86_400_000L
        fun dayIndex(start: Long): Int { entry.startTime = start; return call(fragment, "currentDayIndex", plan) }
        val now = System.currentTimeMillis()
        assertEquals(0, dayIndex(now))
        assertEquals(1, dayIndex(now - day))
        assertEquals(2, dayIndex(now - 40 * day))
        assertEquals(0, dayIndex(now + 5 * day))
        ReadingPlanFragment::class.java.getDeclaredField("dayOffset").apply { isAccessible = true }.setInt(fragment, -1)
        assertEquals(0, dayIndex(now - day))
        assertEquals(2, dayIndex(now - 40 * day))

        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            assertEquals(1, call(fragment, "daysBetween", at(2026, Calendar.MARCH, 8, 1), at(2026, Calendar.MARCH, 9, 23)))
            assertEquals(2, call(fragment, "daysBetween", at(2026, Calendar.MARCH, 7, 22), at(2026, Calendar.MARCH, 9, 1)))
            assertEquals(1, call(fragment, "daysBetween", at(2026, Calendar.NOVEMBER, 1, 0), at(2026, Calendar.NOVEMBER, 2, 0)))
            assertEquals(0, call(fragment, "daysBetween", at(2026, Calendar.NOVEMBER, 1, 0), at(2026, Calendar.NOVEMBER, 1, 23)))
        } finally {
            TimeZone.setDefault(zone)
        }

        assertEquals(3, call(fragment, "countVersesUpTo", plan, 1))
        assertEquals(0, call(fragment, "countVersesUpTo", plan, -1))
        assertEquals(6, call(fragment, "countVersesUpTo", plan, 9))
        assertEquals(6, call(fragment, "countAllVerses", plan))
    }
}

@RunWith(RobolectricTestRunner::class)
class VerseScreensTest {

    private fun <T : Activity> open(screen: Class<T>, action: String? = null): T {
        App.instance.prepare()
        App.instance.selectVerse(App.instance.verseAt(VerseRef("KJV", 0, 0, 1, "3")))
        return Starts.open(screen, Intent(App.instance, screen).setAction(action)).get()
    }

    private fun readerShows(reader: MainActivity, text: String) = Starts.visibleText(reader.recycler).any { it.endsWith(text) }

    @Test
    fun noteSavedListedAndShownUnderItsVerse() {
        val reader = Starts.open(MainActivity::class.java, Intent())
        val note = open(NoteActivity::class.java)
        note.findViewById<EditText>(R.id.note_edit).setText("Light first")
        note.findViewById<View>(R.id.note_save).performClick()
        assertTrue(note.isFinishing)
        reader.pause().resume()
        Starts.settle()
        assertTrue(readerShows(reader.get(), "✎ Light first"))
        val notes = open(NoteVieweActivity::class.java)
        assertTrue(Starts.visibleText(notes.window.decorView).containsAll(listOf("Genesis 1:3", "Light first")))
        App.instance.preferences.edit().putBoolean(App.getInlineNoteKey(), false).commit()
        assertFalse(readerShows(Starts.open(MainActivity::class.java, Intent()).get(), "Light first"))
    }

    @Test
    fun titleMadeAndChosen() {
        val titles = open(TitleActivity::class.java, TitleActivity.selectAction)
        titles.findViewById<EditText>(R.id.title_name).setText("Creation")
        titles.findViewById<View>(R.id.title_add).performClick()
        val list = titles.findViewById<ListView>(R.id.titles_list)
        assertEquals("Creation (0)", list.adapter.getItem(0))
        assertEquals(1, App.instance.titleDir(true).list()!!.size)
        list.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(titles).resultCode)
        assertEquals(0, shadowOf(titles).resultIntent.getIntExtra(TitleActivity.extraIndexKey(), -1))
    }

    @Test
    fun imageOfSelectedVerse() {
        val image = (open(ImageCreaterActivity::class.java).findViewById<ImageView>(R.id.verse_image).drawable as BitmapDrawable).bitmap
        assertEquals(1080, image.width)
        App.instance.verseSelection().clear()
        assertTrue(Starts.open(ImageCreaterActivity::class.java, Intent(App.instance, ImageCreaterActivity::class.java)).get().isFinishing)
    }
}
