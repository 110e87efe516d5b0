package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.chip.Chip
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.transition.TransitionManager
import android.support.transition.TransitionSet
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import b.a.a.l
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

import java.io.File

class MainActivity : AppCompatActivity() {

    lateinit var colors: IntArray
    private var contentView: View? = null
    private var headerView: View? = null
    private var contentView2: View? = null
    private var currentBible: Bible? = null
    private lateinit var tocSlidder: SlidingMenu
    private var titleView: TextView? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    lateinit var recycler: RecyclerView
    lateinit var recycler2: RecyclerView
    private var primaryVerseAdapter: HighlightListAdapter? = null
    private var secondaryVerseAdapter: HighlightListAdapter? = null
    private var toolbar: Toolbar? = null
    private var titleView2: TextView? = null
    private var secondarySheetBehavior: BottomSheetBehavior<View>? = null
    private var bookNameText: TextView? = null
    private var dividerView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var bookChip: Chip? = null
    lateinit var splitRoot: SwipeLinearLayout
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var checkBox: Chip? = null
    private var bottomNav: BottomNavigationView? = null
    private lateinit var navigator: BibleNavigator
    private var prefs: SharedPreferences? = null

    /** Restore the Bible position passed in the launch intent. */
    private fun restoreFromIntent() {
        if (navigator == null) {
            navigator = App.instance.navigator
        }

        val bundle: Bundle? = intent.getBundleExtra("bundle")
        val selectedPos: IntArray? = if (bundle != null) {
            bundle.getIntArray(BUNDLE_KEY)
        } else {
            null
        }

        // Both the bundle and its int array must be present. The array needs at least four
        // entries, passed in order to setPosition; a shorter array throws here.
        if (bundle != null && selectedPos != null) {
            // Set main panel to the saved position
            navigator.setPosition(selectedPos[0], selectedPos[1], selectedPos[2], selectedPos[3])
            updateTitles()
            // Scroll to the requested verse
            val verseIndex = intent.getStringExtra(TEXT_EXTRA_KEY)
            if (verseIndex != null) {
                // The scroll runs 200 ms later on the recycler's queue, not inline. It only runs
                // when the intent carries a verse string.
                recycler.postDelayed(ScrollToVerseTask(verseIndex, this), 200)
            }
        } else {
            // No position passed — restore the saved one
            restoreScrollPosition()
        }
    }

    /** Persist current book/chapter/verse position. */
    private fun saveNavigationState() {
        prefs?.edit()?.run {
            putInt(App.bookKey, navigator.book)
            putInt(App.chapterKey, navigator.chapter)
            putInt(App.verseKey, navigator.verse)
            // Falls back to the default Bible id, so the stored Bible key is never null while
            // prefs exist.
            putString(App.bibleKey, navigator.bible?.bibleId ?: getString(R.string.default_bible_id))
            apply()
        }
    }

    /** Open the NoteActivity for the current verse. */
    private fun openNote() {
        App.instance.selectionPopup.dismiss()
        val primary = getLeftSelection()
        val secondary = getRightSelection()

        // When the primary panel has nothing selected, the note is for the secondary panel's
        // verse, but only if that panel has a selection. Otherwise the primary panel's verse is
        // used. With no primary adapter, no note opens.
        if (primary != null && primary.selectionCount == 0) {
            if (secondary == null || secondary.selectionCount != 0) {
                if (secondary != null) {
                    val verse = secondary.selectedVerse
                    if (verse != null) {
                        val intent = Intent(applicationContext, NoteActivity::class.java)
                        App.instance.selectVerse(verse)
                        startActivity(intent)
                    }
                }
            }
        } else if (primary != null) {
            val verse = primary.selectedVerse
            if (verse != null) {
                val intent = Intent(applicationContext, NoteActivity::class.java)
                App.instance.selectVerse(verse)
                startActivity(intent)
            }
        }

        // 5 is BottomSheetBehavior.STATE_HIDDEN. The sheet is hidden whether or not a note was
        // opened.
        bottomSheetBehavior?.setState(5)
    }

    /** Open the book/chapter selection activity. */
    private fun openTitleActivity() {
        App.instance.selectionPopup.dismiss()
        val intent = Intent(this, TitleActivity::class.java)
        intent.action = TitleActivity.selectAction
        startActivityForResult(intent, titleRequestCode)
    }

    /** Show the intro dialog once and remember that it was shown. */
    private fun showIntroDialog() {
        // Returns when there are no prefs or the intro flag is already set, so the dialog appears
        // at most once per stored flag.
        if (prefs == null || prefs!!.getBoolean(App.introShownKey, false)) return

        val s = l.a(this).apply {
            a(getColorCompat(if (App.settings.isDarkTheme) R.color.hottieGlossySmall else R.color.hottieColorful))
            d(App.settings.dialogColor)
            a(R.string.intro_message, true)
            k(R.string.intro_dismiss)
            g(R.string.closeString)
            c(DialogClickListener(this@MainActivity))
        }
        s.d()

        // The flag is written after the dialog is shown. If prefsEditor is null, nothing is stored
        // and the dialog shows again next time.
        if (prefsEditor != null) {
            prefsEditor?.putBoolean(App.introShownKey, true)?.apply()
        }
    }

    /** Refresh the Bible name labels across UI components. */
    fun updateTitles() {
        titleView?.let { it.text = navigator.bible?.metadata?.shortName }
        headerView?.let { (it as AppCompatTextView).text = navigator.bible?.metadata?.shortName }
        // The upper label (▲) names the navigator's Bible and the lower label (▼) names
        // currentBible. Either shows "null" when its Bible or metadata is missing.
        splitHandle?.let { it.label1 = "▲ ${navigator.bible?.metadata?.shortName}" }
        splitHandle?.let { it.label2 = "${currentBible?.metadata?.shortName} ▼" }
        bookChip?.let { it.text = navigator.bible?.metadata?.shortName }
    }

    fun getLeftSelection(): HighlightListAdapter? = primaryVerseAdapter

    fun getRightSelection(): HighlightListAdapter? = secondaryVerseAdapter

    fun getBottomNavigation(): BottomNavigationView? = bottomNav

    fun getAudioErrorView(): TextView? = titleView2

    fun getPreferences(): SharedPreferences? = prefs

    fun getPreferencesEditor(): SharedPreferences.Editor? = prefsEditor

    fun getDividerView(): View? = dividerView

    /** Build the text of the selected verses from one or both panels. */
    fun buildSelectionText(): String? {
        val primary = secondaryVerseAdapter
        val secondary = primaryVerseAdapter

        // Takes the combined form when each adapter is either absent or has a selection. The
        // result is "(A)text\n\n(B)text", where A is the navigator Bible's short name and B is
        // currentBible's. Both Bibles must be non-null here, or the !! throws.
        return if (
            (primary == null || primary.selectionCount != 0) &&
            (secondary == null || secondary.selectionCount != 0)
        ) {
            "(${navigator.bible?.metadata?.shortName})${
                secondary?.getSelectionText(navigator, navigator.bible!!)
            }\n\n(${currentBible?.metadata?.shortName})${
                primary?.getSelectionText(navigator, currentBible!!)
            }"
        } else {
            // The single-panel form uses only one adapter. The result is null when the chosen
            // adapter is null, and "" when currentBible is null and the first branch does not
            // apply.
            if (navigator.bible != null && (secondary == null || secondary.selectionCount != 0)) {
                secondary?.getSelectionText(navigator, navigator.bible!!)
            } else if (currentBible != null) {
                primary?.getSelectionText(navigator, currentBible!!)
            } else {
                ""
            }
        }
    }

    fun getSplitHandle(): LabeledSplitHandleButton? = splitHandle

    fun getTitleDetailView(): TextView? = bookNameText

    fun getBottomSheet(): BottomSheetBehavior<View>? = bottomSheetBehavior

    /** Hide the split panel and restore single-panel layout. */
    fun hideSplitPanel() {
        // The orientation is saved before the visibility check, so it is persisted even when the
        // method returns early.
        prefsEditor?.putString(
            App.splitOrientationKey,
            splitHandle?.orientation?.name
        )
        prefsEditor?.apply()

        // Nothing to tear down while the handle is visible
        if (splitHandle?.visibility == View.VISIBLE) return

        resetSplitState()
        applyRecyclerPadding()
        titleView?.visibility = View.INVISIBLE
        headerView?.visibility = View.GONE
    }

    /** Toggle the split panel. */
    fun onTitleTapped() {
        // Order matters: a visible handle collapses the panel even when currentBible is null.
        when {
            // Handle visible: collapse the split panel
            splitHandle?.visibility == View.VISIBLE -> collapseSplitPanel()
            // No second Bible loaded yet
            currentBible == null -> showBibleInfo()
            // Otherwise hide the split panel
            else -> hideSplitPanel()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setCheckBoxText(s: String) {
        checkBox?.text = s
    }

    private fun showToast(s: String) {
        val toast = Toast.makeText(this, s, Toast.LENGTH_LONG)
        // Shown at the top of the screen, 80 px below the edge.
        toast.setGravity(Gravity.TOP, 0, 80)
        toast.view.setBackgroundResource(R.drawable.toast_background_dark)
        toast.show()
    }

    // ══════════════════════════════════════════════════════════════
    // Search
    // ══════════════════════════════════════════════════════════════

    /** Put the query into the search field and run the search. */
    private fun openSearch(query: String) {
        tocSlidder.g()
        findViewById<EditText>(ShareIds.search_ET).setText(query)
        launchSearchJob(query)
    }

    // ══════════════════════════════════════════════════════════════
    // UI Animations
    // ══════════════════════════════════════════════════════════════

    /** Show or hide contentView2 with a transition, depending on isAtEdge. */
    private fun animateBottomBar(offset: Float) {
        if (contentView2 == null) return
        val show = isAtEdge(offset)

        // Nothing is animated when the visibility already matches the target, so repeated offsets
        // do not restart the transition.
        if (show && contentView2!!.visibility == View.VISIBLE ||
            !show && contentView2!!.visibility == View.GONE
        ) return

        // beginDelayedTransition must run before the visibility change below so that change is
        // animated. Ordering 0 plays the transitions together over 160 ms.
        TransitionManager.beginDelayedTransition(
            findViewById<View>(ShareIds.cd_parent) as FrameLayout,
            TransitionSet()
                .addTransition(b.f.a.b(0.5f))
                .addTransition(b.f.o())
                .setDuration(160)
                .setOrdering(0)
                .setInterpolator(AccelerateDecelerateInterpolator())
        )

        contentView2!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Update the audio player UI for the given playback state. */
    private fun updateAudioState(stateEvent: Int) {
        // State 6 shows "Buffering" and keeps the circular bar running at a fixed 67. States 3, 1
        // and 2 copy the seek bar's progress into it. States 0 and 7 reset it to 0. Any other
        // value only clears the text and bar and leaves the play/pause button and loading spinner
        // as they were.
        when (stateEvent) {
            6 -> {
                findViewById<PlayPauseView>(ShareIds.play_pause).showPause()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.VISIBLE
                findViewById<TextView>(ShareIds.audio_error).text = "Buffering"
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setProgress(67f); setRunning(true)
                }
            }

            3 -> {
                findViewById<PlayPauseView>(ShareIds.play_pause).showPause()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.INVISIBLE
                // The download progress is reset only when state 3 is reached.
                resetAudioDownload()
                findViewById<TextView>(ShareIds.audio_error).text = "playing..."
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setProgress(
                        this@MainActivity.findViewById<SeekBar>(ShareIds.audio_play_progress).progress.toFloat()
                    )
                    setRunning(false)
                }
            }

            0 -> {
                findViewById<PlayPauseView>(ShareIds.play_pause).showPlay()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.INVISIBLE
                findViewById<TextView>(ShareIds.audio_error).text = "Idle"
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setRunning(false); setProgress(0f)
                }
            }

            7 -> { // error state
                findViewById<PlayPauseView>(ShareIds.play_pause).showPlay()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.INVISIBLE
                findViewById<TextView>(ShareIds.audio_error).text = "Error:check connection"
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setProgress(0f); setRunning(false)
                }
            }

            1, 2 -> {
                findViewById<PlayPauseView>(ShareIds.play_pause).showPlay()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.INVISIBLE
                findViewById<TextView>(ShareIds.audio_error).text = ""
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setProgress(
                        this@MainActivity.findViewById<SeekBar>(ShareIds.audio_play_progress).progress.toFloat()
                    )
                    setRunning(false)
                }
            }

            else -> {
                findViewById<TextView>(ShareIds.audio_error).text = ""
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setProgress(0f); setRunning(false)
                }
            }
        }
    }

    companion object {
        /**
         * Every lateinit here throws UninitializedPropertyAccessException if read through its
         * getter before it is assigned.
         */
        private lateinit var backupFile: File
        private lateinit var storageDir: File
        private lateinit var VERSE_EXTRA_KEY: String
        private lateinit var TEXT_EXTRA_KEY: String
        private lateinit var BUNDLE_KEY: String

        /**
         * These static wrappers give callers outside the class access to its private members. Each
         * one forwards to the given activity unchanged.
         */
        @JvmStatic
        fun openNoteFor(activity: MainActivity) {
            activity.openNote()
        }

        @JvmStatic
        fun applyThemeFor(activity: MainActivity, event: PlaybackEvent) {
            activity.applyTheme(event)
        }

        @JvmStatic
        fun openSearchFor(activity: MainActivity, query: String) {
            activity.openSearch(query)
        }

        @JvmStatic
        fun showToastFor(activity: MainActivity, s: String) {
            activity.showToast(s)
        }

        @JvmStatic
        fun setCheckBoxTextFor(activity: MainActivity, s: String) {
            activity.setCheckBoxText(s)
        }

        @JvmStatic
        fun setupSettingsViewFor(activity: MainActivity, parent: View) {
            activity.setupSettingsView(parent)
        }

        @JvmStatic
        fun showVerseOptionsFor(activity: MainActivity, verse: Verse) {
            activity.showVerseOptionsDialog(verse)
        }

        @JvmStatic
        fun resolveStrongsFor(activity: MainActivity, verse: Verse): Verse {
            // Returns the same Verse instance it was passed, after resolveStrongs has run on it.
            activity.resolveStrongs(verse)
            return verse
        }

        @JvmStatic
        fun updateAudioStateFor(activity: MainActivity, state: Int) {
            activity.updateAudioState(state)
        }

        @JvmStatic
        fun isAtEdgeFor(activity: MainActivity, offset: Float): Boolean =
            activity.isAtEdge(offset)

        @JvmStatic
        fun animateBottomBarFor(activity: MainActivity, offset: Float) {
            activity.animateBottomBar(offset)
        }

        @JvmStatic
        fun refreshContentFor(activity: MainActivity, resize: Boolean, checkAtEdge: Boolean) {
            activity.refreshContent(resize, checkAtEdge)
        }

        @JvmStatic
        fun scrollToVerseFor(
            activity: MainActivity,
            smooth: Boolean,
            highlight: Boolean,
            offset: Int
        ) {
            activity.scrollToVerse(smooth, highlight, offset)
        }

        @JvmStatic
        fun applyMainColorFor(activity: MainActivity, event: ReaderEvent) {
            activity.applyMainColor(event)
        }

        @JvmStatic
        fun getBundleKey(): String {
            return BUNDLE_KEY
        }

        @JvmStatic
        fun getBackupFile(): File {
            return backupFile
        }

        @JvmStatic
        fun getStorageDir(): File {
            return storageDir
        }

        @JvmStatic
        fun getTextExtraKey(): String {
            return TEXT_EXTRA_KEY
        }

        @JvmStatic
        fun getVerseExtraKeyValue(): String {
            return VERSE_EXTRA_KEY
        }
    }

}
