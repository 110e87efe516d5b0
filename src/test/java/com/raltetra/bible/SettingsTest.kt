/*
 * Checks that changes made in the settings bottom sheet reach the reader views and survive into a
 * new activity. open marks intro and tutorial as seen and prepares App before starting the
 * activity. sheet opens the settings through the menu and returns the fragment view found by its
 * tag. stepRight sends a D-pad right key, which moves a SeekBar by its key increment, then settles
 * so listeners and redraw run. verseText reads the verse text of adapter row 1.
 */
package com.raltetra.bible

import android.graphics.drawable.ColorDrawable
import android.support.design.widget.BottomNavigationView
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val prefs get() = App.instance.preferences

    private fun open(): MainActivity {
        prefs.edit().putBoolean(App.introShownKey, true).putBoolean(App.tutorialKey(), true).commit()
        App.instance.prepare()
        return Starts.open(MainActivity::class.java, android.content.Intent()).get()
    }

    private fun MainActivity.sheet(): View {
        shadowOf(this).clickMenuItem(R.id.am_settings)
        Starts.settle(500)
        return (supportFragmentManager.findFragmentByTag("settings_bottom_sheet") as SettingsBottomSheet).view!!
    }

    private fun MainActivity.verseText() = recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.verse_text)
    private fun View.seek(id: Int) = findViewById<SeekBar>(id)
    private fun SeekBar.stepRight() = onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)).also { Starts.settle(500) }

    @Test
    fun fontSizeSeekBarChangesVerseTextSizeAndIsKept() {
        var activity = open()
        val seek = activity.sheet().seek(R.id.fontSizeSB)
        seek.stepRight()
        // The stored size is progress plus 10; progress 5 stores 15. The text size in pixels is
        // that size times scaledDensity.
        val size = seek.progress + 10
        val px = size * activity.resources.displayMetrics.scaledDensity
        assertEquals(size, prefs.getInt(App.fontSizeKey(), 0))
        assertEquals(px, activity.verseText().textSize, 0.01f)
        // The fresh activity reads the size only from preferences, and the seek bar shows size
        // minus 10 again.
        activity.finish()
        activity = open()
        assertEquals(px, activity.verseText().textSize, 0.01f)
        assertEquals(size - 10, activity.sheet().seek(R.id.fontSizeSB).progress)
    }

    @Test
    fun seekBarsShowSizeMinusTenAndSpacingTenthsAboveOne() {
        // Size 25 shows as progress 15, and spacing 1.5 as progress 5; one step right then stores
        // 1 + progress/10, for example 1.6.
        prefs.edit().putInt(App.fontSizeKey(), 25).putFloat(App.lineSpacingKey(), 1.5f).commit()
        val sheet = open().sheet()
        assertEquals(15, sheet.seek(R.id.fontSizeSB).progress)
        val spacing = sheet.seek(R.id.lineSpace)
        assertEquals(5, spacing.progress)
        spacing.stepRight()
        assertEquals(1f + spacing.progress / 10f, prefs.getFloat(App.lineSpacingKey(), 0f), 0.001f)
    }

    @Test
    fun themePresetReachesTheViewsAndIsKept() {
        // Uses the first dark theme the settings list, chosen by its name in the preset row.
        val night = App.settings().getThemes().values.first { it.isDark() }
        var activity = open()
        val presets = activity.sheet().findViewById<LinearLayout>(R.id.themeScrollView)
        (0 until presets.childCount).map { presets.getChildAt(it) as TextView }.first { it.text == night.getName() }.performClick()
        Starts.settle()
        // Runs twice: first on the activity where the theme was picked, then on a fresh one,
        // checking verse text, tab text and bottom bar colours each time.
        for (i in 0..1) {
            assertEquals(night.getName(), App.currentTheme().getName())
            assertEquals(night.textColor(), activity.verseText().currentTextColor)
            assertEquals(night.textColor(), activity.findViewById<TextView>(R.id.toc_second_part_tab).currentTextColor)
            assertEquals(Helpers.themeColor(night, 25), (activity.findViewById<BottomNavigationView>(R.id.navigation).background as ColorDrawable).color)
            activity.finish()
            activity = open()
        }
    }
}
