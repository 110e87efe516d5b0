/*
 * Drives MainActivity under Robolectric as a user would and checks the reading screen: first
 * start, the fullscreen and keep-awake flags, navigation through the contents, recents, verse
 * links and widget intents, chapter swipes, the two-Bible split, back handling and the rate
 * prompt. Most tests enter through open, which marks the intro and tutorial as seen and prepares
 * App before the activity is built, so they start directly in the reader. The first test instead
 * goes through Starts.launch and the launcher. The extension helpers read state from the activity,
 * and each action helper ends in Starts.settle so posted work finishes before the next assertion.
 * Preferences written in one activity instance are still there for the next one in the same test,
 * which the tests use to check what is kept.
 */
package com.raltetra.bible

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.LinearLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTargetView
import com.raltetra.bible.model.VerseLink
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReadingTest {

    /**
     * The preference writes and prepare run inside also on the intent, so they finish before
     * Starts.open builds the activity; prefs lets a test add its own keys to the same commit.
     */
    private fun open(intent: Intent = Intent(), prefs: (SharedPreferences.Editor) -> Unit = {}) = Starts.open(MainActivity::class.java, intent.also {
        App.instance.preferences.edit().putBoolean(App.introShownKey, true).putBoolean(App.tutorialKey(), true).also(prefs).commit()
        App.instance.prepare()
    })

    /**
     * The chapter comes from the last verse the primary adapter holds, so it shows what was loaded
     * rather than what is scrolled into view.
     */
    private fun MainActivity.chapter() = primaryVerseAdapter!!.verses.last().let { "${it.bookName} ${it.chapter}" }
    private fun MainActivity.firstShown() = (recycler.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
    /**
     * Only direct children of the decor view are checked, which is where the test expects the tap
     * target overlay to be attached.
     */
    private fun MainActivity.tutorialShown() = (window.decorView as ViewGroup).let { d -> (0 until d.childCount).any { d.getChildAt(it) is TapTargetView } }
    /**
     * After the shadow dispatches the menu item, half a second of settling lets dialogs and panels
     * open.
     */
    private fun MainActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id).also { Starts.settle(500) }
    /**
     * Matches by prefix because a verse row's text begins with its number and then the verse.
     */
    private fun MainActivity.shows(text: String) = Starts.visibleText(recycler).any { it.startsWith(text) }
    private fun RecyclerView.click(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView.performClick().also { Starts.settle(1000) }
    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog; answerRate makes the
     * same assumption for AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun dialogs() = ShadowDialog.getShownDialogs().size
    private fun answerRate(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick().also { Starts.settle(500) }

    /**
     * Builds one gesture from a down at the view centre, five moves and an up, all sharing one
     * down time. With dx = -200 on a view 400 wide, x runs 200, 160, 120, 80, 40, 0, 0. With dx =
     * 0 every event lands on the centre, so the tests use it as a tap.
     */
    private fun drag(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        // Event time is t + f*100, so the five moves come 20 ms apart and the up comes at 100 ms.
        fun send(action: Int, f: Float) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + (f * 100).toLong(), action, view.width / 2f + dx * f, view.height / 2f, 0))
        send(MotionEvent.ACTION_DOWN, 0f)
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, i / 5f)
        send(MotionEvent.ACTION_UP, 1f)
        Starts.settle(1000)
    }

    @Test
    fun startShowsFirstChapterReopensPositionIntroAndTutorialOnce() {
        // This goes through the launcher rather than open, so the intro and tutorial flags are not
        // preset and both must appear.
        val first = Starts.launch(MainActivity::class.java)
        var activity = first.get()
        assertEquals("Genesis 1", activity.chapter())
        val text = Starts.visibleText(activity.window.decorView)
        // The first non-blank text anywhere in the window is the Bible's short name.
        assertEquals("KJV", text[0])
        assertTrue(text.contains("1 In the beginning God created the heaven and the earth."))
        // Pressing the positive button on the welcome dialog dismisses it, and the tutorial
        // overlay appears only after that.
        dialog().apply { assertEquals("Welcome!", contentView!!.text.lines()[0]) }.getActionButton(DialogAction.POSITIVE).performClick()
        Starts.settle()
        assertTrue(activity.tutorialShown())
        // The relaunch below expects John 3 after these nine taps, the last of the ten chapters
        // the swipe test lists.
        repeat(9) { activity.findViewById<View>(R.id.first_book_icon).performClick(); Starts.settle(500) }
        // Scrolling away from the top gives a first visible row above 1, so restoring the position
        // is observable after the relaunch.
        activity.recycler.scrollToPosition(17)
        Starts.settle(500)
        val position = activity.firstShown()
        assertTrue(position > 1)
        // Full teardown, so the second launch can only get the chapter and scroll position from
        // what was saved.
        first.pause().stop().destroy()
        // An unchanged dialog count after the relaunch shows that the welcome dialog is not shown
        // again.
        val shown = dialogs()
        activity = Starts.launch(MainActivity::class.java).get()
        assertEquals("John 3", activity.chapter())
        assertEquals(position, activity.firstShown())
        assertEquals(shown, dialogs())
        assertFalse(activity.tutorialShown())
    }

    @Test
    fun fullscreenToggleAndKeepScreenOnWindow() {
        val activity = open().get()
        val flags = { activity.window.attributes.flags }
        assertEquals(0, flags() and FLAG_FULLSCREEN)
        activity.menu(R.id.action_fullscreen)
        assertEquals(FLAG_FULLSCREEN, flags() and FLAG_FULLSCREEN)
        activity.menu(R.id.action_fullscreen)
        assertEquals(0, flags() and FLAG_FULLSCREEN)
        // Keep-screen-on is set while reading, and ten minutes of main-looper time without input
        // is enough for it to be cleared.
        assertEquals(FLAG_KEEP_SCREEN_ON, flags() and FLAG_KEEP_SCREEN_ON)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(0, flags() and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun tableOfContentsRecentsVerseLinkAndWidgetIntentOpenTheirPosition() {
        val controller = open()
        val activity = controller.get()
        // The home item opens the table of contents panel, and choosing a chapter in it must close
        // the panel again.
        activity.menu(android.R.id.home)
        activity.findViewById<View>(R.id.toc_second_part_tab).performClick()
        Starts.settle(500)
        activity.findViewById<RecyclerView>(R.id.book_collection_view).click(1)
        activity.findViewById<RecyclerView>(R.id.book_recycler_view).click(2)
        assertEquals("John 3", activity.chapter())
        assertFalse(MainActivity.tocFor(activity).isMenuShowing())

        // The recents list is newest first, so row 1 is the chapter read before the current one.
        activity.menu(R.id.order_books)
        assertEquals(listOf("John 3", "Genesis 1"), App.instance.recents.map { "${it.bookName} ${it.chapter}" })
        activity.findViewById<RecyclerView>(R.id.recent_list).click(1)
        assertEquals("Genesis 1", activity.chapter())

        // newIntent delivers the link to the running activity, and the book.chapter.verse path
        // makes the reader show that chapter with verse 16 in view.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://bible.example/John.3.16")))
        Starts.settle()
        assertEquals("John 3", activity.chapter())
        assertTrue(activity.shows("16 For God so loved"))

        // This is the widget's intent shape: a verse flag, a bundle holding an int array under
        // bundleKey, and a text extra. The assertions expect it to land on Genesis 1 with verse 10
        // shown.
        val bundle = Bundle().apply { putIntArray(MainActivity.bundleKey, intArrayOf(0, 0, 1, 10)) }
        controller.newIntent(Intent().putExtra(MainActivity.verseExtraKey, true).putExtra("bundle", bundle).putExtra(MainActivity.textExtraKey, "10"))
        Starts.settle()
        assertEquals("Genesis 1", activity.chapter())
        assertTrue(activity.shows("10 And God called the dry land"))
    }

    @Test
    fun swipesMoveChaptersAcrossBookAndPartEndsAndStopAtTheEnds() {
        val activity = open().get()
        // The test data holds these ten chapters in reading order, crossing book ends and the move
        // from Psalms to Mark.
        val order = listOf("Genesis 1", "Genesis 2", "Genesis 3", "Ruth 1", "Psalms 1", "Psalms 2", "Mark 1", "John 1", "John 2", "John 3")
        // A right drag at the first chapter leaves the reader where it is.
        drag(activity.splitRoot, 200f)
        assertEquals("Genesis 1", activity.chapter())
        // Ten left drags: nine step through the list, and the tenth stays on John 3, so John 3
        // appears twice at the end. The next line checks the same backwards, ending on Genesis 1
        // twice.
        assertEquals(order.drop(1) + "John 3", (1..10).map { drag(activity.splitRoot, -200f); activity.chapter() })
        assertEquals(order.reversed().drop(1) + "Genesis 1", (1..10).map { drag(activity.splitRoot, 200f); activity.chapter() })
    }

    @Test
    fun verseLinkThatIsNoReferenceLeavesTheSavedPosition() {
        // The saved book and chapter are what the reader shows, because the link names a chapter
        // that parsing rejects, so the saved position is kept.
        val activity = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://bible.example/John.9"))) {
            it.putInt(App.bookKey, 18).putInt(App.chapterKey, 2)
        }.get()
        assertEquals("Psalms 2", activity.chapter())
        val navigator = MainActivity.navigatorFor(activity)
        // parse returns -1 for an unknown book and for a chapter missing from the data; Ruth has
        // only chapter 1 here. For the abbreviated colon form it returns the verse number.
        assertEquals(-1, VerseLink.parse("Nothing.1", navigator))
        assertEquals(-1, VerseLink.parse("Ruth.2.1", navigator))
        assertEquals(16, VerseLink.parse("Jn 3:16", navigator))
    }

    @Test
    fun secondBibleSplitsDragsSavesRatioAndOrientationAndCollapses() {
        val controller = open()
        var activity = controller.get()
        // Row 1 of the option dialog picks the second Bible and opens the split, with labels for
        // the upper and lower Bible on the handle.
        activity.menu(R.id.menu_item_option_select)
        dialog().recyclerView.click(1)
        val handle = activity.getSplitHandle()!!
        assertEquals(View.VISIBLE, handle.visibility)
        assertEquals("▲ KJV" to "PES ▼", handle.label1 to handle.label2)
        val second = activity.getRightSelection()!!.verses.last()
        assertEquals("PES Genesis 1", "${second.bibleName} ${second.bookName} ${second.chapter}")
        assertEquals(View.VISIBLE, activity.recycler2.visibility)
        (activity.recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(4, 0)
        controller.pause().resume()
        Starts.settle()
        assertEquals("4", activity.getRightSelection()!!.verses[(activity.recycler2.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()].verseNum)
        // total is the width the two lists share, the split root without the handle. Dragging left
        // by a fifth of it takes the ratio from 0.5 to about 0.3, which is saved and applied as
        // total * ratio.
        val total = activity.splitRoot.width - handle.width
        drag(handle, -total / 5f)
        val ratio = App.instance.preferences.getFloat(App.splitRatioKey(), 0f)
        assertEquals(0.3f, ratio, 0.02f)
        assertEquals(total * ratio, activity.recycler.width.toFloat(), 2f)
        // A zero-length drag acts as a tap on the handle. It turns the split vertical, so the
        // second list then spans the full width.
        drag(handle, 0f)
        assertEquals(LinearLayout.VERTICAL, activity.splitRoot.orientation)
        assertEquals(activity.splitRoot.width, activity.recycler2.width)
        controller.pause().stop().destroy()

        // In a fresh activity the split, the vertical orientation and the saved ratio all return.
        // The ratio now applies to the height minus dragger_length.
        activity = open().get()
        assertEquals(View.VISIBLE, activity.getSplitHandle()!!.visibility)
        assertEquals(LinearLayout.VERTICAL, activity.splitRoot.orientation)
        assertEquals((activity.splitRoot.height - activity.resources.getDimensionPixelSize(R.dimen.dragger_length)) * ratio, activity.recycler.height.toFloat(), 2f)
        // Choosing the option again collapses the split; the first icon opens it again.
        activity.menu(R.id.menu_item_option_select)
        assertEquals(View.GONE, activity.getSplitHandle()!!.visibility)
        assertEquals(View.GONE, activity.recycler2.visibility)
        activity.findViewById<View>(R.id.first_icon).performClick()
        Starts.settle(500)
        assertEquals(View.VISIBLE, activity.getSplitHandle()!!.visibility)
    }

    @Test
    fun splitRatioOutside6To94PercentFallsBackToHalfAndDragToEdgeCollapses() {
        // Starts with the second Bible set and a valid ratio of 0.3. widthAt applies a ratio to
        // the split width minus dragger_length and truncates to int.
        val activity = open { it.putString(App.currentBibleKey(), "pes").putFloat(App.splitRatioKey(), 0.3f) }.get()
        val handle = activity.getSplitHandle()!!
        val widthAt = { r: Float -> ((activity.splitRoot.width - activity.resources.getDimensionPixelSize(R.dimen.dragger_length)) * r).toInt() }
        assertEquals(widthAt(0.3f), activity.recycler.layoutParams.width)
        // Each pair of taps toggles the orientation and back, after which the width follows the
        // stored ratio. A ratio above 0.94 or below 0.06 falls back to 0.5, so 0.95 and 0.03 both
        // give widthAt(0.5), while 0.9 and 0.1 are used as stored.
        for (ratio in floatArrayOf(0.95f, 0.03f, 0.9f, 0.1f)) {
            App.instance.preferences.edit().putFloat(App.splitRatioKey(), ratio).commit()
            drag(handle, 0f)
            drag(handle, 0f)
            assertEquals(widthAt(if (ratio > 0.94f || ratio < 0.06f) 0.5f else ratio), activity.recycler.layoutParams.width)
        }
        // Dragging the whole width to the left edge collapses the split and leaves the last stored
        // ratio, 0.1, unchanged.
        drag(handle, -activity.splitRoot.width.toFloat())
        assertEquals(View.GONE, handle.visibility)
        assertEquals(0.1f, App.instance.preferences.getFloat(App.splitRatioKey(), 0f))
    }

    @Test
    fun backClosesPanelsThenShowsBarThenAsksThenLeaves() {
        val activity = open().get()
        activity.menu(android.R.id.home)
        // The back presses are checked in order: the first closes the contents panel, the second
        // asks before closing, and declining leaves the reader open.
        activity.onBackPressed()
        assertFalse(MainActivity.tocFor(activity).isMenuShowing())
        val before = dialogs()
        activity.onBackPressed()
        assertEquals(before + 1, dialogs())
        assertEquals("Do you want to close the Bible?", dialog().contentView!!.text.toString())
        dialog().getActionButton(DialogAction.NEGATIVE).performClick()
        val bar = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // With the bottom bar pushed off screen, back brings it back instead of leaving.
        bar.translationY = bar.height.toFloat()
        activity.onBackPressed()
        Starts.settle(1000)
        assertEquals(0f, bar.translationY)
        assertFalse(activity.isFinishing)
        // Once the question has been declined, this back press finishes the activity with no new
        // dialog.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(before + 1, dialogs())
    }

    @Test
    fun rateDialogShowsUntilRatedThenNeverAgain() {
        val activity = open().get()
        val before = dialogs()
        activity.menu(R.id.action_rate_us)
        assertEquals(before + 1, dialogs())
        // A neutral answer lets the prompt show again; a positive one opens the store page for
        // this package and shows a thank-you toast. After that, the menu item opens no dialog.
        answerRate(DialogInterface.BUTTON_NEUTRAL)
        activity.menu(R.id.action_rate_us)
        assertEquals(before + 2, dialogs())
        answerRate(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity.application).nextStartedActivity.dataString)
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast())
        activity.menu(R.id.action_rate_us)
        assertEquals(before + 2, dialogs())
    }
}
