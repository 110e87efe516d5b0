/*
 * Callback objects for the main screen. Each one turns a widget, library or dialog callback into a
 * call on the MainActivity it was built with, mostly through the static ...For helpers. The
 * stepChapter extension backs the swipes, gestures and previous/next buttons. Two classes carry
 * state: SplitCallback keeps the drag's start size and the last ratio between events, and
 * GlobalLayoutCallback remembers the last root size. The reading-setting listeners write a
 * preference first and then restyle both verse lists, whose adapters re-read preferences.
 */
package com.raltetra.bible

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Color
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.raltetra.bible.util.ButtonPressDetector
import com.raltetra.bible.util.FontChangerView
import com.raltetra.bible.util.GestureHelper
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SearchMode
import com.raltetra.bible.util.SearchScope
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.widgets.rating.RateDialogBuilder
import dm.audiostreamer.CurrentSessionCallback
import dm.audiostreamer.h_2
import kotlinx.android.synthetic.main.activity_main.audio_control
import kotlinx.android.synthetic.main.activity_main.audio_play_progress
import yuku.alkitab.util.Ari

/**
 * Moves by delta chapters, crossing into the neighbouring book, and if needed the neighbouring
 * part, when the result leaves the current book. Books with no chapters are skipped. Going
 * backward lands on the previous book's last chapter and going forward on the next book's chapter
 * 1, whatever delta is; e.g. delta 5 from chapter 48 of 50 gives chapter 1 of the next book.
 * Returns false without moving when there is no Bible, the position is invalid, or the edge of the
 * Bible is passed.
 */
internal fun Navigator.stepChapter(delta: Int): Boolean {
    val parts = bible?.parts ?: return false
    var p = partIndex
    var b = bookIndex
    var c = chapter + delta
    val count = { pp: Int, bb: Int -> parts[pp].books[bb].chapterCount }
    if (p !in parts.indices || b !in parts[p].books.indices) return false
    // Each pass leaves c inside the newly chosen book, so the loop ends after one crossing.
    while (c < 1 || c > count(p, b)) {
        // For example, chapter 1 of a part's first book with delta -1 moves to the last chapter of
        // the previous part's last book; before the first part the function returns false.
        if (c < 1) {
            do {
                b--
                while (b < 0) {
                    p--
                    if (p < 0) return false
                    b = parts[p].books.size - 1
                }
            } while (count(p, b) == 0)
            c = count(p, b)
        } else {
            do {
                b++
                while (b >= parts[p].books.size) {
                    p++
                    if (p >= parts.size) return false
                    b = 0
                }
            } while (count(p, b) == 0)
            c = 1
        }
    }
    goTo(p, b, c)
    return true
}

/**
 * A left swipe goes to the next chapter and a right swipe to the previous one.
 */
class SwipeCallback(private val activity: MainActivity) : SwipeLinearLayout.OnSwipeListener {
    override fun onSwipeLeft() {
        MainActivity.navigatorFor(activity).stepChapter(1)
    }

    override fun onSwipeRight() {
        MainActivity.navigatorFor(activity).stepChapter(-1)
    }
}

/**
 * Same chapter swipes as SwipeCallback; a single tap also shows the bottom navigation bar.
 */
class GestureCallback(private val activity: MainActivity) : GestureHelper.Listener {
    override fun onSwipeLeft() {
        MainActivity.navigatorFor(activity).stepChapter(1)
    }

    override fun onSwipeRight() {
        MainActivity.navigatorFor(activity).stepChapter(-1)
    }

    override fun onSingleTap() {
        activity.getBottomNavigation()?.let { BottomNavigationBehavior.showBottomNavigationView(it) }
    }
}

class LeftHandleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.openTocFor(activity)
    }
}

class RightHandleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.openSearchPanelFor(activity)
    }
}

class PrevImageClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.navigatorFor(activity).stepChapter(-1)
    }
}

class NextImageClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.navigatorFor(activity).stepChapter(1)
    }
}

/**
 * Resizes the recycler along the split axis while the handle is dragged. On release it either
 * collapses the split, when the size is at an edge, or saves the size as a ratio of the space
 * beside the handle.
 */
class SplitCallback(private val activity: MainActivity) : LabeledSplitHandleButton.OnSplitListener {

    /**
     * startSize is the recycler's size when the drag began; ratio is the last computed share and
     * stays 0.5 until a drag moves.
     */
    private var startSize = 0
    private var ratio = 0.5f

    override fun onHandleDragStart() {
        // Swiping on the split root is turned off for the drag and turned back on at drag stop.
        activity.splitRoot.setSwipeEnabled(false)
        val lp = activity.recycler.layoutParams
        startSize = if (isHorizontal()) activity.recycler.width else activity.recycler.height
        // Without layout params the drag starts from size 0.
        if (lp == null) startSize = 0
    }

    /**
     * Moves use the offset since the drag started, so each new size is startSize plus that offset
     * rather than a running sum of small steps.
     */
    override fun onHandleDragMoveX(dxSinceLast: Float, dxSinceStart: Float) {
        if (isHorizontal()) resize(dxSinceStart)
    }

    override fun onHandleDragMoveY(dySinceLast: Float, dySinceStart: Float) {
        if (!isHorizontal()) resize(dySinceStart)
    }

    override fun onHandleDragStop() {
        activity.splitRoot.setSwipeEnabled(true)
        // At an edge the split collapses and the ratio is not saved.
        if (MainActivity.isAtEdgeFor(activity, ratio)) {
            MainActivity.collapseSplitViewFor(activity)
            return
        }
        // Falls back to a new editor from the activity's preferences; if neither exists nothing is
        // saved. The other preference writers below use the same fallback.
        val editor = activity.getPreferencesEditor() ?: activity.getPreferences()?.edit()
        editor?.putFloat(App.splitRatioKey(), ratio)?.apply()
    }

    /**
     * A missing handle counts as horizontal.
     */
    private fun isHorizontal(): Boolean =
        activity.getSplitHandle()?.orientation != LabeledSplitHandleButton.Orientation.vertical

    /**
     * total is the root's size along the axis minus the handle's size. The new size is clamped to
     * 0..total and stored as a ratio; for example, width 1000, handle 40, start 480 and a drag of
     * +96 give size 576 and ratio 0.6.
     */
    private fun resize(delta: Float) {
        val handle = activity.getSplitHandle() ?: return
        val total = if (isHorizontal()) activity.splitRoot.width - handle.width else activity.splitRoot.height - handle.height
        if (total <= 0) return
        val size = (startSize + delta).toInt().coerceIn(0, total)
        ratio = size.toFloat() / total
        // The ratio is updated even when the recycler has no layout params, but then nothing is
        // resized.
        val lp = activity.recycler.layoutParams ?: return
        if (isHorizontal()) lp.width = size else lp.height = size
        activity.recycler.layoutParams = lp
    }
}

/**
 * The two labels open verse info and Bible info. Rotate flips the handle's orientation, saves its
 * name and lays the split out again.
 */
class SplitButtonPressListener(private val activity: MainActivity) : LabeledSplitHandleButton.ButtonPressListener {
    override fun onButtonPressed(button: ButtonPressDetector.Button) {
        when (button) {
            ButtonPressDetector.Button.label1 -> MainActivity.showVerseInfoFor(activity)
            ButtonPressDetector.Button.label2 -> MainActivity.showBibleInfoFor(activity)
            ButtonPressDetector.Button.rotate -> {
                val handle = activity.getSplitHandle() ?: return
                // Any orientation other than horizontal becomes horizontal.
                val next = if (handle.orientation == LabeledSplitHandleButton.Orientation.horizontal)
                    LabeledSplitHandleButton.Orientation.vertical else LabeledSplitHandleButton.Orientation.horizontal
                handle.setOrientation(next)
                val editor = activity.getPreferencesEditor() ?: activity.getPreferences()?.edit()
                editor?.putString(App.splitOrientationKey(), next.name)?.apply()
                MainActivity.applySplitLayoutFor(activity)
            }
        }
    }
}

/**
 * Reapplies the split layout only while the split is shown, only when the root's size has changed
 * since the last call, and only for a non-zero size. Layout passes at an unchanged size do
 * nothing.
 */
class GlobalLayoutCallback(private val activity: MainActivity) : android.view.ViewTreeObserver.OnGlobalLayoutListener {

    private var lastWidth = -1
    private var lastHeight = -1

    override fun onGlobalLayout() {
        if (!MainActivity.isSplitShownFor(activity)) return
        val root = activity.splitRoot
        if (root.width == lastWidth && root.height == lastHeight) return
        // The size is remembered even when it is zero, so a later non-zero size counts as a
        // change.
        lastWidth = root.width
        lastHeight = root.height
        if (root.width > 0 && root.height > 0) MainActivity.applySplitLayoutFor(activity)
    }
}

class TitleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.launchTitleScreenFor(activity)
    }
}

/**
 * Tapping the drag handle acts like tapping the title.
 */
class DragHandleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onTitleTapped()
    }
}

class BookLabelClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.openTocFor(activity)
    }
}

class VersionLabelClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.showVerseInfoFor(activity)
    }
}

/**
 * Opening the TOC syncs the picker with the current position.
 */
class TocOpenListener(private val activity: MainActivity) : SlidingMenu.OnOpenListener {
    override fun onOpen() {
        MainActivity.syncPickerFor(activity)
    }
}

/**
 * Opening the secondary menu clears the verse selection.
 */
class TocSecondaryOpenListener(private val activity: MainActivity) : SlidingMenu.OnOpenListener {
    override fun onOpen() {
        MainActivity.clearVerseSelectionFor(activity)
    }
}

/**
 * Closing the menu hides the keyboard.
 */
class TocClosedListener(private val activity: MainActivity) : SlidingMenu.OnClosedListener {
    override fun onClosed() {
        MainActivity.hideKeyboardFor(activity)
    }
}

/**
 * Makes the book navigator the activity's navigator and then closes the table of contents.
 */
class VerseSelectListener(private val activity: MainActivity) : BookChapterAdapter.Listener {
    override fun onItemSelected(adapter: BookChapterAdapter, position: Int) {
        activity.setNavigator(MainActivity.bookNavigatorFor(activity))
        MainActivity.closeTableOfContentsFor(activity)
    }
}

/**
 * Jumps to chapter 1 of the first book in the given part and refreshes the picker. A part index
 * past the Bible's parts, or a missing navigator or Bible, does nothing.
 */
open class PartTabClickListener(private val activity: MainActivity, private val part: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val nav = MainActivity.bookNavigatorFor(activity) ?: return
        val bible = nav.bible ?: return
        if (part >= bible.parts.size) return
        nav.move(part, 0, 1)
        MainActivity.refreshPickerFor(activity)
    }
}

/**
 * Subclasses fix the part index at 0, 1 and 2.
 */
class OldTestamentTabClickListener(activity: MainActivity) : PartTabClickListener(activity, 0)
class NewTestamentTabClickListener(activity: MainActivity) : PartTabClickListener(activity, 1)
class ThirdPartTabClickListener(activity: MainActivity) : PartTabClickListener(activity, 2)

/**
 * Shows a neighbouring verse in the panel by adding step to the verse number within the same book
 * and chapter. Nothing happens when the number isn't an integer, the result is below 1, the Bible
 * isn't found or findVerse returns null; e.g. verse 1 with step -1 gives 0 and stops.
 */
open class PanelVerseStepListener(private val activity: MainActivity, private val step: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val verse = MainActivity.panelVerseFor(activity) ?: return
        val number = (verse.verseNum.toIntOrNull() ?: return) + step
        if (number < 1) return
        val bible = App.instance.findBible(verse.bibleName) ?: return
        val ari = Ari.encode(verse.bookNumber, verse.chapter, number)
        val next = Helpers.findVerse(bible, ari, MainActivity.navigatorFor(activity), bible.isExternal(), false) ?: return
        MainActivity.showPanelVerseFor(activity, next)
    }
}

class PrevVerseClickListener(activity: MainActivity) : PanelVerseStepListener(activity, -1)
class NextVerseClickListener(activity: MainActivity) : PanelVerseStepListener(activity, 1)

/**
 * Switches the main navigator to the panel verse's Bible when it differs, moves to the verse and
 * closes the TOC. A verse number that isn't an integer is passed as 0.
 */
class ContinueReadingClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val verse = MainActivity.panelVerseFor(activity) ?: return
        val navigator = MainActivity.navigatorFor(activity)
        App.instance.findBible(verse.bibleName)?.let { if (it != navigator.bible) navigator.bindBible(it) }
        navigator.setPosition(verse.partIndex, verse.bookIndex, verse.chapter, verse.verseNum.toIntOrNull() ?: 0)
        MainActivity.closeTocFor(activity)
    }
}

/**
 * Opens a recent item the same way, binding its Bible if needed, and then hides the action sheet.
 */
class TocItemSelectListener(private val activity: MainActivity) : RecentAdapter.OnItemClickListener {
    override fun onItemClick(item: RecentData, position: Int) {
        val navigator = MainActivity.navigatorFor(activity)
        App.instance.findBible(item.bibleName)?.let { if (it != navigator.bible) navigator.bindBible(it) }
        navigator.setPosition(item.partIndex, item.bookIndex, item.chapter, item.verseIndex)
        MainActivity.actionSheetFor(activity)?.state = BottomSheetBehavior.STATE_HIDDEN
    }
}

class SheetCloseClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.actionSheetFor(activity)?.state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/**
 * Only hides the sheet when it isn't already hidden.
 */
class SheetOverlayClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val sheet = MainActivity.actionSheetFor(activity) ?: return
        if (sheet.state != BottomSheetBehavior.STATE_HIDDEN) sheet.state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/**
 * Tries the activity's own dispatch first and falls back to onOptionsItemSelected. Returning false
 * leaves the tapped item unselected in the bottom bar.
 */
class NavigationItemListener(private val activity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (!MainActivity.dispatchMenuItem(activity, item)) activity.onOptionsItemSelected(item)
        return false
    }
}

/**
 * Updates the bottom sheet after a tap; the adapter has already toggled the selection by then.
 */
open class VerseClickListener(private val activity: MainActivity) : HighlightListAdapter.ClickListener {
    override fun onVerseClick(adapter: HighlightListAdapter, position: Int, verse: Verse) {
        MainActivity.updateBottomSheetStateFor(activity)
    }
}

/**
 * Separate types for the two lists, with the same behaviour.
 */
class PrimaryVerseClickListener(activity: MainActivity) : VerseClickListener(activity)
class SecondaryVerseClickListener(activity: MainActivity) : VerseClickListener(activity)

/**
 * Opens verse options and consumes the long click; heading rows, which have an empty verse number,
 * are left unconsumed.
 */
open class VerseLongClickListener(private val activity: MainActivity) : HighlightListAdapter.LongClickListener {
    override fun onVerseLongClick(adapter: HighlightListAdapter, position: Int, verse: Verse): Boolean {
        if (verse.verseNum.isEmpty()) return false
        MainActivity.showVerseOptionsFor(activity, verse)
        return true
    }
}

class PrimaryVerseLongClickListener(activity: MainActivity) : VerseLongClickListener(activity)
class SecondaryVerseLongClickListener(activity: MainActivity) : VerseLongClickListener(activity)

/**
 * When the activity has no bottom sheet, the state check passes, so the update always runs.
 */
open class VerseSelectChangeListener(private val activity: MainActivity) : HighlightListAdapter.SelectListener {
    override fun onSelectionChanged(adapter: HighlightListAdapter, count: Int) {
        // A list cleared while the sheet is hidden (after an action) does not open it for the other list.
        if (count > 0 || activity.getBottomSheet()?.state != BottomSheetBehavior.STATE_HIDDEN) MainActivity.updateBottomSheetStateFor(activity)
    }
}

class PrimaryVerseSelectListener(activity: MainActivity) : VerseSelectChangeListener(activity)
class SecondaryVerseSelectListener(activity: MainActivity) : VerseSelectChangeListener(activity)

/**
 * Scroll sync and saving are requested only when scrolling comes to rest, not on every scrolled
 * frame.
 */
class VerseScrollListener(private val activity: MainActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            MainActivity.requestScrollSyncFor(activity)
            MainActivity.requestSaveFor(activity)
        }
    }
}

class ShareClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.shareTextFor(activity)
}

class FacebookShareClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.shareToFacebookFor(activity)
}

class NoteClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.openNoteFor(activity)
}

class AddToTitleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.openTitleActivityFor(activity)
}

class CopyClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.copyVersesFor(activity)
}

class ImageClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.openImageCreatorFor(activity)
}

/**
 * When the sheet is hidden, the verse selection is cleared and requestShowFor is called. When it
 * is expanded, the first child of the color scroller is scrolled into view at offset 0; an empty
 * scroller is skipped.
 */
class BottomSheetCallback(private val activity: MainActivity, private val colorScroll: HorizontalScrollView) :
        BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_HIDDEN -> {
                MainActivity.clearVerseSelectionFor(activity)
                MainActivity.requestShowFor(activity)
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                val bar = colorScroll.getChildAt(0) ?: return
                MainActivity.scrollViewIntoViewFor(activity, bar, 0)
            }
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}

class FirstButtonClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.showHighlightsFor(activity)
}

/**
 * The left list is preferred; the right list is used only when the left has nothing selected.
 * Returns null when neither list has a selection.
 */
private fun selectingAdapter(activity: MainActivity): HighlightListAdapter? =
    listOfNotNull(activity.getLeftSelection(), activity.getRightSelection()).firstOrNull { it.selectedCount() > 0 }

/**
 * Opens the highlight dialog for the lowest selected verse of that list.
 */
class SecondButtonClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val adapter = selectingAdapter(activity) ?: return
        val verse = adapter.selectedVerse() ?: return
        MainActivity.showHighlightDialogStatic(activity, verse, adapter)
    }
}

/**
 * Resolves Strong's numbers on a new thread, then drops the verse's render cache so the next bind
 * draws them. The adapter is notified back on the UI thread, where adapter changes must be made.
 */
class StrongsClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val adapter = selectingAdapter(activity) ?: return
        val verse = adapter.selectedVerse() ?: return
        Thread {
            MainActivity.resolveStrongsFor(activity, verse)
            verse.htmled = null
            activity.runOnUiThread { adapter.notifyDataSetChanged() }
        }.start()
    }
}

/**
 * Applies the tapped swatch's color and then hides the sheet.
 */
class ColorSwatchClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val swatch = v as? CircleView ?: return
        MainActivity.applyMainColorFor(activity, swatch)
        activity.getBottomSheet()?.state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/**
 * Lets the user mix a color with three 0–255 bars for red, green and blue. The bars start from the
 * swatch's color, or from yellow when the swatch color is 0; yellow sets them to 255, 255 and 0.
 * The preview follows every bar change. OK stores the mix on the swatch, applies it and hides the
 * sheet; Cancel changes nothing.
 */
class CustomColorClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val swatch = v as? CircleView ?: return
        val start = if (swatch.getMainColor() != 0) swatch.getMainColor() else Color.YELLOW
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        val preview = View(activity)
        preview.setBackgroundColor(start)
        layout.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(activity.resources, 40f)))
        val bars = Array(3) { SeekBar(activity).apply { max = 255 } }
        bars[0].progress = Color.red(start)
        bars[1].progress = Color.green(start)
        bars[2].progress = Color.blue(start)
        val mixed = { Color.rgb(bars[0].progress, bars[1].progress, bars[2].progress) }
        for (bar in bars) {
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = preview.setBackgroundColor(mixed())
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            layout.addView(bar)
        }
        MaterialDialog.Builder(activity)
            .title(R.string.color)
            .customView(layout, false)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .onPositive { _, _ ->
                swatch.setColor(mixed())
                MainActivity.applyMainColorFor(activity, swatch)
                activity.getBottomSheet()?.state = BottomSheetBehavior.STATE_HIDDEN
            }
            .show()
    }
}

/**
 * Runs the search for any editor action and always returns true, so the action is consumed; empty
 * input is passed through as null.
 */
class SearchEditorActionListener(private val activity: MainActivity, private val input: EditText) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: android.view.KeyEvent?): Boolean {
        MainActivity.performSearch(activity, input.text?.toString())
        MainActivity.hideKeyboardFor(activity)
        return true
    }
}

class SearchButtonClickListener(private val activity: MainActivity, private val input: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.performSearch(activity, input.text?.toString())
        MainActivity.hideKeyboardFor(activity)
    }
}

class BookChipClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.showVerseInfoFor(activity)
}

/**
 * Closing the book chip opens verse info, just like tapping it.
 */
class BookChipCloseListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.showVerseInfoFor(activity)
}

class ChapterChipClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.showSearchTypeDialogFor(activity)
}

/**
 * Resets the search mode to WHOLE and restores the simple-search label.
 */
class ChapterChipCloseListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.setSearchModeFor(activity, SearchMode.WHOLE, activity.getString(R.string.simple_search))
    }
}

class WholeBibleChipClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.showSearchPlaceDialogFor(activity)
}

/**
 * Resets the scope to the whole Bible and restores its label.
 */
class WholeBibleChipCloseListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.setSearchScopeFor(activity, SearchScope.ALL)
        MainActivity.setCheckBoxTextFor(activity, activity.getString(R.string.whole_bible))
    }
}

/**
 * Turns the chosen row into a scope with SearchScope.fromRow, shows the row's text as the label,
 * and accepts the choice.
 */
class SearchPlaceCallback(private val activity: MainActivity, private val rowCount: Int) : MaterialDialog.ListCallbackSingleChoice {
    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
        MainActivity.setSearchScopeFor(activity, SearchScope.fromRow(which, rowCount))
        MainActivity.setCheckBoxTextFor(activity, text?.toString() ?: "")
        return true
    }
}

/**
 * The row index picks from SearchMode.values() in declaration order. An index outside that range
 * changes nothing, and the callback returns true either way.
 */
class SearchTypeCallback(private val activity: MainActivity) : MaterialDialog.ListCallbackSingleChoice {
    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
        val modes = SearchMode.values()
        if (which in modes.indices) MainActivity.setSearchModeFor(activity, modes[which], text?.toString())
        return true
    }
}

/**
 * Only changes the hint text; no search setting is stored.
 */
class SmartSearchCheckedListener(private val activity: MainActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity.findViewById<TextView>(R.id.search_empty_view).text = if (isChecked) "Smart Search is ON" else "Smart Search is OFF"
    }
}

/**
 * Closes the TOC before showing the actions for the tapped result.
 */
class SearchResultClickListener(private val activity: MainActivity) : SearchResultAdapter.OnItemClickListener {
    override fun onItemClick(verse: Verse, position: Int) {
        MainActivity.closeTocFor(activity)
        MainActivity.showVerseActions(activity, verse)
    }
}

/**
 * positions maps each dialog row to a list position. A row outside that list, or a missing primary
 * adapter, does nothing.
 */
class HighlightListCallback(private val activity: MainActivity, private val positions: List<Int>) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {
        val adapter = activity.primaryVerseAdapter ?: return
        if (position in positions.indices) MainActivity.configureList(activity, positions[position], activity.recycler, adapter, true)
    }
}

class PlayAudioClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.playChapterAudioFor(activity)
}

class PlayPauseClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        h_2.a(activity).playPause()
    }
}

class DownloadAudioClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, AudioDownloadActivity::class.java))
    }
}

/**
 * Seeks only when the user lets go of the bar, using its progress, or 0 when there is no bar.
 */
class AudioSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        h_2.a(activity).seekTo(seekBar?.progress ?: 0)
    }
}

/**
 * Both callbacks do nothing once the activity is finishing; the seek callback's percent goes
 * straight to the progress bar.
 */
class AudioStateListener(private val activity: MainActivity) : CurrentSessionCallback {
    override fun updatePlaybackState(state: Int) {
        if (activity.isFinishing) return
        MainActivity.updateAudioStateFor(activity, state)
    }

    override fun currentSeekBarPosition(percent: Int) {
        if (activity.isFinishing) return
        activity.audio_play_progress.progress = percent
    }
}

/**
 * After the hide animation the bar is removed from layout and its alpha is reset to 1, so the next
 * show starts fully opaque.
 */
class AudioHideListener(private val activity: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val bar = activity.audio_control
        bar.visibility = View.GONE
        bar.alpha = 1f
    }
}

class ExitDialogCallback(private val activity: MainActivity) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: com.afollestad.materialdialogs.DialogAction) {
        activity.finish()
    }
}

class DialogClickListener(private val activity: MainActivity) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: com.afollestad.materialdialogs.DialogAction) {
        MainActivity.requestTutorialFor(activity)
    }
}

/**
 * One shared instance that only dismisses the dialog.
 */
object CloseDialogCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: com.afollestad.materialdialogs.DialogAction) {
        dialog.dismiss()
    }
}

/**
 * Shows a toast only when the whole sequence finishes; individual steps and cancellation are
 * ignored.
 */
class TutorialListener(private val activity: MainActivity) : TapTargetSequence.Listener {
    override fun onSequenceFinish() {
        Toast.makeText(activity, R.string.app_name, Toast.LENGTH_SHORT).show()
    }

    override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {}

    override fun onSequenceCanceled(lastTarget: TapTarget?) {}
}

/**
 * Thanks the user only for result 1.
 */
class RateDialogListener(private val activity: MainActivity, private val force: Boolean) : RateDialogBuilder.Listener {
    override fun onRateResult(result: Int) {
        if (result == 1) Toast.makeText(activity, "Thank you!", Toast.LENGTH_SHORT).show()
    }
}

class SettingsSheetListener(private val activity: MainActivity) : SettingsBottomSheet.Listener {
    override fun onSettingsViewCreated(sheet: SettingsBottomSheet, view: View) {
        MainActivity.setupSettingsViewFor(activity, view)
    }
}

/**
 * Saves the switch under key, then restyles both lists and reloads the navigator. apply() updates
 * the in-memory preferences at once, so updateStyle already reads the new value.
 */
open class ReadingSwitchListener(private val activity: MainActivity, private val key: String) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val editor = activity.getPreferencesEditor() ?: activity.getPreferences()?.edit()
        editor?.putBoolean(key, isChecked)?.apply()
        activity.getLeftSelection()?.updateStyle(true)
        activity.getRightSelection()?.updateStyle(true)
        MainActivity.reloadNavigatorFor(activity)
    }
}

/**
 * Each subclass binds one preference key.
 */
class IndentCheckedListener(activity: MainActivity) : ReadingSwitchListener(activity, App.getIndentVerseKey())
class BottomOnScrollCheckedListener(activity: MainActivity) : ReadingSwitchListener(activity, App.getBottomOnScrollKey())
class RedLetterCheckedListener(activity: MainActivity) : ReadingSwitchListener(activity, App.getRedLetterKey())
class InlineNoteCheckedListener(activity: MainActivity) : ReadingSwitchListener(activity, App.getInlineNoteKey())
class CrossReferenceCheckedListener(activity: MainActivity) : ReadingSwitchListener(activity, App.getCrossReferenceKey())

/**
 * Saves the font name and then reapplies the reading settings.
 */
class FontChangeListener(private val activity: MainActivity) : FontChangerView.OnActionListener {
    override fun onFontSelected(fontName: String) {
        val editor = activity.getPreferencesEditor() ?: activity.getPreferences()?.edit()
        editor?.putString(App.getFontKey(), fontName)?.apply()
        MainActivity.applyReadingSettingsFor(activity)
    }
}

/**
 * Only user drags are saved, so setting the bar from code writes nothing. The size is progress +
 * 10; e.g. progress 5 saves 15.
 */
class FontSizeSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val editor = activity.getPreferencesEditor() ?: activity.getPreferences()?.edit()
        editor?.putInt(App.getFontSizeKey(), progress + 10)?.apply()
        MainActivity.applyReadingSettingsFor(activity)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}

/**
 * Spacing is 1.0 + progress / 10; e.g. progress 3 saves 1.3. As with font size, only user changes
 * are written.
 */
class LineSpaceSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val editor = activity.getPreferencesEditor() ?: activity.getPreferences()?.edit()
        editor?.putFloat(App.getLineSpaceKey(), 1.0f + progress / 10f)?.apply()
        MainActivity.applyReadingSettingsFor(activity)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}

/**
 * Tints the config view from the preset with VerseUtils.withAlpha, then opens the color picker for
 * that preset.
 */
class ThemeClickListener(private val activity: MainActivity, private val preset: ThemePreset, private val configView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        configView.setBackgroundColor(VerseUtils.withAlpha(preset, 40))
        MainActivity.showColorPickerFor(activity, preset)
    }
}
