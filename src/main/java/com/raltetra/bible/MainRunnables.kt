/*
 * Runnables and small callbacks that MainActivity posts to drive its two verse lists, covering
 * audio controls, button tints, verse loading and scrolling. The loading tasks read verses on the
 * thread that runs them, then hand the result to MainThread.execute, where they stop if the
 * activity is finishing. Only after setting the verses do they post scroll runnables with a 150 ms
 * delay. The second list follows the first through secondListRow, which matches rows by verse
 * number rather than by index. Several classes only forward to MainActivity's shared helpers.
 */
package com.raltetra.bible

import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.raltetra.bible.model.MainThread
import org.jetbrains.anko.uiThread

/**
 * Hides the activity's audio controls when run, typically after a postDelayed.
 */
class DelayedTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        MainActivity.hideAudioControlsFor(activity)
    }
}

class MenuSetupRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        MainActivity.setupMenuTargetsFor(activity)
    }
}

/**
 * Applies the color as a color filter on the image view each time it runs.
 */
open class ButtonTint(private val view: ImageView, private val color: Int) : Runnable {
    override fun run() {
        view.setColorFilter(color)
    }
}

/**
 * These four subclasses add no behaviour and differ from ButtonTint only by type.
 */
class AudioIconTint(view: ImageView, color: Int) : ButtonTint(view, color)
class AudioButtonTint(view: ImageView, color: Int) : ButtonTint(view, color)
class PlayButtonTint(view: ImageView, color: Int) : ButtonTint(view, color)
class SearchButtonTint(view: ImageView, color: Int) : ButtonTint(view, color)

class ScrollToVerseRunnable(private val activity: MainActivity, private val verse: String) : Runnable {

    /**
     * Takes the verse as an Int and the arguments in swapped order, storing the verse as its
     * decimal string.
     */
    constructor(verse: Int, activity: MainActivity) : this(activity, verse.toString())

    /**
     * Counts reposts of this same instance, so the limit holds across runs.
     */
    private var tries = 0

    override fun run() {
        // Text that is not a whole number after trimming, such as "3a", makes the run do nothing.
        val position = verse.trim().toIntOrNull() ?: return
        val adapter = activity.primaryVerseAdapter ?: return
        val navigator = MainActivity.navigatorFor(activity)
        // Rows with an empty verseNum are headings, so the first row carrying a verse number
        // identifies what the list holds.
        val shown = adapter.verses.firstOrNull { it.verseNum.isNotEmpty() }
        // Reposts until the shown verses match the navigator's book and chapter. A match on the
        // first run never touches tries; after 20 reposts (about 3 s) it scrolls anyway.
        if ((shown == null || shown.chapter != navigator.chapter || shown.bookNumber != navigator.getBookNumber()) && tries++ < 20) {
            activity.recycler.postDelayed(this, 150)
            return
        }
        MainActivity.configureList(activity, position, activity.recycler, adapter, true)
    }
}

/**
 * Builds a fresh ScrollToVerseRunnable on every run, so its retry counter starts at zero each
 * time.
 */
class ScrollToVerseTask(private val verse: String, private val activity: MainActivity) : Runnable {
    override fun run() {
        ScrollToVerseRunnable(activity, verse).run()
    }
}

class ExtraSearchRunnable(private val extra: String, private val activity: MainActivity) : Runnable {
    override fun run() {
        // Example: " 12 " scrolls to verse 12, while "love" opens a search for that text.
        if (extra.trim().toIntOrNull() != null) {
            activity.scrollToVerse(extra, true)
        } else {
            MainActivity.openSearchFor(activity, extra)
        }
    }
}

class ScrollRestoreRunnable(private val position: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        (activity.recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }
}

class RecyclerScrollTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Falls back to 0 when there are no preferences. Position 0 is skipped, and so is an index
        // the list cannot reach, such as 40 with 30 rows.
        val position = activity.getPreferences()?.getInt(App.verseIndexKey(), 0) ?: 0
        if (position > 0 && (activity.primaryVerseAdapter?.itemCount ?: 0) > position) {
            (activity.recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
        }
    }
}

/** The second list's row of the verse at the first list's top row, heading rows counted out; -1 before layout. */
internal fun secondListRow(activity: MainActivity): Int {
    val first = (activity.recycler.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return -1
    // A top row of 0 is returned as is; -1 means no row is laid out yet.
    if (first <= 0) return first
    val num = activity.primaryVerseAdapter?.verses?.drop(first)?.firstOrNull { it.verseNum.isNotEmpty() }?.verseNum
    // Example: top row 5 holds verse "4" and the second list has "4" at row 3, so the result is 3.
    // If "4" is absent, it falls back to row 5.
    val row = activity.getRightSelection()?.verses?.indexOfFirst { it.verseNum == num } ?: -1
    return if (row >= 0) row else first
}

class Recycler2ScrollTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        val row = secondListRow(activity)
        // A negative row means nothing is laid out, so no scroll happens.
        if (row >= 0) (activity.recycler2.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(row, 0)
    }
}

/**
 * Scrolls the second list with the adapter from getRightSelection, passing false where
 * ClickAndScrollImpl passes true.
 */
class ScrollRunnable(private val activity: MainActivity, private val position: Int) : Runnable {
    override fun run() {
        val adapter = activity.getRightSelection() ?: return
        MainActivity.configureList(activity, position, activity.recycler2, adapter, false)
    }
}

class ClickAndScrollImpl(private val activity: MainActivity, private val position: Int) : Runnable {
    override fun run() {
        val adapter = activity.primaryVerseAdapter ?: return
        MainActivity.configureList(activity, position, activity.recycler, adapter, true)
    }
}

/**
 * A null adapter makes this a no-op.
 */
class AfterScrollRunnable(private val adapter: HighlightListAdapter?, private val position: Int) : Runnable {
    override fun run() {
        adapter?.flash(position)
    }
}

class ScrollIntoViewRunnable(private val view: View, private val position: Int, private val scrollView: View) : Runnable {
    override fun run() {
        // Horizontal scroll views scroll smoothly along x; any other view jumps along y.
        if (scrollView is HorizontalScrollView) {
            scrollView.smoothScrollTo(position, 0)
        } else {
            scrollView.scrollTo(0, position)
        }
    }
}

class WriteVerseNum(private val activity: MainActivity, private val verse: Int, private val highlight: Boolean) : Runnable {
    override fun run() {
        val navigator = MainActivity.navigatorFor(activity)
        val bible = navigator.bible ?: return
        // External bibles are gathered with collectVerses and others are read with
        // readBibleVerses, all before switching threads.
        val verses = if (bible.isExternal()) activity.collectVerses(bible) else activity.readBibleVerses(bible)
        MainThread.execute(Runnable {
            if (activity.isFinishing) return@Runnable
            activity.primaryVerseAdapter?.setVerses(verses)
            activity.updateTitles()
            MainActivity.recordRecentHistoryFor(activity)
            // A positive verse uses ClickAndScrollImpl when highlighting and a plain
            // ScrollRestoreRunnable otherwise; zero or negative resets the list to the top.
            if (verse > 0) {
                activity.recycler.postDelayed(if (highlight) ClickAndScrollImpl(activity, verse) else ScrollRestoreRunnable(verse, activity), 150)
            } else {
                activity.recycler.scrollToPosition(0)
            }
            // With the split view shown, the second list is scrolled to the same verse as well.
            if (MainActivity.isSplitShownFor(activity)) {
                MainActivity.scrollToVerseFor(activity, true, true, verse)
            }
        })
    }
}

class ScrollBackgroundTask(private val activity: MainActivity, private val smooth: Boolean) : Runnable {
    override fun run() {
        val bible = MainActivity.currentBibleFor(activity) ?: return
        val verses = if (bible.isExternal()) activity.collectVerses(bible) else activity.readBibleVerses(bible)
        MainThread.execute(Runnable {
            if (activity.isFinishing) return@Runnable
            activity.getRightSelection()?.setVerses(verses)
            val row = secondListRow(activity)
            // Unlike Recycler2ScrollTask, row 0 is skipped here as well as -1.
            if (row > 0) {
                if (smooth) {
                    activity.recycler2.smoothScrollToPosition(row)
                } else {
                    activity.recycler2.scrollToPosition(row)
                }
            }
        })
    }
}

class RefreshAdapterTask(private val adapter: HighlightListAdapter, private val activity: MainActivity) :
        Function1<i.b.a.ga<MainActivity>, Unit> {
    override fun invoke(context: i.b.a.ga<MainActivity>) {
        // The stores are current (each write and a restore update them): the verses are read from them again.
        context.uiThread { adapter.reloadUserData() }
    }
}

class ThemeColorTask(private val activity: MainActivity, private val event: ThemePreset) :
        Function1<i.b.a.ga<MainActivity>, Unit> {
    override fun invoke(context: i.b.a.ga<MainActivity>) {
        // The preset is applied to the activity handed to the uiThread block, not to the stored
        // activity field.
        context.uiThread { MainActivity.applyThemeFor(it, event) }
    }
}

class AddVerseViewRunnable(private val view: View,
                           private val activity: MainActivity,
                           private val ari: Int,
                           private val inflater: LayoutInflater,
                           private val layout: LinearLayout,
                           private val list: List<String>) : Runnable {
    override fun run() {
        // A view that already has a parent is left alone, because adding it again would throw;
        // repeated runs add it only once.
        if (view.parent == null) layout.addView(view)
    }
}
