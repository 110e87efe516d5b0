/*
 * Runs the Bible reading screen. It holds a primary verse list fed by `navigator` and a second
 * list for `currentBible`, placed side by side or stacked inside a `SwipeLinearLayout` and split
 * by a draggable handle. Around the lists it builds a sliding menu with the table of contents and
 * search, bottom sheets for verse actions and recent chapters, and an audio player bar. Verse
 * selections in the two `HighlightListAdapter`s drive the action sheet, and `prefs`/`prefsEditor`
 * keep position, layout and settings across launches. Delayed work such as saving, scroll syncing,
 * the keep-screen-on timeout and the intro or tutorial runs as `mHandler` messages that the
 * companion's `handleMessageFor` dispatches. The companion also holds static wrappers through
 * which the listener, runnable and task classes reach this activity's private members.
 */
package com.raltetra.bible

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Environment
import android.support.design.chip.Chip
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.facebook.share.model.ShareLinkContent
import com.flaviofaria.kenburnsview.KenBurnsView
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.util.GestureHelper
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SearchMode
import com.raltetra.bible.util.SearchScope
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.ViewHelper
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.view.ContextThemeWrapper
import android.widget.ImageButton
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig
import com.raltetra.bible.model.Background
import com.raltetra.bible.model.RequestCodes
import com.raltetra.bible.util.ViewMode
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import java.util.ConcurrentModificationException
import java.util.Locale
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.AppCompatButton
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.HorizontalScrollView
import com.raltetra.bible.model.VersionsActivity
import com.google.android.gms.ads.MobileAds
import dm.audiostreamer.h_2
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.widget.TextViewCompat
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast
import android.annotation.SuppressLint
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.raltetra.bible.model.showBibleDialog
import com.raltetra.bible.util.ButtonPressDetector
import com.raltetra.bible.util.CustomKeyboardView
import com.raltetra.bible.util.fromHtml
import com.raltetra.bible.widgets.EmptyRecyclerView
import android.support.transition.TransitionManager
import android.support.transition.TransitionSet
import android.support.v7.widget.AppCompatTextView
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.SeekBar
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import android.support.transition.ChangeBounds
import android.support.transition.Fade
import android.support.v4.graphics.ColorUtils
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import android.content.res.ColorStateList
import android.support.design.chip.ChipGroup
import android.text.method.ArrowKeyMovementMethod
import android.view.LayoutInflater
import com.raltetra.bible.model.VerseLink
import com.raltetra.bible.util.HighlightCallback
import com.raltetra.bible.util.NoteCallback
import com.raltetra.bible.util.PlanRepository
import com.raltetra.bible.widgets.MultiHighlightTextView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.textColor
import yuku.alkitab.util.Ari
import kotlin.math.min
import android.os.Build
import android.util.TypedValue
import android.widget.CheckBox
import com.raltetra.bible.util.FontChangerView
import com.raltetra.bible.widgets.rating.RateDialogBuilder
import yuku.alkitab.model.PericopeBlock
import yuku.alkitab.util.a_2
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.RectF
import com.raltetra.bible.model.AsyncRunner
import com.raltetra.bible.util.Shadows
import com.raltetra.bible.util.Utils
import com.github.clans.fab.FloatingActionButton
import java.io.IOException
import java.io.InputStream
import java.util.HashMap

/**
 * Main screen: shows the Bible text in two split panes and hosts the
 * navigation, the verse actions and the options menu.
 *
 * Reading screen with a primary verse list and an optional second list shown side by side or
 * stacked, split by a draggable handle.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Shared by every instance. The many `...For` wrappers forward to private members of the
     * activity they are given. The `init` block at the end copies the three public key names into
     * the `lateinit` keys, so those keys are filled before any getter can return them.
     */
    companion object {
        private val bibleAssetDir: File = File("file:///android_asset/bibles/")
        /**
         * Folder on external storage that holds the `backup` file built by the `init` block below.
         */
        val lifeBibleDir: File = File(Environment.getExternalStorageDirectory(), ".lifeBible")
        @JvmField
        val storageDir: File = File(Environment.getExternalStorageDirectory(), ".SmVzdXM")

        /**
         * With `SINGLE_TOP` combined with `CLEAR_TOP`, a running instance at the top of the task
         * is reused and gets the intent in `onNewIntent` instead of being recreated, and any
         * activities above it are closed.
         */
        fun createIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

        /**
         * These three values are intent extra keys. Their setters are private, so only the
         * companion can change them.
         * These live in the companion, so they are shared by every instance and outlive any one
         * activity.
         */
        var bibleName = "extra.widget.bundle"
            private set
        /**
         * `handleIntent` reads this name as a boolean extra. When that extra is true, the launch
         * is treated as coming from the widget and `restoreFromIntent` takes over.
         */
        var extraKeyStartFromIntent = "extra.from.widget"
            private set
        // key of the string extra read in onNewIntent
        var lastBookName = "extra.scroll.to"
            private set

        /**
         * These have no initializer and are set only by the companion's `init` block from
         * `bibleName`, `extraKeyStartFromIntent` and `lastBookName`. Those three are declared
         * above the block, so they already hold their values when it runs.
         */
        private lateinit var backupFile: File
        private lateinit var VERSE_EXTRA_KEY: String
        private lateinit var TEXT_EXTRA_KEY: String
        private lateinit var BUNDLE_KEY: String

        /**
         * The wrappers from here on only forward. Other classes hold a `MainActivity` reference
         * but cannot reach its private members, so every call they need is routed through one of
         * these static functions.
         */
        @JvmStatic
        fun openNoteFor(activity: MainActivity) {
            activity.openNote()
        }

        @JvmStatic
        fun applyThemeFor(activity: MainActivity, event: ThemePreset) {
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

        /**
         * `resolveStrongs` changes the verse in place, so the object passed in is the one
         * returned, now with its Strong's field set or cleared.
         */
        @JvmStatic
        fun resolveStrongsFor(activity: MainActivity, verse: Verse): Verse {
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
        fun applyMainColorFor(activity: MainActivity, event: CircleView) {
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

        /**
         * Only external Bibles with a non-null source are touched. Their data is loaded with
         * `Utils.load` and written through `Storage.save`; every other Bible is left as it is.
         */
        fun persistBible(it: Bible) {
            if (it.isExternal() && it.source() != null) {
                it.setData(Utils.load(it.source()!!))
                Storage.save(it, it.content())
            }
        }


        @JvmStatic
        fun dispatchMenuItem(activity: MainActivity, item: MenuItem): Boolean = activity.handleMenuItem(item)

        @JvmStatic
        fun showVerseActions(activity: MainActivity, verse: Verse) = activity.navigateToVerse(verse)

        @JvmStatic
        fun performSearch(activity: MainActivity, query: String?) = activity.runSearch(query)

        /**
         * Maps to `scrollToPosition`. `pos` is clamped there, and `anim` becomes the `highlight`
         * flag that posts the after-scroll highlight.
         */
        @JvmStatic
        fun configureList(activity: MainActivity, pos: Int, recycler: RecyclerView, adapter: HighlightListAdapter, anim: Boolean) = activity.scrollToPosition(pos, recycler, adapter, anim)

        @JvmStatic
        fun setBible(activity: MainActivity, bible: Bible?) {
            activity.currentBible = bible
        }

        @JvmStatic
        fun setSelectedIndex(activity: MainActivity, index: Int) {
            activity.selectedIndex = index
        }

        @JvmStatic
        fun setHighlightCallback(activity: MainActivity, listener: HighlightCallback?) {
            activity.highlightCallback = listener
        }

        @JvmStatic
        fun setNoteCallback(activity: MainActivity, listener: NoteCallback?) {
            activity.noteCallback = listener
        }

        @JvmStatic
        fun setSearchInProgress(activity: MainActivity, value: Boolean) {
            // `runSearch` checks this flag and refuses to start another search with a "Wait..."
            // toast while it is true, so the search task classes must set it back to false when
            // they finish.
            activity.isBusy = value
        }

        @JvmStatic
        fun showHighlightDialogStatic(activity: MainActivity, verse: Verse, adapter: HighlightListAdapter) = activity.showHighlightDialog(verse, adapter)

        @JvmStatic
        fun syncTabs(activity: MainActivity, xa: Navigator) = activity.updateTabSelection(xa)

        // ── Wrappers for the listener, runnable and task classes of this screen ──

        @JvmStatic
        fun navigatorFor(activity: MainActivity): Navigator = activity.navigator

        @JvmStatic
        fun reloadNavigatorFor(activity: MainActivity) = activity.reloadNavigator()

        @JvmStatic
        fun launchTitleScreenFor(activity: MainActivity) = activity.launchTitleScreen()

        @JvmStatic
        fun currentBibleFor(activity: MainActivity): Bible? = activity.currentBible

        @JvmStatic
        fun bookNavigatorFor(activity: MainActivity): Navigator? = activity.bookNavigator

        @JvmStatic
        fun actionSheetFor(activity: MainActivity): BottomSheetBehavior<View>? = activity.actionSheet

        @JvmStatic
        fun tocFor(activity: MainActivity): SlidingMenu = activity.tocSlidder

        @JvmStatic
        fun hideKeyboardFor(activity: MainActivity) = activity.hideKeyboard()

        @JvmStatic
        fun closeTocFor(activity: MainActivity) = activity.closeToc()

        /**
         * Unlike `closeTocFor`, which only calls `e()` on the sliding menu, this path calls `f()`
         * and also empties the app-wide verse selection.
         */
        @JvmStatic
        fun closeTableOfContentsFor(activity: MainActivity) = activity.closeTableOfContents()

        @JvmStatic
        fun openTocFor(activity: MainActivity) = activity.tocSlidder.f()

        @JvmStatic
        fun openSearchPanelFor(activity: MainActivity) = activity.openSearch()

        @JvmStatic
        fun syncPickerFor(activity: MainActivity) = activity.syncPicker()

        /**
         * Rebinds both picker lists, then re-marks the part tabs from the picker's own navigator
         * rather than from the reading one.
         */
        @JvmStatic
        fun refreshPickerFor(activity: MainActivity) {
            activity.bookAdapter?.refresh()
            activity.verseAdapter?.refresh()
            activity.bookNavigator?.let { activity.updateTabSelection(it) }
        }

        @JvmStatic
        fun clearVerseSelectionFor(activity: MainActivity) = activity.clearVerseSelection()

        @JvmStatic
        fun updateBottomSheetStateFor(activity: MainActivity) = activity.updateBottomSheetState()

        @JvmStatic
        fun shareTextFor(activity: MainActivity) = activity.shareText()

        @JvmStatic
        fun shareToFacebookFor(activity: MainActivity) = activity.shareToFacebook()

        @JvmStatic
        fun openTitleActivityFor(activity: MainActivity) = activity.openTitleActivity()

        @JvmStatic
        fun copyVersesFor(activity: MainActivity) = activity.copyVerses()

        @JvmStatic
        fun openImageCreatorFor(activity: MainActivity) = activity.openImageCreator()

        @JvmStatic
        fun playChapterAudioFor(activity: MainActivity) = activity.playChapterAudio()

        @JvmStatic
        fun hideAudioControlsFor(activity: MainActivity) = activity.hideAudioControls()

        @JvmStatic
        fun showBibleInfoFor(activity: MainActivity) = activity.showBibleInfo()

        @JvmStatic
        fun showVerseInfoFor(activity: MainActivity) = activity.showVerseInfo()

        @JvmStatic
        fun applySplitLayoutFor(activity: MainActivity) = activity.applySplitLayout()

        @JvmStatic
        fun collapseSplitViewFor(activity: MainActivity) = activity.collapseSplitView()

        @JvmStatic
        fun showHighlightsFor(activity: MainActivity) = activity.showHighlights()

        @JvmStatic
        fun showSearchPlaceDialogFor(activity: MainActivity) = activity.showSearchPlaceDialog()

        @JvmStatic
        fun showSearchTypeDialogFor(activity: MainActivity) = activity.showSearchTypeDialog()

        @JvmStatic
        fun searchScopeFor(activity: MainActivity): SearchScope = activity.searchScope

        @JvmStatic
        fun setSearchScopeFor(activity: MainActivity, scope: SearchScope) {
            activity.searchScope = scope
        }

        @JvmStatic
        fun searchModeFor(activity: MainActivity): SearchMode = activity.searchMode

        /**
         * The search mode and the label shown on `chapterChip` are set together, so the chip
         * always reflects the last chosen mode.
         */
        @JvmStatic
        fun setSearchModeFor(activity: MainActivity, mode: SearchMode, text: String?) {
            activity.searchMode = mode
            activity.chapterChip?.text = text
        }

        @JvmStatic
        fun resultAdapterFor(activity: MainActivity): SearchResultAdapter? = activity.bibleState

        @JvmStatic
        fun applyReadingSettingsFor(activity: MainActivity) = activity.applyReadingSettings()

        @JvmStatic
        fun showColorPickerFor(activity: MainActivity, event: ThemePreset) = activity.showColorPicker(event)

        @JvmStatic
        fun addVerseViewFor(activity: MainActivity, bible: Bible?, list: List<String>, layout: LinearLayout, ari: Int, inflater: LayoutInflater) =
            activity.addVerseView(bible, list, layout, ari, inflater)

        @JvmStatic
        fun recordRecentHistoryFor(activity: MainActivity) = activity.recordRecentHistory()

        /**
         * The split counts as shown only while the handle is `VISIBLE`. Both `INVISIBLE` and
         * `GONE` count as not shown.
         */
        @JvmStatic
        fun isSplitShownFor(activity: MainActivity): Boolean = activity.splitHandle?.visibility == View.VISIBLE

        @JvmStatic
        fun panelVerseFor(activity: MainActivity): Verse? = activity.currentVerse

        // Shows [verse] in the table of contents' last-verse panel.
        @JvmStatic
        fun showPanelVerseFor(activity: MainActivity, verse: Verse) {
            // The verse is first stripped of markup tags and the Bible's `@` marks by
            // `verseMarkupRegex`, then parsed as HTML. The reference line comes from
            // `formatReference`.
            activity.currentVerse = verse
            activity.chapterText?.text = fromHtml(activity.verseMarkupRegex().replace(verse.verse, ""))
            activity.referenceText?.text = activity.formatReference(verse)
        }

        @JvmStatic
        fun scrollViewIntoViewFor(activity: MainActivity, view: View, position: Int) = activity.scrollViewIntoView(view, position)

        // The second Bible chosen for the split view: kept, stored and shown.
        @JvmStatic
        fun setSecondBibleFor(activity: MainActivity, bible: Bible) {
            // The key is stored under `currentBibleKey`, which `onCreate` reads back on the next
            // launch. If the split is hidden, `hideSplitPanel` sees a non-visible handle and calls
            // `resetSplitState`. That lays the split out and fills the second list, so choosing a
            // second Bible while hidden opens the split.
            activity.setActiveBible(bible)
            activity.prefsEditor?.putString(App.currentBibleKey(), bible.key)?.apply()
            activity.updateTitles()
            if (activity.splitHandle?.visibility == View.VISIBLE) {
                activity.scrollToVerse(true, true, 0)
            } else {
                activity.hideSplitPanel()
            }
        }

        // The primary Bible chosen: the reading list is reloaded at the same position.
        @JvmStatic
        fun setPrimaryBibleFor(activity: MainActivity, bible: Bible) {
            // The primary Bible is stored under `primaryBibleKey`. `refreshChapter` is called with
            // `reload = true`, so the verse list is rebuilt even when it already holds rows.
            activity.navigator.setBible(bible)
            activity.prefsEditor?.putString(App.primaryBibleKey(), bible.key)?.apply()
            activity.refreshContent()
            activity.refreshChapter(true, true, 0)
        }

        // The save message: the reading position is stored a moment after it changed.
        @JvmStatic
        fun requestSaveFor(activity: MainActivity) {
            // Removing any pending save first collapses a burst of calls into one save. For
            // example, three calls 100 ms apart lead to a single `saveNavigationState` 500 ms
            // after the last call.
            activity.mHandler.removeMessages(activity.saveMessage)
            activity.mHandler.sendEmptyMessageDelayed(activity.saveMessage, 500L)
        }

        // The show message: the bottom bar comes back a moment after the verse sheet went away.
        @JvmStatic
        fun requestShowFor(activity: MainActivity) {
            activity.mHandler.removeMessages(activity.showMessage)
            // The same debounce as the save: each call pushes the bottom bar's return 300 ms past
            // the latest call.
            activity.mHandler.sendEmptyMessageDelayed(activity.showMessage, 300L)
        }

        // The scroll message: the second list follows the first one.
        @JvmStatic
        fun requestScrollSyncFor(activity: MainActivity) {
            activity.mHandler.removeMessages(activity.scrollMessage)
            // Each call restarts the 200 ms delay, so fast scrolling syncs the second list only
            // once it pauses.
            activity.mHandler.sendEmptyMessageDelayed(activity.scrollMessage, 200L)
        }

        // The tutorial message, sent when the intro dialog is dismissed.
        @JvmStatic
        fun requestTutorialFor(activity: MainActivity) {
            // Pending messages are not removed here, so repeated calls can queue more than one.
            // After `showTutorial` stores the tutorial key, any later message stops at the guard
            // in `handleMessageFor`.
            activity.mHandler.sendEmptyMessageDelayed(activity.partRequestCode, 500L)
        }

        @JvmStatic
        fun setupMenuTargetsFor(activity: MainActivity) = activity.setupMenuTargets()

        /** What MainHandler does with each message of this screen. */
        @JvmStatic
        fun handleMessageFor(activity: MainActivity, what: Int) {
            // Each `what` value is one of this activity's message ids. Values that match none of
            // them are ignored.
            when (what) {
                activity.saveMessage -> activity.saveNavigationState()
                activity.scrollMessage -> activity.syncSecondList()
                activity.showMessage -> BottomNavigationBehavior.showBottomNavigationView(activity.findViewById<BottomNavigationView>(R.id.navigation))
                // The keep-screen-on window is over.
                activity.hideMessage -> activity.clearKeepScreenOn()
                // One second after start: the intro dialog once, then the tutorial once.
                activity.chapterRequestCode -> {
                    // Posted one second after `onCreate`. On the first start only the intro dialog
                    // appears, and the tutorial then comes through `requestTutorialFor` when the
                    // dialog is dismissed. On later starts where the intro was already seen, the
                    // tutorial is sent straight away if it has not been shown.
                    val p = activity.prefs
                    if (p != null && !p.getBoolean(App.introShownKey, false)) {
                        activity.showIntroDialog()
                    } else if (p != null && !p.getBoolean(App.tutorialKey(), false)) {
                        activity.mHandler.sendEmptyMessage(activity.partRequestCode)
                    }
                }
                activity.partRequestCode -> {
                    // Stops as soon as the tutorial key is stored, whether it was stored by this
                    // message or by an earlier one.
                    if (activity.prefs?.getBoolean(App.tutorialKey(), false) == true) return
                    // The tutorial points at the toolbar's buttons, which MenuSetupRunnable marks once the menu is up.
                    if (activity.tutorialTargetsReady()) {
                        activity.showTutorial()
                    } else if (activity.tutorialTries++ < 10) {
                        activity.mHandler.sendEmptyMessageDelayed(activity.partRequestCode, 500L)
                    }
                }
            }
        }

        // The widget and the reading plan write the intent extras under these names.
        @get:JvmName("bundleKeyValue")
        val bundleKey: String get() = BUNDLE_KEY
        val verseExtraKey: String get() = VERSE_EXTRA_KEY
        /**
         * `JvmName` renames the generated getters so their JVM signatures do not clash with the
         * explicit `getTextExtraKey()` and `getBundleKey()` functions above. `verseExtraKey` needs
         * no rename because its explicit function is called `getVerseExtraKeyValue`.
         */
        @get:JvmName("textExtraKeyValue")
        val textExtraKey: String get() = TEXT_EXTRA_KEY
        val txtExtra: String get() = TEXT_EXTRA_KEY

        /**
         * Runs once, when the companion is first initialised, after the property initializers
         * declared above it.
         */
        init {
            BUNDLE_KEY = bibleName
            VERSE_EXTRA_KEY = extraKeyStartFromIntent
            TEXT_EXTRA_KEY = lastBookName
            backupFile = File(lifeBibleDir, "backup")
        }
    }

    private val requestCode = 98996
    /**
     * Each listener object takes this activity. `onDestroy` detaches several of them so the views
     * stop holding it.
     */
    private val swipeListener: SwipeLinearLayout.OnSwipeListener = SwipeCallback(this)
    lateinit var chapterPositions: IntArray
    private var pendingRefresh = false
    private val bookList: RecyclerView? get() = bookRecycler
    private val chapterList: RecyclerView? get() = chapterRecycler
    private var statusText: TextView? = null
    private var emptyView: View? = null
    private var isSearchVisible = false
    private var overlayView: View? = null
    private var isReady = false
    private val searchView: View? get() = serchView
    private var moreMenuButton: View? = null
    private var headerView: View? = null
    private var coverImage: ImageView? = null
    lateinit var verseList: RecyclerView
    private var verseAdapter: BookChapterAdapter? = null
    private val executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2)
    private var toolbar: Toolbar? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private val actionBarView: View? get() = toolbar
    private var sheetHeader: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private val verseSheet: BottomSheetBehavior<View>? get() = bottomSheetBehavior
    private var bottomNavigation: BottomNavigationView? = null
    // ── Widgets & Services  ──────────────────────────────────────────────

    private lateinit var navigator: Navigator
    /**
     * Renamed for the JVM because the plain getter would be `getPreferences()`, which clashes with
     * the explicit function of that name further down.
     */
    @get:JvmName("preferencesValue")
    private val preferences: SharedPreferences? get() = prefs
    /**
     * Message `what` values for `mHandler`. They only have to differ from one another and from
     * `chapterRequestCode` and `partRequestCode`, which are sent as `what` values too.
     */
    private val scrollMessage = 928642
    private val sheetRatio = 0.8f
    private var currentBible: Bible? = null
    private var audioPlayer: dm.audiostreamer.h_2? = null
    private val gestureListener: GestureHelper.Listener = GestureCallback(this)
    private val splitListener: LabeledSplitHandleButton.OnSplitListener = SplitCallback(this)
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = GlobalLayoutCallback(this)
    // ── Handlers & timers  ─────────────────────────────────────────

    private val mHandler = MainHandler(this)
    private lateinit var tocSlidder: SlidingMenu
    // msg ids to handler
    private val saveMessage = 1746564
    private val showMessage = 834972
    private val hideMessage = 832222
    /**
     * Fixed ids that `setupMenuTargets` gives to the toolbar's action buttons, so that
     * `showTutorial` and `tutorialTargetsReady` can find them with `findViewById`.
     */
    private val actionButtonId = 81456315
    private val toggleButtonId = 81419315
    private val baseOffset = 815
    private var lastPosition = 0
    private var currentPosition = 0
    private val numberRegex = Regex("[0-9]\\d*")
    /**
     * One scroller is reused for every call. `scrollToPosition` sets `targetPosition` on it before
     * each start.
     */
    private val smoothScroller: RecyclerView.SmoothScroller = ListScroller(App.context())
    private var searchScope: SearchScope = SearchScope.ALL
    private var searchMode: SearchMode = SearchMode.WHOLE
    private val delayedRunnable: Runnable = DelayedTask(this)
    lateinit var swipeLayout: SwipeLinearLayout
    lateinit var compareList: RecyclerView
    private var errorView: View? = null
    private var dimView: View? = null
    private var footerView: View? = null
    private var searchResultList: RecyclerView? = null
    private var pickerSheet: BottomSheetBehavior<View>? = null
    private var versePanel: VersePanel? = null
    private var viewHelper: ViewHelper? = null
    private var sheetContent: View? = null
    private var scopeChip: Chip? = null
    private var modeChip: Chip? = null
    private var caseChip: Chip? = null
    private var sheetOffset = 0.5f
    private val parallelAdapter: HighlightListAdapter? get() = secondaryVerseAdapter
    private var readingState: ReadingState? = null
    private var headerTitle: TextView? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private var bookAdapter: BookChapterAdapter? = null
    private val chapterAdapter: BookChapterAdapter? get() = verseAdapter
    private val pickerNavigator: Navigator? get() = bookNavigator
    /**
     * Looked up again on every read instead of being cached, so it follows whatever view currently
     * carries that id.
     */
    private val referenceText: TextView? get() = findViewById(2131296908)
    private var versionText: TextView? = null
    private var bookText: TextView? = null
    private var selectedVerse: Verse? = null
    private var chapterText: TextView? = null
    private var loadingView: View? = null
    /**
     * An alias of `prefsEditor`. The setter is renamed because its default JVM name would clash
     * with the explicit `setEditor(SharedPreferences.Editor?)` declared further down.
     */
    private var editor: SharedPreferences.Editor?
        @JvmName("editorValue") get() = prefsEditor
        @JvmName("setEditorValue") set(value) { prefsEditor = value }

    private var displayMode = ViewMode.Simpleview
    private var recentAdapter: RecentAdapter? = null
    // ── List adapters ────────────────────────────────────────────────────

    public var primaryVerseAdapter: HighlightListAdapter? = null
    private var secondaryVerseAdapter: HighlightListAdapter? = null
    // ── UI cached refs ───────────────────────────────────────────────────

    lateinit var recycler: RecyclerView
    lateinit var recycler2: RecyclerView
    private var chapterChip: Chip? = null
    private var bookNameText: TextView? = null
    private var recentBookNameText: TextView? = null
    private var imageView: ImageView? = null
    private var currentVerse: Verse? = null
    private var backPressCount = 0
    private var audioSheetBehavior: BottomSheetBehavior<View>? = null
    private var actionSheet: BottomSheetBehavior<View>? = null
    // ── Bottom sheet  ─────────────────────────────────────────────

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val bookPosition = 0
    private val chapterRequestCode = 2
    private val partRequestCode = 3
    private val bookRequestCode = 4
    private val searchRequestCode = 6
    private val titleRequestCode = 5

    private var dividerView: View? = null

    lateinit var splitRoot: SwipeLinearLayout

    private var dimRatio = 0f

    private var contentView: View? = null
    private var bottomNav: BottomNavigationView? = null
    private var contentView2: View? = null
    private var leftHandle: View? = null
    private var bottomSheetView2: View? = null
    private var titleView2: TextView? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var prefs: SharedPreferences? = null
    private var bookRecycler: RecyclerView? = null
    private var chapterRecycler: RecyclerView? = null
    private var pagerRecycler: RecyclerView? = null
    private var subtitleText: TextView? = null
    // ── Audio state ──────────────────────────────────────────────────────

    private var fullscreen: Boolean = false
    private var audioIcon: ImageView? = null
    private var audioButton: ImageView? = null
    lateinit var colorValues: IntArray

    // ── Keyboard & search ────────────────────────────────────────────────

    private var keyboard: CustomKeyboardView? = null
    private var prevButton: View? = null
    private var nextButton: View? = null
    private var audioControlView: View? = null
    private var bookNavigator: Navigator? = null

    private val dimAlpha: Float = 0.35f
    private val audioCallback: LabeledSplitHandleButton.OnSplitListener = splitListener
    private val buttonPressListener: LabeledSplitHandleButton.ButtonPressListener = SplitButtonPressListener(this)
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = globalLayoutListener
    private val minTextSize: Int = 10
	/**
	 * `hideRunnable` and `delayedRunnable` are one object, and so are
	 * `layoutListener`/`globalLayoutListener` and `audioCallback`/`labelListener`/`splitListener`.
	 * Removing either name in `onResume` or `cancelPendingMessages` therefore cancels the same
	 * posted runnable.
	 */
	private val hideRunnable: Runnable = delayedRunnable
	private var footerText: TextView? = null
	private var bottomsheetView: View? = null
	private var bibleState: SearchResultAdapter? = null
	private var serchView: View? = null
	private var newTestamentTab: TextView? = null
	private var firstPartTitle: TextView? = null
	private var tocView: View? = null
	private var searchProgress: View? = null
	lateinit var colors: IntArray
	/**
	 * Ids generated once per instance. `setupColorBar` puts `maxDuration` on the second colour
	 * swatch and `tutorialTargetTwo` on the Strong's button.
	 */
	private val maxDuration: Int = View.generateViewId()
	private val tutorialTargetTwo: Int = View.generateViewId()
    private var selectedIndex = 0
    private var bottomSheetView: View? = null
    private var bookChip: Chip? = null
    private var checkBox: Chip? = null
    private val pageSize: Int = 30
    private val duration: Int = 500
    private var secondarySheetBehavior: BottomSheetBehavior<View>? = null
    private var noteCallback: NoteCallback? = null
    private var highlightCallback: HighlightCallback? = null
    private var isBusy = false

    // ── Caches ───────────────────────────────────────────────────────────

    private var viewCache: HashMap<Int, View?>? = null

    private val defaultOffset: Int = baseOffset
    private val labelListener: LabeledSplitHandleButton.OnSplitListener = splitListener
    /**
     * Counts the tutorial's retries while its toolbar targets are not yet ready;
     * `handleMessageFor` caps it.
     */
    private var tutorialTries = 0


    /**
     * Clears the delayed runnable and the save, scroll and hide messages, but not the show or
     * tutorial messages. `onPause` calls this through `clearPendingCallbacks`, and `onResume`
     * posts the runnable and the hide message again.
     */
    private fun cancelPendingMessages() {
        this.mHandler.removeCallbacks(this.delayedRunnable)
        this.mHandler.removeMessages(this.saveMessage)
        this.mHandler.removeMessages(this.scrollMessage)
        this.mHandler.removeMessages(this.hideMessage)
    }

    private fun reloadNavigator() {
        navigator.reload()
    }

    // Marks the tutorial as shown and walks the user through the main controls
    private fun showTutorial() {
        // The editor is created only if `onCreate` had none. The tutorial key is written before
        // the sequence starts, so a second tutorial message that is already queued returns at its
        // guard.
        if (this.editor == null) {
            this.editor = this.preferences?.edit()
        }
        this.editor?.putBoolean(App.tutorialKey(), true)?.apply()
        val manager = this.windowManager
        val display = manager.defaultDisplay
        val searchIcon = ContextCompat.getDrawable(this, R.drawable.search_icon_target)
        val deleteIcon = ContextCompat.getDrawable(this, R.drawable.android_studio_light)
        // Each bounds rect is three times its icon's intrinsic size, for example 72 × 72 px for a
        // 24 px icon. `iconRect` stays at the top-left corner, while the other two are moved
        // below.
        val centerRect = Rect(0, 0, searchIcon!!.intrinsicWidth * 3, searchIcon.intrinsicHeight * 3)
        val iconRect = Rect(0, 0, searchIcon.intrinsicWidth * 3, searchIcon.intrinsicHeight * 3)
        val cornerRect = Rect(0, 0, deleteIcon!!.intrinsicWidth * 3, deleteIcon.intrinsicHeight * 3)
        // `centerRect`'s top-left corner is moved to half the display width and 68 dp down.
        // `cornerRect` is moved to 85 dp from the right edge and 5 dp down.
        centerRect.offset(display.width / 2, resources.dpToPx(68f))
        cornerRect.offset(display.width - resources.dpToPx(85f), resources.dpToPx(5f))
        val sequence = TapTargetSequence(this)
        // `TapTargetSequence` shows the targets in the order listed. The `id` values only label
        // each target for the listener, so their order here (1, 3, 4, 5, 6, 7, 10, 9, 8) does not
        // reorder anything.
        sequence.targets(
            TapTarget.forView(searchView, getString(2131820918), "").apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                tintTarget(true)
                targetCircleColor(2131099694)
                textColor(android.R.color.white)
                id(1)
            },
            TapTarget.forBounds(iconRect, getString(2131820923), getString(2131820922)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                outerCircleAlpha(1.0f)
                tintTarget(false)
                icon(searchIcon)
                textColor(android.R.color.white)
                id(3)
            },
            TapTarget.forView(referenceText, getString(2131820920), getString(2131820921)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                targetCircleColor(2131099694)
                textColor(android.R.color.white)
                id(4)
            },
            TapTarget.forBounds(centerRect, getString(2131820919), getString(2131820927)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                outerCircleAlpha(1.0f)
                targetCircleColor(2131099694)
                tintTarget(true)
                textColor(android.R.color.white)
                id(5)
            },
            TapTarget.forView(actionBarView?.findViewById<View>(actionButtonId), getString(2131820926),
                    getString(2131820927)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                outerCircleAlpha(1.0f)
                targetRadius(36)
                targetCircleColor(2131099694)
                tintTarget(true)
                textColor(android.R.color.white)
                id(6)
            },
            TapTarget.forView(actionBarView?.findViewById<View>(com.yalantis.ucrop.R.id.image),
                    getString(2131820929)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                outerCircleAlpha(1.0f)
                targetRadius(36)
                targetCircleColor(2131099694)
                textColor(android.R.color.white)
                id(7)
            },
            TapTarget.forView(actionBarView?.findViewById<View>(toggleButtonId), getString(2131820928)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                outerCircleAlpha(1.0f)
                targetRadius(36)
                targetCircleColor(2131099694)
                tintTarget(false)
                textColor(android.R.color.white)
                id(10)
            },
            TapTarget.forView(moreMenuButton, "Settings & More menu").apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                outerCircleAlpha(1.0f)
                targetRadius(36)
                targetCircleColor(2131099694)
                textColor(android.R.color.white)
                id(9)
            },
            TapTarget.forBounds(cornerRect, getString(2131820925), getString(2131820924)).apply {
                outerCircleAlpha(1.0f)
                outerCircleColor(2131099850)
                targetCircleColor(2131099694)
                tintTarget(false)
                icon(deleteIcon)
                textColor(android.R.color.white)
                id(8)
            }
        )
        sequence.listener(TutorialListener(this))
        // With `continueOnCancel`, tapping outside a target moves on to the next one instead of
        // ending the whole tour.
        sequence.continueOnCancel(true)
        sequence.start()
    }

    private fun loadBackgroundImage() {
        try {
            val mBgImg: KenBurnsView? = kenburns_view

            val index = DensityUtil.backgroundImage()
            // A stored index of 0 selects the bundled default image. Any other value is passed to
            // Picasso directly as a resource id.
            val s = if (index == 0) R.drawable.jp else index

            val d = Picasso.get().load(s)
            // `RGB_565` uses 2 bytes per pixel instead of 4 for `ARGB_8888`, which halves the
            // bitmap's memory. Picasso needs `fit()` or a fixed size before `centerCrop()`.
            d.config(android.graphics.Bitmap.Config.RGB_565)
            d.fit()
            d.centerCrop()
            d.into(mBgImg)
        } catch (e1: OutOfMemoryError) {
            kenburns_view.setImageResource(2131099807)
            e1.printStackTrace()
        }

    }

    private fun setupAudioPlayer() {
        // The player is taken from the application context, so it is not bound to this activity's
        // lifetime. `onDestroy` still stops it and drops the reference.
        this.audioPlayer = dm.audiostreamer.h_2.a(App.context())
        val audioPlayer = this.audioPlayer!!
        audioPlayer.a(true)
        audioPlayer.b(true)
        val notIntent = Intent(App.context(), MainActivity::class.java)
        notIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        // The notification's intent reopens this activity. With request code 0 and
        // `FLAG_UPDATE_CURRENT`, an existing pending intent of the same shape keeps its identity
        // and gets the new extras.
        val pendingIntent = PendingIntent.getActivity(App.context(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        audioPlayer.a(pendingIntent)
        playAudio.setOnClickListener(PlayAudioClickListener(this))
        play_pause.setOnClickListener(PlayPauseClickListener(this))
        download_audio.setOnClickListener(DownloadAudioClickListener(this))
        audio_play_progress.setOnSeekBarChangeListener(AudioSeekListener(this))
    }

    private fun shareToFacebook() {
        // Unlike `shareText`, this neither checks the text for emptiness nor hides the verse sheet
        // afterwards.
        val verse = buildShareText()
        val builder = ShareLinkContent.Builder()
        builder.setContentUrl(Uri.parse(getString(R.string.faceboole_share)))
        builder.d(verse)
        com.facebook.share.a.c_2.a(this, builder.build())
    }

    private fun shareText() {
        val verse = buildShareText()
        // A null or empty selection text skips the chooser, but the sheet is hidden either way.
        if (!verse.isNullOrEmpty()) {
            share(verse)
        }
        verseSheet?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun showSearchPlaceDialog() {
        // Rows are built in this order: the current book if present, then one row per part, then
        // All Books. counter advances once per row added.
        val names = ArrayList<String>()
        // `selectedIndexes` collects the row numbers of parts with no books, which the dialog then
        // shows disabled.
        val selectedIndexes = ArrayList<Int>()
        var counter = 0

        Collections.fill<Int>(selectedIndexes, -1)
        //Add current book name
        val name = navigator.currentBook()
        if (name != null) {
            val nome_bible = name.title()
            if (nome_bible != null) {
                names.add(nome_bible)
                counter++
            }
        }

        //Add part names; parts without books are disabled
        val bible = navigator.bible()
        // Example: a current book title plus two parts where the second has no books gives rows
        // [book, part 0, part 1, All Books]. `counter` ends at 4, and row 2 is disabled.
        if (bible != null) {
            for (index in bible.parts()) {
                if (index.title() == "AP") {
                    names.add("APOCRYPHA")
                } else {
                    names.add(index.title())
                }
                if (index.books().isEmpty()) {
                    selectedIndexes.add(counter)
                }
                counter++
            }
        }
        //All Books
        names.add(getString(R.string.all_books_name))
        // `counter` now equals the total number of rows and is handed to `SearchPlaceCallback`,
        // which receives the chosen row number.
        counter++
        val dialog = MaterialDialog.Builder(this)
        dialog.title("Search Place")
        dialog.items(names)
        dialog.backgroundColor(getColorCompat(if (App.settings().isLightTheme()) R.color.dialog_light else R.color.dialog_dark))
        dialog.theme(App.settings().dialogTheme())
        // The preselected row is the current `searchScope`'s ordinal.
        dialog.itemsCallbackSingleChoice(searchScope.ordinal, SearchPlaceCallback(this, counter))
        if (!selectedIndexes.isEmpty()) {
            dialog.itemsDisabledIndices(*selectedIndexes.toTypedArray())
        }
        dialog.show()
    }

    private fun showSearchTypeDialog() {
        // The three rows appear in this order, and the preselected one is `searchMode.ordinal`.
        val dialog = MaterialDialog.Builder(this)
        dialog.title("Search type")
        dialog.items(getString(R.string.simple_search), getString(R.string.regularExpression), getString(R.string.fizzy_search))
        dialog.backgroundColor(getColorCompat(if (App.settings().isLightTheme()) R.color.dialog_light else R.color.dialog_dark))
        dialog.theme(App.settings().dialogTheme())
        dialog.itemsCallbackSingleChoice(searchMode.ordinal, SearchTypeCallback(this))
        dialog.show()
    }

    private fun playChapterAudio() {
        // Does nothing until `setupAudioPlayer` has run. The navigator's chapter is 1-based and
        // the player's index 0-based, so chapter 3 becomes index 2.
        val audioPlayer = this.audioPlayer
        if (audioPlayer != null) {
            audioPlayer.a(navigator.audioList(), navigator.chapter() - 1)
            audio_control.visibility = View.VISIBLE
        }
    }

    // Brings the book and chapter pickers in line with the current position
    private fun syncPicker() {
        // The picker has its own navigator. This copies the reading position into it, rebinds both
        // lists and the tabs, and scrolls the book list to `bookIndex` and the chapter list to
        // `chapter - 1`.
        pickerNavigator!!.copyFrom(navigator)
        bookAdapter?.refresh()
        chapterAdapter?.refresh()
        bindPicker(pickerNavigator!!)
        bookList?.scrollToPosition(pickerNavigator!!.bookIndex())
        chapterList?.scrollToPosition(pickerNavigator!!.chapter() - 1)
    }

    private fun clearVerseSelection() {
        // A null or empty Bible clears only the primary adapter. Otherwise both adapters are
        // cleared, and the verse sheet is hidden in every case.
        val bible = navigator.bible()
        if (bible != null) {
            if (bible.isEmpty()) {
                primaryVerseAdapter?.clearSelection()
            } else {
                clearSelection(this.primaryVerseAdapter)
                clearSelection(this.parallelAdapter)
            }
        } else {
            primaryVerseAdapter?.clearSelection()
        }
        verseSheet?.state = BottomSheetBehavior.STATE_HIDDEN
    }


    private fun updateAudioVisibility(): Boolean {
        // Audio is offered only when the Bible has a non-blank audio URL and the current part
        // reports audio. Otherwise the play button, its progress ring and the whole control bar
        // are removed. `refreshContent` uses the result to decide how to reset the player.
        val btn = findViewById<ImageButton>(R.id.playAudio)
        val circular = findViewById<CircleBarView>(R.id.audio_progress_circular)
        val audioUrl = navigator.bible?.audioUrl
        val hasAudio = !audioUrl.isNullOrBlank() && (navigator.part?.hasAudio() ?: false)
        if (hasAudio) {
            btn.visibility = View.VISIBLE
            circular.visibility = View.VISIBLE
            resetAudioDownload()
        } else {
            btn.visibility = View.GONE
            circular.visibility = View.GONE
            findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility = View.GONE
        }
        return hasAudio
    }

    private fun resetAudioDownload() {
        // Resets the download icon and clears its tag, then lets `AudioDownloadCheckTask` set them
        // again from the actual state.
        findViewById<ImageView>(R.id.download_audio).clearColorFilter()
        findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_file_download_black)
        findViewById<ImageView>(R.id.download_audio).setTag(R.id.download_tag, null)
        Background.execute(AudioDownloadCheckTask(this))
    }

    private fun applyRecyclerPadding() {
        val res = resources
        val paddingDp = if (splitHandle == null || splitHandle?.visibility != View.GONE) {
            // Narrower padding while the split handle is shown horizontally
            if (splitHandle?.orientation == LabeledSplitHandleButton.Orientation.horizontal) 2f else 8f
        } else {
            8f
        }

        // Example at density 2: 8 dp gives a left padding of 16 px and a right padding of (16 ×
        // 1.1) = 17.6, truncated to 17 px. With a horizontal handle shown, 2 dp gives 4 px and 4
        // px.
        val left = DensityUtil.dpToPx(res, paddingDp).toInt()
        // Right padding is 10% larger than the left one
        val right = (left * 1.1f).toInt()

        // Apply left/right padding to each recycler; top and bottom are set to 0
        recycler.setPadding(left, 0, right, 0)
        recycler2.setPadding(left, 0, right, 0)
    }

    // Moves the current chapter to the front of the recent list, adding it when absent
    private fun recordRecentHistory() {
        if (navigator == null) {
            App.instance.initNavigator()
            navigator = App.instance.navigator
        }
        if (navigator.bible == null) {
            return
        }

        // An entry matches only when Bible name, book, part and chapter all agree. A match is
        // moved to the front instead of being added a second time.
        val entry = App.instance.recents.firstOrNull { x ->
            x.bibleName == navigator.bible?.name &&
            x.bookIndex == navigator.bookIndex &&
            x.partIndex == navigator.partIndex &&
            x.chapter == navigator.chapter
        }
        if (entry != null) {
            App.instance.recents.remove(entry)
            App.instance.recents.add(0, entry)
            recentAdapter?.notifyDataSetChanged()
            return
        }

        // A new entry records the primary list's first fully visible row. That value can be -1
        // when no row is fully visible.
        navigator.bible?.also { bible ->
            App.instance.recents.add(
                0, RecentData(
                    bible.name,
                    navigator.book?.name ?: "",
                    (recycler.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition(),
                    navigator.chapter,
                    navigator.partIndex,
                    navigator.bookIndex
                )
            )
        }

        recentAdapter?.notifyDataSetChanged()
    }

    private fun updateCheckBoxText() {
        // Sets `chapterChip`'s text from the display mode; any mode other than the two named falls
        // to the verse-view label.
        when (displayMode) {
            ViewMode.Simpleview ->
                chapterChip?.text = getString(R.string.topnav_side_by_side)
            ViewMode.Multiview ->
                chapterChip?.text = getString(R.string.topnav_split_screen)
            else ->
                chapterChip?.text = getString(R.string.topnav_verse_view)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.IMPORT_FILE) {
                val result = FileChooserActivity.getResult(data) ?: return
                // The name is lower-cased with `Locale.US`, so for example `X.ZBL` is accepted.
                // Any other extension returns without a message.
                if (!result.firstFilename.lowercase(Locale.US).endsWith(".yes")
                    && !result.firstFilename.lowercase(Locale.US).endsWith(".zbl")
                ) {
                    return
                }
                // The indeterminate progress dialog is handed to `ImportBibleTask` together with
                // the chosen file.
                MaterialDialog.Builder(this@MainActivity)
                    .title("Importing ...")
                    .content("Please Wait...")
                    .progress(true, 100)
                    .show()
                    .also { progressDialog ->
                        Background.execute(ImportBibleTask(this@MainActivity, result, progressDialog))
                    }

            } else if (requestCode == titleRequestCode) {
                // A missing extra gives -1, so only an index inside `titles` continues.
                val index = data?.getIntExtra(TitleActivity.extraIndexKey(), -1) ?: -1
                if (index > -1 && index < App.instance.titles.size) {
                    App.instance.titles[index].also {
                        primaryVerseAdapter?.selectedItems?.let { sparse ->
                            val size = sparse.size()
                            for (i in 0 until size) {
                                // The selection's size is compared with the size taken before the
                                // loop. If the selection changes while verses are copied, the loop
                                // throws instead of reading shifted indexes.
                                if (size == sparse.size()) {
                                    val position = sparse.keyAt(i)
                                    if (sparse.valueAt(i)) {
                                        // Each selected verse is copied with its cached HTML
                                        // cleared, while its highlight colour and note carry over.
                                        // Verses from both lists go into the same title.
                                        val v : Verse? = primaryVerseAdapter?.verses?.get(position)?.copy()
                                        v?.htmled = null
                                        v?.highlightColor = primaryVerseAdapter?.verses?.get(position)?.highlightColor!!
                                        v?.note = primaryVerseAdapter?.verses?.get(position)?.note
                                        it.verses.add(v)
                                    }
                                } else throw ConcurrentModificationException()
                            }
                        }
                        secondaryVerseAdapter?.selectedItems?.let { sparse ->
                            val size = sparse.size()
                            for (i in 0 until size) {
                                if (size == sparse.size()) {
                                    val position = sparse.keyAt(i)
                                    if (sparse.valueAt(i)) {
                                        val v : Verse? = secondaryVerseAdapter?.verses?.get(position)?.copy()
                                        v?.htmled = null
                                        v?.highlightColor = secondaryVerseAdapter?.verses?.get(position)?.highlightColor!!
                                        v?.note = secondaryVerseAdapter?.verses?.get(position)?.note
                                        it.verses.add(v)
                                    }
                                } else throw ConcurrentModificationException()
                            }
                        }
                        App.instance.saveTitle(it, null, true)
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                    }

                }
            } else if (requestCode == RequestCodes.VERSIONS) {
                // The versions screen returns OK when a file import was asked for.
                // `chooseBibleFile` then starts the chooser, whose result comes back as
                // `IMPORT_FILE`.
                chooseBibleFile()
            }
        }
    }



    override fun onBackPressed() {
        // Back closes things in a fixed order: the sliding menu (when `c()` is true), then the
        // audio sheet, the action sheet and the verse sheet. Only when all are hidden does it
        // reach the bottom navigation and exit handling. Each close resets the exit count.
        if (tocSlidder.c()) {
            tocSlidder.e()
            backPressCount = 0
        }
        else if (audioSheetBehavior != null && audioSheetBehavior!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            audioSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
        else if (actionSheet != null && actionSheet!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            actionSheet?.state = BottomSheetBehavior.STATE_HIDDEN
        }
        else if (bottomSheetBehavior != null && bottomSheetBehavior!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
        else {
            val mB = findViewById<BottomNavigationView>(R.id.navigation)
            // The bar counts as hidden when its translation is at least its own height, meaning it
            // has slid fully off screen.
            val visibleOptions: Boolean = mB.translationY >= mB.height

            // Trace: with the bar hidden, the first back shows it and sets the count to 1, and a
            // second back finishes. With the bar already visible and the count at 0, the exit
            // dialog appears and the count stays 0.
            if (visibleOptions) {
                backPressCount++
                BottomNavigationBehavior.showBottomNavigationView(mB)
            } else if(backPressCount>0) {
                finish()
            } else {
                backPressCount=0
                val builder = MaterialDialog.Builder(
                    ContextThemeWrapper(
                        this, if(App.settings().isDarkTheme()) R.style.AppDarkDialog else R.style.AppDialog
                    )
                )
                builder.content(R.string.exit_nav_desc)
                builder.positiveText(R.string.exit_nav_warning)
                builder.negativeText(2131820626)
                builder.onPositive(ExitDialogCallback(this))
                builder.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Default shared preferences come from the application object. The single editor kept in
        // `prefsEditor` is reused by many methods.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        val p = this.prefs
        if (p != null) {
            this.prefsEditor = p.edit()
            // Applied before `setContentView`. `setFullscreen` returns early when the state is
            // unchanged, and a later call in this method can override it.
            this.setFullscreen(p.getBoolean(App.fullscreenKey(), true))
        }

        setContentView(R.layout.activity_main)

        App.instance.prepare()

        MobileAds.initialize(this, getString(R.string.ad_app_id))

        // The navigator comes from the application, so the reading position outlives this
        // activity. `onDestroy` calls `release()` on it.
        navigator = App.instance.getNavigator()
        this.navigator.setActive(true)

        toolbar = findViewById<View>(R.id.verse_action_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
        }
        titleView = findViewById<View>(R.id.title) as TextView
        titleView?.setOnClickListener(TitleClickListener(this))
        splitRoot = findViewById<View>(R.id.split_container) as SwipeLinearLayout
        splitRoot.setListener(swipeListener)
        // The global layout listener is removed again at the end of `onDestroy` with the same
        // object.
        var viewTreeObserver = splitRoot.getViewTreeObserver()
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }

        splitHandle = findViewById<View>(R.id.split_handle) as LabeledSplitHandleButton
        splitHandle?.setListener(audioCallback)
        splitHandle?.setButtonPressListener(buttonPressListener)

        contentView2 = findViewById<View>(R.id.slidingmenumain) as View

        // A stored second Bible is restored here. When it is found, `hideSplitPanel` further down
        // lays out the split if the handle is not already visible.
        var bibleCode: String? = prefs?.getString(App.currentBibleKey(), null)
        if (bibleCode != null) {
            currentBible = App.instance.getBible(bibleCode)
            if (currentBible != null) {
                setActiveBible(currentBible!!)
            }
        }

        bottomNav = findViewById<View>(R.id.navigation) as BottomNavigationView
        bottomNav?.setOnNavigationItemSelectedListener(NavigationItemListener(this))

        this.navigator.setBookChangeListener(BookChangeListener(this))

        this.navigator.setChapterChangeListener(ChapterChangeListener(this))

        navigator.setVerseChangeListener(VerseChangeListener(this))

        recycler = findViewById(R.id.verserecycler)
        recycler2 = findViewById(R.id.verserecycler2)

        recycler.setHasFixedSize(true)
        recycler2.setHasFixedSize(true)

        recycler.setItemAnimator(null)
        recycler2.setItemAnimator(null)

        // Each list gets its own adapter. Stable ids let the lists keep item identity across
        // `notifyDataSetChanged`.
        primaryVerseAdapter = HighlightListAdapter(this, null)
        secondaryVerseAdapter = HighlightListAdapter(this, null)

        secondaryVerseAdapter!!.setHasStableIds(true)
        primaryVerseAdapter!!.setHasStableIds(true)

        // Each adapter is given both a click listener and a long-click listener, then a selection
        // listener. The selection listeners are what lead to the verse sheet updating.
        primaryVerseAdapter!!.setListener(PrimaryVerseClickListener(this))
        secondaryVerseAdapter!!.setListener(SecondaryVerseClickListener(this))
        primaryVerseAdapter!!.setListener(PrimaryVerseLongClickListener(this))
        secondaryVerseAdapter!!.setListener(SecondaryVerseLongClickListener(this))
        primaryVerseAdapter!!.setSelectListener(PrimaryVerseSelectListener(this))
        secondaryVerseAdapter!!.setSelectListener(SecondaryVerseSelectListener(this))

        val llm1 = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        val llm2 = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        llm1.setItemPrefetchEnabled(true)
        llm2.setItemPrefetchEnabled(true)

        // Prefetching four rows ahead of the first layout smooths the first fling.
        llm1.setInitialPrefetchItemCount(4)
        llm2.setInitialPrefetchItemCount(4)

        recycler.setLayoutManager(llm1)
        recycler2.setLayoutManager(llm2)

        recycler.setAdapter(primaryVerseAdapter)
        recycler2.setAdapter(secondaryVerseAdapter)

        // Only the primary list reports scrolling; the second list follows it through the scroll
        // message.
        recycler.addOnScrollListener(VerseScrollListener(this))

        // The sliding menu inflates the table of contents and the search panel, which the next
        // two calls look up.
        setupSlidingMenu()
        setupReadingViews()

        setupSearch()
        this.onPlaceholder()
        applyRecyclerPadding()

        // The primary Bible key falls back to the default from resources when nothing is stored,
        // or when `prefs` is null.
        bibleCode = prefs?.getString(App.primaryBibleKey(), getString(R.string.default_primary)) ?: getString(R.string.default_primary)

        navigator.setBible(App.instance.getBible(bibleCode))

        // Launch intent handling if the activity was launched with an intent it can handle.
        val intent = intent
        // A widget or view intent sets the position itself. Otherwise `restoreFromIntent` looks
        // for a position bundle and falls back to the saved scroll position.
        if (!handleIntent(intent)) {
            restoreFromIntent()
        }

        bottomSheetView2 = findViewById(R.id.action_sheet)
        // `bottomSheetBehavior` is the verse action sheet. It starts hidden, and its callback is
        // given the colour strip's scroll view.
        bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheetView2!!)
        val colorScroll: HorizontalScrollView = findViewById(R.id.color_scroll)
        val observer = BottomSheetCallback(this, colorScroll)

        isReady = resources.getBoolean(R.bool.large_screen)
        leftHandle = findViewById(R.id.split_handle1)
        // The two split handles and the header are given fixed heights in dp before their click
        // listeners are set.
        setPanelHeight(leftHandle!!, DensityUtils.dpToPx(resources, 140f))
        leftHandle!!.setOnClickListener(LeftHandleClickListener(this))
        contentView = findViewById(R.id.slidingmenumain2)
        setPanelHeight(contentView!!, DensityUtils.dpToPx(resources, 140f))
        contentView!!.setOnClickListener(RightHandleClickListener(this))
        titleView2 = findViewById(R.id.title2)
        titleView2?.setOnClickListener(BookLabelClickListener(this))

        bookNameText = findViewById(R.id.book_title1)
        bookNameText?.setOnClickListener(VersionLabelClickListener(this))

        headerView = findViewById<View>(R.id.first_icon) as View
        headerView?.let { header ->
            header.setOnClickListener(DragHandleClickListener(this))
            setPanelHeight(header, DensityUtils.dpToPx(resources, 30f))
        }

        findViewById<AppCompatButton>(R.id.share).setOnClickListener(ShareClickListener(this))
        findViewById<AppCompatButton>(R.id.fb_share).setOnClickListener(FacebookShareClickListener(this))
        findViewById<AppCompatButton>(R.id.note).setOnClickListener(NoteClickListener(this))
        findViewById<AppCompatButton>(R.id.add_to_title).setOnClickListener(AddToTitleClickListener(this))
        findViewById<AppCompatButton>(R.id.copy).setOnClickListener(CopyClickListener(this))
        findViewById<AppCompatButton>(R.id.image).setOnClickListener(ImageClickListener(this))

        audioIcon = findViewById(R.id.book_icon1)
        audioIcon?.setOnClickListener(PrevImageClickListener(this))
        audioButton = findViewById(R.id.first_book_icon)
        audioButton?.setOnClickListener(NextImageClickListener(this))

        this.bottomSheetBehavior?.let { bottomSheetB ->
            bottomSheetB.setBottomSheetCallback(observer)
            bottomSheetB.setState(BottomSheetBehavior.STATE_HIDDEN)
        }

        // The recent-chapters sheet must exist before `setupNavigation`, and `setupLayout` later
        // themes views found in these steps.
        initBottomSheet()
        setupNavigation()

        // A second fullscreen call that uses the app default. It changes nothing when that default
        // equals the state already set from preferences.
        setFullscreen(App.defaultFullscreen())

        // Builds the colour strip, applies font settings, then the theme. `applyTheme` reads views
        // through `findCachedView`, so they must already be inflated.
        setupLayout()

        // Only sets `dimRatio`. `applySplitLayout` replaces it with the stored ratio when the
        // split is laid out.
        setSplitPosition(0.5f)

        // Any stored value other than the horizontal name, including an unknown one, selects the
        // vertical orientation.
        val orientationStr: String? = prefs?.getString(App.splitOrientationKey(), LabeledSplitHandleButton.Orientation.horizontal.name)
        if (LabeledSplitHandleButton.Orientation.horizontal.name == orientationStr) {
            splitHandle?.setOrientation(LabeledSplitHandleButton.Orientation.horizontal)
        } else {
            splitHandle?.setOrientation(LabeledSplitHandleButton.Orientation.vertical)
        }

        if (currentBible != null) {
            this.hideSplitPanel()
        }

        updateTitles()

        // One second after start the handler checks whether the intro or the tutorial is still
        // due.
        mHandler.sendEmptyMessageDelayed(chapterRequestCode, 1000L)

        // The screen stays on for 600,000 ms, which is ten minutes. The hide message then clears
        // the flag, and `onResume` starts the window again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mHandler.sendEmptyMessageDelayed(hideMessage, 600000L)

        initAudioPlayer()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        // The menu's action views are laid out only after inflation, so the tutorial ids are
        // assigned 400 ms later by `MenuSetupRunnable`.
        mHandler.postDelayed(MenuSetupRunnable(this), 400L)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // A pending tutorial message would otherwise reach a destroyed activity.
        mHandler.removeMessages(partRequestCode)
        audioPlayer?.s()
        audioPlayer = null
        navigator.release()
        super.onDestroy()

        // Adapters, listeners and cached views are cleared after `super.onDestroy()`. Many
        // listener objects were built with `this`, and detaching them drops those references from
        // the views and adapters.
        recycler.setAdapter(null)
        recycler2.setAdapter(null)

        primaryVerseAdapter = null
        secondaryVerseAdapter = null

        bottomNav?.setBackgroundResource(0)

        toolbar = null
        bottomSheetView2 = null

        bookRecycler?.setAdapter(null)
        bookRecycler = null
        chapterRecycler?.setAdapter(null)
        chapterRecycler = null
        pagerRecycler?.setAdapter(null)
        pagerRecycler = null
        recentAdapter?.setListener(null)
        recentAdapter = null
        bookAdapter?.setListener(null as BookChapterAdapter.Listener?)
        verseAdapter?.setListener(null as BookChapterAdapter.Listener?)

        audioControlView?.findViewById<KenBurnsView>(R.id.hotlist_hot)?.setImageResource(0)

        tocSlidder.setSecondaryOnOpenListner(null)
        tocSlidder.setOnOpenListener(null)
        // The application-wide cache is cleared when this screen is destroyed, not only when the
        // app ends.
        App.instance.getCache().clear()

        bookAdapter = null
        verseAdapter = null

        bottomNav = null

        splitHandle?.setButtonPressListener(null)
        splitHandle = null
        leftHandle?.setOnClickListener(null)
        leftHandle = null
        contentView?.setOnClickListener(null)
        contentView = null
        subtitleText?.setOnClickListener(null)
        subtitleText = null
        keyboard?.release()
        keyboard = null
        audioButton?.setOnClickListener(null)
        audioButton = null
        prevButton?.setOnClickListener(null)
        prevButton = null
        nextButton?.setOnClickListener(null)
        nextButton = null
        bookNameText = null
        dividerView = null
        audioIcon = null
        footerView = null

        audioControlView = null
        bookNavigator = null

        // The same listener object that `onCreate` added is removed here.
        this.splitRoot.getViewTreeObserver()?.removeOnGlobalLayoutListener(layoutListener)
    }

    /**
     * If the new intent is not handled directly, its string extra is passed on
     * to the verse list after a short delay.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // `setIntent` makes the new intent the one `restoreFromIntent` reads through the
        // activity's `intent` property.
        setIntent(intent)
        if (intent == null) {
            return
        }
        if (handleIntent(intent)) {
            return
        }
        // The string extra is read under `lastBookName` and passed to `ExtraSearchRunnable` 200 ms
        // later, after the list has had time to lay out.
        val extra = intent.getStringExtra(lastBookName)
        if (extra != null) {
            recycler.postDelayed(ExtraSearchRunnable(extra, this), 200)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // The fullscreen, about and rate branches do not return, so those items also go on to
        // `super.onOptionsItemSelected`.
        when (item?.getItemId()) {

            R.id.open_search -> {
                openSearch()
                return true
            }

            R.id.action_open_strong -> {
                this.startActivity(Intent(this, StrongsActivity::class.java))
                return true
            }

            R.id.menu_item_option_select -> {
                onTitleTapped()
                return true
            }

            // Home calls `f()` and the table-of-contents item calls `g()` on the sliding menu.
            android.R.id.home -> {
                this.tocSlidder.f()
                return true
            }

            R.id.action_add_version -> {
                this.startActivityForResult(VersionsActivity.createIntent(), RequestCodes.VERSIONS)
                return true
            }

            R.id.action_fullscreen -> {
                setFullscreen(!fullscreen)
            }

            R.id.action_open_toc -> {
                this.tocSlidder.g()
                return true
            }

            R.id.action_about -> {
                this.startActivity(Intent(this, About::class.java))
            }

            R.id.menu_item_open_reading_plan -> {
                startActivity(Intent(this, ReadingPlanActivity::class.java))
                return true
            }

            R.id.action_open_notes -> {
                showNotesDialog()
                return true
            }

            R.id.am_settings -> {
                showSettingsSheet()
                return true
            }

            R.id.action_open_highlights -> {
                showHighlights()
                return true
            }

            R.id.menu_item_option_backup -> {
                this.startActivity(Intent(this, BackupActivity::class.java))
                return true
            }

            R.id.order_books -> {
                actionSheet?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                return true
            }

            R.id.menu_item_open_reading_plan -> {
                startActivity(Intent(this, ReadingPlanActivity::class.java))
                return true
            }

            R.id.action_open_notes -> {
                showNotesDialog()
                return true
            }

            R.id.am_settings -> {
                showSettingsSheet()
                return true
            }

            R.id.action_rate_us -> {
                showRateDialog(true)
            }

            R.id.action_open_highlights -> {
                showHighlights()
                return true
            }

        }
        return super.onOptionsItemSelected(item)

    }


	override fun onPause() {
		super.onPause()
		// Pending saves and syncs are dropped, and the screen may turn off while this activity is
		// paused.
		clearPendingCallbacks()
		clearKeepScreenOn()
		val mLayoutManager = recycler.layoutManager
		// The first fully visible row is the one stored. Values of 0 or below are stored as 1, so
		// -1 (no row fully visible) or 0 both become 1.
		val lastCompletelyVisibleItem = (mLayoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
		if (prefsEditor != null) {
			prefsEditor!!.putInt(App.Companion.verseIndexKey(), if (lastCompletelyVisibleItem > 0) lastCompletelyVisibleItem else 1)
			prefsEditor!!.apply()
		}
		// The front recent entry is given the same verse index before all recents are saved.
		if (App.instance.recentList().size > 0) {
			val firstelement = App.instance.recentList()[0]
			firstelement.setVerseIndex(if (lastCompletelyVisibleItem > 0) lastCompletelyVisibleItem else 1)
		}
		App.instance.saveRecents()
	}

	override fun onResume() {
		super.onResume()
		// Posting waits for the next layout pass so the scroll tasks see measured lists. The
		// second list is restored only when the handle `isShown`, which also requires its parents
		// to be visible.
		recycler.post(RecyclerScrollTask(this))
		if (splitHandle != null && splitHandle!!.isShown) {
			recycler2.post(Recycler2ScrollTask(this))
		}
		// Reposting the runnable restarts its one-second delay instead of queueing a second copy.
		mHandler.removeCallbacks(hideRunnable)
		mHandler.postDelayed(hideRunnable, 1000)
		// Notes written and backups restored meanwhile show in both lists.
		refreshAdapter(primaryVerseAdapter)
		refreshAdapter(secondaryVerseAdapter)
		val bible = navigator.getBible()
		// The download state is checked again because a download may have finished while paused.
		if (bible != null && bible.hasAudio()) {
			resetAudioDownload()
		}
		if (audioPlayer != null) {
			showToast(audioPlayer!!.p)
			if (audioPlayer!!.i()) {
				val index = audioPlayer!!.c()
				// The player's index is 0-based and `playChapterAudio` passes `chapter - 1`, so
				// `c() + 1` is the matching 1-based chapter. Example: with 50 chapters, index 10
				// moves to chapter 11, while index 49 leaves the position unchanged.
				if (index != navigator.getChapterCount() - 1) {
					navigator.moveToChapter(audioPlayer!!.c() + 1)
					navigator.refreshChapter(true, true, 0)
				}
			}
		}
		updateAudioVisibility()
		mHandler.removeMessages(hideMessage)
		// FLAG_KEEP_SCREEN_ON, cleared again by the delayed message
		window.addFlags(128)
		mHandler.sendEmptyMessageDelayed(hideMessage,
				600_000)
	}

	/**
	 * These setters let classes that build the search, sheet and table-of-contents views hand them
	 * back to this activity.
	 */
	fun setBottomsheetView(view: View?) {
		this.bottomsheetView = view
	}

	fun setSearchProgress(progress: View?) {
		this.searchProgress = progress
	}

	fun setSerchView(view: View?) {
		this.serchView = view
	}

	fun setTocView(view: View?) {
		this.tocView = view
	}

	override fun onStart() {
		super.onStart()
		// A state listener is set on each start, and `s()` is called on each stop.
		if (audioPlayer != null) {
			audioPlayer!!.a(AudioStateListener(this))
		}
	}

	override fun onStop() {
		super.onStop()
		if (audioPlayer != null) {
			audioPlayer!!.s()
		}
	}

	private fun applyReadingSettings() {
		// Font size defaults to 15 and line spacing to 1.0 when nothing is stored. Both lists get
		// the same size, typeface and spacing.
		val textSize = prefs?.getInt(App.Companion.fontSizeKey(), 15)
		val lineSpacing = prefs?.getFloat(App.Companion.lineSpacingKey(), 1.0f)
		if (primaryVerseAdapter != null) {
			primaryVerseAdapter!!.applyStyle(textSize!!.toFloat(),
					App.instance.getTypeface(App.Companion.fontName()), lineSpacing!!)
		}
		if (secondaryVerseAdapter != null) {
			secondaryVerseAdapter!!.applyStyle(textSize!!.toFloat(),
					App.instance.getTypeface(App.Companion.fontName()), lineSpacing!!)
		}
		this.bookAdapter?.applyTypeface(App.instance.getTypeface(App
				.Companion.fontName()))
		this.bookAdapter?.notifyDataSetChanged()
		bibleState?.setTheme(App.Companion.fontName())
		this.newTestamentTab?.typeface = App.instance.getTypeface(App.Companion.fontName())
		this.firstPartTitle?.typeface = App.instance.getTypeface(App.Companion.fontName())
		this.footerText?.typeface = App.instance.getTypeface(App.Companion.fontName())
	}

	private fun launchTitleScreen() {
		startActivity(Intent(this, TitleActivity::class.java))
	}

	private fun clearKeepScreenOn() {
		window.clearFlags(128)
	}

	private fun closeToc() {
		tocSlidder.e()
	}

	private fun collapseSplitView() {
		// A handle that is already `GONE` means the split is collapsed, so nothing is repeated.
		if (splitHandle != null && splitHandle!!.visibility == View.GONE) {
			return
		}
		this.splitHandle?.visibility = View.GONE
		this.recycler2.visibility = View.GONE
		val lp = recycler.layoutParams
		lp?.width = LinearLayout.LayoutParams.MATCH_PARENT
		lp?.height = LinearLayout.LayoutParams.MATCH_PARENT
		recycler.layoutParams = lp
		this.titleView?.visibility = View.INVISIBLE
		this.headerView?.visibility = View.VISIBLE
		// Removing the split key records the single-list layout for later launches.
		prefsEditor?.remove(App.Companion.splitKey())
		prefsEditor?.apply()
		// A value of 0.5 is never near an edge, so `animateBottomBar` hides `contentView2`.
		animateBottomBar(0.5f)
		applyRecyclerPadding()
	}

	private fun applySplitLayout() {
		splitHandle?.visibility = View.VISIBLE
		// A missing ratio reads as `Float.MIN_VALUE`, which counts as near an edge and becomes
		// 0.5. The fallback of 0.5 applies only when `prefs` itself is null.
		dimRatio = prefs?.getFloat(App.Companion.splitRatioKey(), Float.MIN_VALUE) ?: 0.5f
		// Any ratio below 0.06 or above 0.94 resets to 0.5 in either orientation. The edge test is
		// the stricter bound only for vertical handles.
		if (isAtEdge(dimRatio)) {
			dimRatio = 0.5f
		} else if (dimRatio > 0.94f) {
			dimRatio = 0.5f
		} else if (dimRatio < 0.06f) {
			dimRatio = 0.5f
		}
		val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dragger_length)
		if (splitHandle?.orientation == LabeledSplitHandleButton
						.Orientation.vertical) {
			splitRoot.setOrientation(LinearLayout.VERTICAL)
			// Example: a 1,200 px tall container with a 48 px handle and a ratio of 0.3 gives the
			// primary list (1,200 - 48) × 0.3 = 345.6, truncated to 345 px. Before the first
			// layout the size reads 0.
			val height = ((splitRoot.height - dimensionPixelSize) * dimRatio).toInt()
			val lp = recycler.layoutParams
			if (lp != null) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT
				lp.height = height
				recycler.layoutParams = lp
			}
			recycler2.visibility = View.VISIBLE
			val handle = splitHandle
			if (handle != null) {
				val lp2 = handle.layoutParams
				if (lp2 != null) {
					lp2.width = ViewGroup.LayoutParams.MATCH_PARENT
					lp2.height = dimensionPixelSize
					(lp2 as LinearLayout.LayoutParams).bottomMargin = 0
					handle.layoutParams = lp2
				}
			}
		} else {
			splitRoot.setOrientation(LinearLayout.HORIZONTAL)
			// The horizontal case splits the width the same way. The handle also gets a bottom
			// margin of one divider height, which the vertical case sets to 0.
			val width = ((splitRoot.width - dimensionPixelSize) * dimRatio).toInt()
			val lp = recycler.layoutParams
			if (lp != null) {
				lp.width = width
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT
				recycler.layoutParams = lp
			}
			recycler2.visibility = View.VISIBLE
			val handle = splitHandle
			if (handle != null) {
				val lp2 = handle.layoutParams
				if (lp2 != null) {
					lp2.width = dimensionPixelSize
					lp2.height = ViewGroup.LayoutParams.MATCH_PARENT
					(lp2 as LinearLayout.LayoutParams).bottomMargin = resources.getDimension(R.dimen.divider_height).toInt()
					handle.layoutParams = lp2
				}
			}
		}
	}

	private fun copyVerses() {
		// A missing adapter counts as having a selection. Both lists with selections are copied
		// together; otherwise only the one with a selection is. When neither has any, nothing is
		// copied but the toast still shows.
		if (primaryVerseAdapter == null || primaryVerseAdapter!!.selectedCount() != 0) {
			if (secondaryVerseAdapter == null || secondaryVerseAdapter!!.selectedCount() != 0) {
				val data = StringBuilder()
				copyToClipboard(this,
						data.append(primaryVerseAdapter
								?.buildText(navigator, navigator.getBible()!!))
								.append("\n")
								.append(secondaryVerseAdapter?.buildText(navigator, currentBible!!))
								.append("\n").append(getString(R.string.app_name)).toString())
			} else {
				val data = StringBuilder()
				copyToClipboard(this, data.append(primaryVerseAdapter
						?.buildText(navigator, navigator.getBible()!!)).append("\n").append(
						getString(R.string.app_name)).toString())
			}
		} else if (secondaryVerseAdapter == null || secondaryVerseAdapter!!.selectedCount() != 0) {
			// The second list's text is built against `currentBible`, the second Bible, while the
			// primary list's text uses the navigator's Bible.
			val data = StringBuilder()
			copyToClipboard(this, data.append(secondaryVerseAdapter
					?.buildText(navigator, currentBible!!)).append("\n").append(getString(R.string.app_name)).toString())
		}

		bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
		val toast = Toast
				.makeText(this, "Verses Copied !!", Toast.LENGTH_SHORT)
		toast.show()
	}

	private fun hideAudioControls() {
		val audioView = findViewById<AutoHideLinearLayout>(R.id.audio_control)
		// Only a visible control bar is faded out, over 500 ms. `AudioHideListener` handles the
		// end of the fade.
		if (audioView.isShown) {
			audioView.animate().alpha(0f).setDuration(500).setListener(AudioHideListener(this))
		}
	}

	private fun currentVerse(): Verse? {
		// The primary list's selection wins. The second list is used only when the primary has
		// none, and null is returned when neither has any.
		if (primaryVerseAdapter != null && primaryVerseAdapter!!.selectedCount() == 0) {
			if (secondaryVerseAdapter != null && secondaryVerseAdapter!!.selectedCount() == 0) {
				return null
			}
			return secondaryVerseAdapter!!.selectedVerse()
		}
		return primaryVerseAdapter!!.selectedVerse()
	}

	private fun hideKeyboard() {
		val imm = getSystemService(
				Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val view = currentFocus
		if (view != null) {
			imm.hideSoftInputFromWindow(view.windowToken, 0)
		}
		// The custom keyboard, when one was built, is hidden along with the system keyboard.
		keyboard?.visibility = View.GONE
	}

	private fun setupColorBar() {
		// The swatch colours are resource ids. Each one is resolved to a real colour when its
		// `CircleView` is built below.
		colors = intArrayOf(R.color.highlight_color, R.color.amber_colorPrimaryDark, R.color.special_color6, R.color.orange_colorPrimary, R.color.green_colorPrimary, R.color.pink_color_1, R.color.pink_color_2, R.color.dark_yellow_color, R.color.red_colorPrimary, R.color.blue_colorPrimary, R.color.indigo_colorPrimary, R.color.purple_colorPrimary, R.color.yellow_colorPrimary)
		val colorbar = findViewById<View>(R.id.color_bar) as LinearLayout
		val paramsToggle = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)
		// One layout params object is shared by every child of the strip, giving each an 8 dp side
		// margin and vertical centring.
		paramsToggle.leftMargin = DensityUtils.dpToPx(resources, 8f)
		paramsToggle.rightMargin = DensityUtils.dpToPx(resources, 8f)
		paramsToggle.gravity = Gravity.CENTER_VERTICAL
		val isCircle = resources.getBoolean(R.bool.circle_color_view)
		val font = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
		val map = TextView(this)
		map.setBackgroundResource(2131231049)
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(map, 0, R.drawable.ic_layers_black_24dp, 0, 0)
		map.textSize = 11.0f
		map.setTextColor(Color.BLACK)
		map.setText(R.string.map)
		map.typeface = font
		map.setOnClickListener(FirstButtonClickListener(this))
		map.isClickable = true
		subtitleText = TextView(this)
		subtitleText!!.setBackgroundResource(2131231049)
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(subtitleText!!, 0, R.drawable.language, 0, 0)
		subtitleText!!.textSize = 11.0f
		subtitleText!!.setTextColor(Color.BLACK)
		subtitleText!!.text = "Strong's"
		subtitleText!!.typeface = font
		subtitleText!!.setOnClickListener(StrongsClickListener(this))
		subtitleText?.isClickable = true
		subtitleText?.id = tutorialTargetTwo

		val palette = TextView(this)
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(palette, 0, R.drawable.color_lens_black_24dp, 0, 0)
		palette.setBackgroundResource(2131231049)
		palette.textSize = 11.0f
		palette.setTextColor(Color.BLACK)
		palette.isClickable = true
		palette.typeface = font
		palette.setText(R.string.color)
		palette.setOnClickListener(SecondButtonClickListener(this))
		// A circle with colour 0 is the custom-colour button. It comes after the Strong's, colour
		// and map buttons, and before the swatches.
		val ph = CircleView(this, null)
		ph.setColor(0)
		ph.setBackgroundResource(2131231049)
		ph.setCircle(isCircle)
		ph.setOnClickListener(CustomColorClickListener(this))
		ph.isClickable = true
		colorbar.addView(subtitleText, paramsToggle)
		colorbar.addView(palette, paramsToggle)
		colorbar.addView(map, paramsToggle)
		colorbar.addView(ph, paramsToggle)
		val availableColors = colors
		for (color in availableColors) {
			val v = CircleView(this, null)
			v.setCircle(isCircle)
			// Only the swatch for the second colour gets the `maxDuration` id.
			if (color == colors[1]) {
				v.setId(maxDuration)
			}
			v.setBackgroundResource(2131231049)
			v.setColor(ContextCompat.getColor(this, color))
			v.setOnClickListener(ColorSwatchClickListener(this))
			v.isClickable = true
			colorbar.addView(v, paramsToggle)
		}
	}


    private fun initBottomSheet() {
        val footer = findViewById<View>(2131296709) as TextView
        footer.typeface = App.instance.loadTypeface(App.typefaceName())
        bottomSheetView = findViewById<View>(2131296708) as View
        actionSheet = BottomSheetBehavior.from<View>(bottomSheetView)
        // State 5 is `STATE_HIDDEN` in `BottomSheetBehavior`, so the recent sheet starts hidden
        // with a 240 dp peek height.
        actionSheet?.state = 5
        actionSheet?.peekHeight = dpToPx(resources, 240f)
        pagerRecycler = findViewById<View>(2131296707) as RecyclerView
        prevButton = findViewById<View>(R.id.close_button) as View
        overlayView = findViewById<View>(R.id.main_content) as View
        prevButton?.setOnClickListener(SheetCloseClickListener(this))
        overlayView?.setOnClickListener(SheetOverlayClickListener(this))
        pagerRecycler?.layoutManager = LinearLayoutManager(App.instance)
        // The adapter is built over the application's recent items, and `recordRecentHistory`
        // calls `notifyDataSetChanged` on it.
        recentAdapter = RecentAdapter(this, App.instance.recentItems())
        pagerRecycler?.adapter = recentAdapter
        recentAdapter?.setOnItemClickListener(TocItemSelectListener(this))
        bottomSheetView!!.visibility = View.VISIBLE
    }

    private fun setupSearch() {
        val searchInput = findViewById<EditText>(R.id.search_input_field)
        footerView = findViewById<View>(2131296768) as View
        val isAmharic = packageName == "com.fynsystem.amharic_bible"
        val locale = "nkjv"
        // The custom keyboard is created only for one package name or when `BibleUtils` reports
        // the Bible's script as Ethiopic. Otherwise `keyboard` stays null and the later
        // `keyboard?.` calls do nothing.
        if (isAmharic || locale == "tigrigna" || locale == "amharic_orthodox" ||
            BibleUtils.usesEthiopicScript(navigator.bible)
        ) {
            val frameLayout: FrameLayout = findViewById(R.id.customKeyboardContainer)
            keyboard = CustomKeyboardView(this)
            keyboard?.attachTo(searchInput, null, true)
            frameLayout.addView(
                keyboard,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
            )
        }
        searchInput.setOnEditorActionListener(SearchEditorActionListener(this, searchInput))
        // The chips let the user pick the Bible, the search mode and the search scope. Each chip
        // has a click listener and a close-icon listener.
        bookChip = findViewById<View>(2131296760) as Chip
        bookChip?.let { chip ->
            chip.text = navigator.bible?.metadata?.name + "  ▼"
            chip.setOnCloseIconClickListener(BookChipCloseListener(this))
            chip.setOnClickListener(BookChipClickListener(this))
        }
        chapterChip = findViewById<View>(2131296767) as Chip
        chapterChip?.let { chip ->
            updateCheckBoxText()
            chip.setOnCloseIconClickListener(ChapterChipCloseListener(this))
            chip.setOnClickListener(ChapterChipClickListener(this))
        }
        checkBox = findViewById<View>(2131296765) as Chip
        checkBox?.let { chip ->
            setCheckBoxText(getString(R.string.whole_bible))
            chip.setOnClickListener(WholeBibleChipClickListener(this))
            chip.setOnCloseIconClickListener(WholeBibleChipCloseListener(this))
        }
        val searchButton: View = findViewById(R.id.go_search_btn)
        searchButton.setOnClickListener(SearchButtonClickListener(this, searchInput))
        // The empty view is shown by `EmptyRecyclerView` while the result adapter holds no rows.
        val searchRecyclerView: EmptyRecyclerView = findViewById(R.id.search_recycler)
        searchRecyclerView.layoutManager = LinearLayoutManager(this, 1, false)
        bibleState = SearchResultAdapter(applicationContext, ArrayList<Verse>())
        bibleState?.setOnItemClickListener(SearchResultClickListener(this))
        searchRecyclerView.isNestedScrollingEnabled = false
        searchRecyclerView.adapter = bibleState
        val emptyView = findViewById<TextView>(R.id.search_empty_view)
        searchRecyclerView.setEmptyView(emptyView)
        findViewById<Chip>(R.id.smart_search).setOnCloseIconClickListener(NoticeClickListener(this))
        // The empty view's message is set from the smart-search chip's state at setup;
        // `SmartSearchCheckedListener` handles later changes.
        if (findViewById<Chip>(R.id.smart_search).isChecked) {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is ON"
        } else {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is OFF"
        }
        findViewById<Chip>(R.id.smart_search)
            .setOnCheckedChangeListener(SmartSearchCheckedListener(this))
        dividerView = findViewById<View>(2131296763)
    }

    private fun showSettingsSheet() {
        // Makes sure an editor exists before the sheet's listener writes settings through it.
        if (prefsEditor == null) {
            prefsEditor = prefs?.edit()
        }
        val bottomSheet = SettingsBottomSheet()
        bottomSheet.setListener(SettingsSheetListener(this))
        bottomSheet.show(supportFragmentManager, "settings_bottom_sheet")
    }

    private fun setupSlidingMenu() {
        tocSlidder = SlidingMenu(this)
        tocSlidder.setBackgroundResource(0)
        // The menu is attached with mode 2, so it has both a primary and a secondary side.
        // `setMenu` and `setSecondaryMenu` inflate the table of contents and the search panel that
        // the next setup calls look up.
        tocSlidder.attachToActivity(this, 1)
        tocSlidder.setMode(2)
        tocSlidder.setMenu(2131493031)
        tocSlidder.setBehindOffsetRes(2131165489)
        tocSlidder.setShadowDrawable(R.drawable.sliding_menu_shadow)
        tocSlidder.setShadowWidthRes(2131165487)
        tocSlidder.setSecondaryMenu(2131493018)
        tocSlidder.setFadeEnabled(true)
        tocSlidder.setFadeDegree(0.35f)
        tocSlidder.setOnClosedListener(TocClosedListener(this))
        // `a()` is given the split handle and the verse sheet's view.
        tocSlidder.a(splitHandle)
        tocSlidder.a(bottomSheetView2)
        tocSlidder.setSecondaryShadowDrawable(R.drawable.slidingtable_shadow_norm)
        tocSlidder.setSecondaryOnOpenListner(TocSecondaryOpenListener(this))
    }

    private fun setupReadingViews() {
        audioControlView = findViewById<View>(2131296874) as View
        chapterText = findViewById<View>(2131296845) as TextView
        val referenceText = findViewById<View>(2131296908) as TextView
        // The last-verse panel shows the verse App reports as last read, with markup stripped the
        // same way as in `showPanelVerseFor`.
        val verse = App.instance.lastVerse(false)
        if (verse != null) {
            currentVerse = verse
            chapterText?.text =
                fromHtml(verseMarkupRegex().replace(verse.verse, ""))
            referenceText.text = formatReference(verse)
        }
        val prevBtn = findViewById<View>(2131296262) as View
        val nextBtn = findViewById<View>(2131296662) as View
        val continueBtn = findViewById<View>(2131296777) as View
        prevBtn.setOnClickListener(PrevVerseClickListener(this))
        nextBtn.setOnClickListener(NextVerseClickListener(this))
        continueBtn.setOnClickListener(ContinueReadingClickListener(this))
        bookRecycler = findViewById<View>(R.id.book_collection_view) as RecyclerView
        chapterRecycler = findViewById<View>(R.id.book_recycler_view) as RecyclerView
        chapterRecycler!!.setHasFixedSize(true)
        bookRecycler!!.setHasFixedSize(true)
        bookRecycler?.layoutManager = LinearLayoutManager(this, 1, false)
        chapterRecycler?.layoutManager = LinearLayoutManager(this, 1, false)
        val bible = navigator.bible
        val partIndex = navigator.partIndex
        val bookIndex = navigator.bookIndex
        val chapterIndex = navigator.chapterIndex
        // The picker gets a separate navigator built from the reading position. Browsing parts and
        // books there leaves the reading navigator alone until a chapter is chosen.
        bookNavigator = Navigator(bible, partIndex, bookIndex, chapterIndex)
        bookAdapter = BookChapterAdapter(bookNavigator!!)
        // Both picker adapters share the same navigator. The second one is built with `false`.
        verseAdapter = BookChapterAdapter(bookNavigator!!, false)
        verseAdapter?.setHasStableIds(true)
        bookAdapter?.setHasStableIds(true)
        verseAdapter?.setTypeface(App.instance.loadTypeface(""))
        bookAdapter?.setTypeface(App.instance.loadTypeface(""))
        verseAdapter?.setOnItemClickListener(VerseSelectListener(this))
        bookRecycler?.adapter = bookAdapter
        chapterRecycler?.adapter = verseAdapter
        firstPartTitle = findViewById<View>(2131296664) as TextView
        newTestamentTab = findViewById<View>(2131296655) as TextView
        footerText = findViewById<View>(2131296318) as TextView
        // Part 0 selects the first tab; any other part index selects the second tab.
        if (navigator.partIndex == 0) {
            firstPartTitle?.isSelected = true
            newTestamentTab?.isSelected = false
        } else {
            newTestamentTab?.isSelected = true
            firstPartTitle?.isSelected = false
        }
        firstPartTitle?.setOnClickListener(OldTestamentTabClickListener(this))
        newTestamentTab?.setOnClickListener(NewTestamentTabClickListener(this))
        footerText?.setOnClickListener(ThirdPartTabClickListener(this))
        // The third tab is only shown when the bible has a third part with books in it
        footerText?.visibility =
            if ((navigator.bible?.parts?.size ?: 0) > 2 && navigator.bible?.parts!![2].books.size > 0)
                View.VISIBLE else View.GONE
        val kenBurnsView = findViewById<KenBurnsView>(R.id.kenburns_view)
        // The Ken Burns background moves with 13-second transitions at a constant speed.
        val interpolator = LinearInterpolator()
        kenBurnsView.setTransitionGenerator(
            RandomTransitionGenerator(13000L, interpolator))
        loadBackgroundImage()
    }

    private fun openNotes() {
        // The app-wide verse selection is emptied before the notes screen opens.
        App.instance.verseSelection().clear()
        startActivity(Intent(applicationContext, NoteVieweActivity::class.java))
    }

    private fun navigateBack() {
        navigator.back()
    }

    private fun openImageCreator() {
        App.instance.verseSelection().clear()
        // Without a selected verse nothing is started.
        val currentVerse = getCurrentVerse() ?: return
        App.instance.setSelectedVerse(currentVerse)
        startActivity(Intent(this, ImageCreaterActivity::class.java))
    }

    @Synchronized
    private fun updateBottomSheetState() {
        // Trace: with any verse selected in either list, the sheet ends at state 3
        // (`STATE_EXPANDED`). With none selected, a shown sheet goes to 5 (`STATE_HIDDEN`), and a
        // hidden one stays hidden.
        var totalCount = primaryVerseAdapter?.selectedCount() ?: 0
        totalCount += secondaryVerseAdapter?.selectedCount() ?: 0
        refreshSheetState()
        val behavior = bottomSheetBehavior
        if (behavior != null) {
            if (behavior.state != 5 && totalCount == 0) {
                behavior.state = 5
            } else if (behavior.state == 3 || totalCount <= 0) {
                if (totalCount > 0) {
                    behavior.state = 3
                }
            } else {
                behavior.state = 3
            }
        }
    }

    private fun showBibleInfo() {
        // Opens the Bible info for the second Bible. `showVerseInfo` below does the same for the
        // primary Bible with a different callback.
        showBibleDialog(
            this,
            false,
            currentBible?.key,
            BibleInfoCallback(this))
    }

    private fun closeTableOfContents() {
        tocSlidder.f()
        App.instance.verseSelection().clear()
    }

    private fun showVerseInfo() {
        showBibleDialog(
            this,
            false,
            navigator.bible?.key,
            BibleInfoDialogCallback(this))
    }

    @SuppressLint("SetTextI18n")
    private fun restoreScrollPosition() {
        val preferences = prefs
        if (preferences != null) {
            // Reloads the chapter and updates the navigator, then scrolls to the saved row 400 ms
            // later, once the new rows are laid out. A saved value of 0 leaves the list at the
            // top.
            val savedPosition = preferences.getInt(App.scrollPositionKey(), 0)
            refreshChapter(true)
            navigator.update(false, true, 0)
            if (savedPosition > 0) {
                recycler.postDelayed(ScrollRestoreRunnable(savedPosition, this), 400L)
            }
        }
    }


    /** Restore the Bible position passed in the launch intent. */
    private fun restoreFromIntent() {
        if (navigator == null) {
            navigator = App.instance.navigator
        }

        // The bundle's int array must hold at least four entries, which become the four arguments
        // of `setPosition`.
        val bundle: Bundle? = intent.getBundleExtra("bundle")
        val selectedPos: IntArray? = if (bundle != null) {
            bundle.getIntArray(BUNDLE_KEY)
        } else {
            null
        }

        if (bundle != null && selectedPos != null) {
            // Set main panel to the saved position
            navigator.setPosition(selectedPos[0], selectedPos[1], selectedPos[2], selectedPos[3])
            updateTitles()
            // Scroll to the requested verse
            val verseIndex = intent.getStringExtra(TEXT_EXTRA_KEY)
            // The verse text extra is scrolled to 200 ms after the position is set, giving the
            // list time to load.
            if (verseIndex != null) {
                recycler.postDelayed(ScrollToVerseTask(verseIndex, this), 200)
            }
        } else {
            // No position passed — restore the saved one
            restoreScrollPosition()
        }
    }

    /** Persist current book/chapter/verse position. */
    private fun saveNavigationState() {
        // Uses a fresh editor from `prefs` rather than `prefsEditor`. Without a Bible, the default
        // Bible id from resources is stored.
        prefs?.edit()?.run {
            putInt(App.bookKey, navigator.getBookNumber())
            putInt(App.chapterKey, navigator.chapter)
            putInt(App.verseKey, navigator.verse)
            putString(App.bibleKey, navigator.bible?.bibleId ?: getString(R.string.default_bible_id))
            apply()
        }
    }

    /** Open the NoteActivity for the current verse. */
    private fun openNote() {
        // The primary list wins when it has a selection. The second list is used only when the
        // primary has none and the second has one. With no selection nothing opens, but the sheet
        // is hidden either way.
        App.instance.selectionPopup.dismiss()
        val primary = getLeftSelection()
        val secondary = getRightSelection()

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

        bottomSheetBehavior?.setState(5)
    }

    /** Open the book/chapter selection activity. */
    private fun openTitleActivity() {
        App.instance.selectionPopup.dismiss()
        val intent = Intent(this, TitleActivity::class.java)
        // This action makes the title screen return a chosen index, which `onActivityResult` uses
        // to add the selected verses to that title.
        intent.action = TitleActivity.selectAction
        startActivityForResult(intent, titleRequestCode)
    }

    /** Show the intro dialog once and remember that it was shown. */
    private fun showIntroDialog() {
        // Returns when the intro was already shown, or when no preferences exist.
        if (prefs == null || prefs!!.getBoolean(App.introShownKey, false)) return

        val s = MaterialDialog.Builder(this).apply {
            backgroundColor(getColorCompat(if (App.settings.isDarkTheme) R.color.hottieGlossySmall else R.color.hottieColorful))
            contentColor(App.settings.dialogColor)
            content(R.string.intro_message, true)
            positiveText(R.string.intro_dismiss)
            negativeText(R.string.closeString)
            onPositive(DialogClickListener(this@MainActivity))
        }
        s.show()

        // The flag is stored as soon as the dialog shows, not when it is dismissed.
        if (prefsEditor != null) {
            prefsEditor?.putBoolean(App.introShownKey, true)?.apply()
        }
    }

    /** Refresh the Bible name labels across UI components. */
    fun updateTitles() {
        // The same short name of the primary Bible goes to the title, header, first handle label
        // and Bible chip. The second handle label carries the second Bible's name, with arrows
        // pointing at each list.
        titleView?.let { it.text = navigator.bible?.metadata?.shortName }
        headerView?.let { (it as AppCompatTextView).text = navigator.bible?.metadata?.shortName }
        splitHandle?.let { it.label1 = "▲ ${navigator.bible?.metadata?.shortName}" }
        splitHandle?.let { it.label2 = "${currentBible?.metadata?.shortName} ▼" }
        bookChip?.let { it.text = navigator.bible?.metadata?.shortName }
    }

    /**
     * Left is the primary list's adapter and right is the second list's adapter.
     */
    fun getLeftSelection(): HighlightListAdapter? = primaryVerseAdapter

    fun getRightSelection(): HighlightListAdapter? = secondaryVerseAdapter

    fun getBottomNavigation(): BottomNavigationView? = bottomNav

    fun getAudioErrorView(): TextView? = titleView2

    fun getPreferences(): SharedPreferences? = prefs

    fun getPreferencesEditor(): SharedPreferences.Editor? = prefsEditor

    fun getDividerView(): View? = dividerView

    /** Build the text of the selected verses from one or both panels. */
    fun buildSelectionText(): String? {
        // The local names are swapped: `primary` holds the second list's adapter and `secondary`
        // holds the primary list's.
        val primary = secondaryVerseAdapter
        val secondary = primaryVerseAdapter

        // When both lists are missing or have selections, the result is "(primary short
        // name)primary text", a blank line, then "(second short name)second text".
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
            // Otherwise the primary list's text is used when it has a selection; failing that, the
            // second list's text, or "".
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
        // The orientation is stored on every call, before the visibility check.
        prefsEditor?.putString(
            App.splitOrientationKey,
            splitHandle?.orientation?.name
        )
        prefsEditor?.apply()

        // Nothing to tear down while the handle is visible
        if (splitHandle?.visibility == View.VISIBLE) return

        // Reached only when the handle is not visible. `resetSplitState` lays out both lists and
        // fills the second one, then the title and header are hidden.
        resetSplitState()
        applyRecyclerPadding()
        titleView?.visibility = View.INVISIBLE
        headerView?.visibility = View.GONE
    }

    /** Toggle the split panel. */
    fun onTitleTapped() {
        // Trace: a visible handle collapses to one list. A hidden handle with no second Bible
        // opens the Bible info dialog. A hidden handle with a second Bible goes through
        // `hideSplitPanel`, which shows the split.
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
        // The toast sits 80 px below the top. Its view can be null, hence the safe call before
        // styling it.
        val toast = Toast.makeText(this, s, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 80)
        toast.view?.setBackgroundResource(R.drawable.toast_background_dark)
        toast.show()
    }

    // ══════════════════════════════════════════════════════════════
    // Search
    // ══════════════════════════════════════════════════════════════

    /** Put the query into the search field and run the search. */
    private fun openSearch(query: String) {
        // `g()` is called on the sliding menu, then the query is put in the field and only the
        // smart-search job is launched, not `runSearch`.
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
        // Trace: with a horizontal handle, 0.02 is near an edge, so `contentView2` is shown. 0.5
        // is not near an edge, so it is hidden. When the view is already in the wanted state, no
        // transition runs.
        val show = isAtEdge(offset)

        if (show && contentView2!!.visibility == View.VISIBLE ||
            !show && contentView2!!.visibility == View.GONE
        ) return

        // Ordering 0 is `ORDERING_TOGETHER`, so the bounds change and the fade run at the same
        // time over 160 ms.
        TransitionManager.beginDelayedTransition(
            findViewById<View>(ShareIds.cd_parent) as FrameLayout,
            TransitionSet()
                .addTransition(ChangeBounds())
                .addTransition(Fade())
                .setDuration(160)
                .setOrdering(0)
                .setInterpolator(AccelerateDecelerateInterpolator())
        )

        contentView2!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Update the audio player UI for the given playback state. */
    private fun updateAudioState(stateEvent: Int) {
        // Each state sets the play or pause icon, the loading spinner, the status text and the
        // circular progress. Unknown states only clear the text and reset the circle.
        when (stateEvent) {
            6 -> {
                findViewById<PlayPauseView>(ShareIds.play_pause).showPause()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.VISIBLE
                findViewById<TextView>(ShareIds.audio_error).text = "Buffering"
                // The "Buffering" branch fixes the circle at 67 and sets it running.
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    setProgress(67f); setRunning(true)
                }
            }

            3 -> {
                findViewById<PlayPauseView>(ShareIds.play_pause).showPause()
                findViewById<CircleBarView>(ShareIds.audio_loading_progress).visibility = View.INVISIBLE
                resetAudioDownload()
                findViewById<TextView>(ShareIds.audio_error).text = "playing..."
                findViewById<CircleBarView>(ShareIds.audio_progress_circular).apply {
                    // In the playing state and in states 1 and 2, the circle copies the seek bar's
                    // current progress.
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


    private fun updateIconTints(event: ThemePreset) {
        // Icon drawables take the theme's icon colour, and the audio and search buttons take its
        // accent colour.
        val iconColor = event.iconColor()
        val accentColor = event.accentColor()

        bookNameText?.let { title -> for (drawable in TextViewCompat.getCompoundDrawablesRelative(title)) DensityUtil.tint(drawable, iconColor) }
        for (drawable in TextViewCompat.getCompoundDrawablesRelative(findViewById<TextView>(R.id.bottom_title))) DensityUtil.tint(drawable, iconColor)

        // The button tints are posted 600 ms later, after other styling has run, so the accent
        // colour is applied last.
        audioIcon?.let { it.postDelayed(AudioIconTint(it, accentColor), 600) }
        audioButton?.let { it.postDelayed(AudioButtonTint(it, accentColor), 600) }
        findViewById<ImageButton>(R.id.playAudio)?.let { it.postDelayed(PlayButtonTint(it, accentColor), 600) }
        findViewById<ImageButton>(R.id.go_search_btn)?.let { it.postDelayed(SearchButtonTint(it, accentColor), 600) }

        toolbar?.let { bar ->
            DensityUtil.tint(bar.overflowIcon, iconColor)
            DensityUtil.tint(bar.navigationIcon, iconColor)
            val menu = bar.menu
            menu.findItem(R.id.menu_search)?.icon?.let {
                DensityUtil.tint(it, iconColor)
                bar.invalidateDrawable(it)
            }
            menu.findItem(R.id.menu_command_abbreviation)?.icon?.let {
                DensityUtil.tint(it, iconColor)
                bar.invalidateDrawable(it)
            }
            menu.findItem(R.id.menu_download_ogg)?.icon?.let {
                DensityUtil.tint(it, iconColor)
                bar.invalidateDrawable(it)
            }
            menu.findItem(R.id.menu_about)?.icon?.let {
                DensityUtil.tint(it, iconColor)
                bar.invalidateDrawable(it)
            }
        }

        bottomNav?.run {
            // Light text on dark backgrounds, dark otherwise; the icons keep their own colours
            val itemTint = if (ColorUtils.calculateLuminance(BibleUtils.themeColor(App.theme(), 35)) <= 0.4f) Color.WHITE else Color.BLACK
            itemTextColor = ColorStateList.valueOf(itemTint)
            // A null tint list leaves the navigation icons in their own colours.
            itemIconTintList = null
        }

        // The book name text takes the icon colour scaled by 0.9.
        bookNameText?.textColor = DensityUtil.scaleColor(iconColor, 0.9f)
    }

    private fun launchSearchJob(s1: String) {
        // Old smart-search results are cleared before the new job starts, and the handler is given
        // the query.
        val resultHandler = SmartSearchResultHandler(this, s1)
        bibleState?.clear()
        doAsync(task = SmartSearchTask(this, s1, resultHandler))
    }

    @SuppressLint("ResourceType")
    private fun showColorPicker(event: ThemePreset) {
        // The theme's colours are worked out off the main thread by `ThemeColorTask`.
        doAsync(task = ThemeColorTask(this, event))
    }

    private fun updateTabSelection(xa: Navigator) {
        // Part indexes 0, 1 and 2 select the first, second and third tab. Any other value leaves
        // every tab unselected.
        newTestamentTab?.setSelected(xa.selectedPart() == 1)
        firstPartTitle?.setSelected(xa.selectedPart() == 0)
        footerText?.setSelected(xa.selectedPart() == 2)
    }

    private fun showHighlightDialog(verse: Verse, adapter: HighlightListAdapter) {
        // The highlight list and colour are copied before the dialog opens. The dismiss callback
        // receives these original values alongside the verse, which the dialog may change.
        val selected = ArrayList(verse.highlights)
        val highlightColor = verse.highlightColor

        // Chip Dialog

        val chipView = LayoutInflater.from(ContextThemeWrapper(MainActivity@ this, if (App.theme().isDarkTheme()) R.style.Theme_Dialog_Dark else R.style.Theme_Dialog)).inflate(R.layout.layout_chip_group, null as ViewGroup?)
        val chipList = chipView.findViewById<ChipGroup>(R.id.chipList)
        val chipMessage = chipView.findViewById<MultiHighlightTextView>(R.id.chip_dialog_message)
        chipMessage.setSpannableFactory(HighlightSpannableFactory())
        val mT = chipView.findViewById<TextView>(R.id.messageType)
        val cViewB = chipView.findViewById<LinearLayout>(R.id.cViewB)

        chipMessage.setTextIsSelectable(true)
        chipMessage.movementMethod = ArrowKeyMovementMethod.getInstance()

        val messageType = verseLabel(verse)
        mT.text = messageType

        // The verse number is put in front only when `ISyesBible` is set.
        val verseNumberPlusText = (if (verse.ISyesBible) verse.verseNum.toString() + " " else "") + DensityUtil.formatVerseText(verse.verse, true, null, null)
        BibleUtils.setupHighlightView(chipMessage)
        DensityUtil.bindHighlightText(chipMessage, verse, false, mT, null, 15f)

        // ------------------------

        val builder = MaterialDialog.Builder(ContextThemeWrapper(MainActivity@ this, if (App.theme().isDarkTheme()) R.style.Theme_Dialog_Dark else R.style.Theme_Dialog))
        builder.customView(chipView, false)
        builder.positiveText(R.string.title_change_color)
        builder.backgroundColor(BibleUtils.themeColor(App.theme(), 10))

        builder.onPositive(HighlightSaveCallback(verse, adapter))

        builder.negativeText(R.string.clear_selection)
        builder.dismissListener(HighlightDismissCallback(verse, selected, highlightColor))

        // The dialog cannot be cancelled, so it closes only through its two buttons.
        builder.cancelable(false)
        builder.show()

        chipMessage.requestFocus()

        // The chips are filled in the background after the dialog is already shown.
        doAsync(task = HighlightChipsTask(MainActivity@ this, verse, chipList, chipMessage, mT, verseNumberPlusText, cViewB))
    }

    private fun showVerseOptionsDialog(verse: Verse) {
        val bookIndex = verse.bookIndex
        val partIndex = verse.partIndex
        // The verse is encoded as an ari from its book number, chapter and verse number. The
        // parallel translations are looked up by that ari.
        val ari = Ari.encode(VerseIndex.bookNumber(bookIndex, partIndex, navigator.bible()), verse.chapter, VerseIndex.verseNumber(verse.verseNum))

        val inflater = LayoutInflater.from(if (App.theme().isDarkTheme()) MainActivity@ this else ContextThemeWrapper(MainActivity@ this, R.style.Theme_Dialog))
        val scrollView = inflater.inflate(R.layout.dialog_option_verse, null)
        val listContainer = inflater.inflate(R.layout.voiceverses, null)

        val voiceContainer = scrollView.findViewById<View>(R.id.fancyVoiceView) as LinearLayout
        voiceContainer.addView(listContainer)

        val adapter = primaryVerseAdapter
        DensityUtil.bindVerseView(verse, listContainer, verse.ISyesBible, adapter?.fontSize() ?: 16f, null, false)
        (listContainer.findViewById<View>(R.id.verseListHead) as View).visibility = View.GONE

        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)

        val translationList = mutableListOf<String>()
        prefs!!.getString(App.translationsPrefKey(), null)?.let {
            translationList.addAll(it.split("@@"))
        }

        // The stored list is split on "@@" and empty pieces are dropped. With nothing stored, the
        // first ten Bibles from `PlanRepository`, minus the verse's own Bible, are used; for
        // example, twelve Bibles with one match give nine.
        translationList.removeAll { it.isEmpty() }
        if (translationList.isEmpty()) {
            val plans = PlanRepository.loadBibles(true)
            for (i in 0 until min(10, plans.size)) {
                if (plans[i].name() != verse.bibleName) translationList.add(plans[i].name())
            }
        }

        val fmbRecycler = scrollView.findViewById<View>(R.id.fmb_recycler) as ImageView
        fmbRecycler.setOnClickListener(TranslationPickerClickListener(this, translationList, voiceContainer, ari, inflater))

        val dlg = MaterialDialog.Builder(if (App.theme().isDarkTheme()) MainActivity@ this else ContextThemeWrapper(MainActivity@ this, R.style.Theme_Dialog))
        dlg.backgroundColor(getColorCompat(if (App.theme().isDarkTheme()) R.color.bg_window_dark else R.color.bg_window_light))
        dlg.contentColor(App.theme().textColor())
        dlg.customView(scrollView, false)
        dlg.cancelable(false)
        dlg.positiveText(R.string.menu_kuis)
        dlg.onPositive(CloseDialogCallback)
        dlg.show()

        // The parallel verses load in the background into the voice container.
        doAsync(task = ParallelVersesTask(this, translationList, voiceContainer, ari, inflater))
    }

    private fun resolveStrongs(verse: Verse): Verse {
        // The call works as a toggle. A verse that has Strong's numbers gets them cleared, and one
        // without them gets them from the first Bible in `bibleNames()`, found at the same ari.
        // Two calls in a row return the verse to having none.
        if (verse.kjvStrongs.length != 0) {
            verse.kjvStrongs = ""
            verse.dismissStrongs = false
        } else {
            val bookIndex = verse.bookIndex
            val partIndex = verse.partIndex
            val ari = Ari.encode(VerseIndex.bookNumber(bookIndex, partIndex, navigator.bible()), verse.chapter, VerseIndex.verseNumber(verse.verseNum))
            val strongsBible = App.instance.findBible(App.instance.bibleNames()[0] as String)!!
            val strongsVerse = BibleUtils.findVerse(strongsBible, ari, navigator, false, false)

            if (strongsVerse != null) {
                verse.kjvStrongs = strongsVerse.kjvStrongs
            }
        }

        return verse
    }

    private fun handleIntent(intent: Intent): Boolean {
        // The widget's boolean extra wins over any view data.
        if (intent.getBooleanExtra(extraKeyStartFromIntent, false)) {
            restoreFromIntent()
            return true
        }

        val action_T = intent.action
        val actionXR = intent.data

        // Only `ACTION_VIEW` with data is parsed, and only its last path segment is read.
        if (Intent.ACTION_VIEW == action_T && actionXR != null) {
            val action_B = actionXR.lastPathSegment

            if (action_B != null) {
                val v_E = VerseLink.parse(action_B, navigator)

                // A result of -1 means the segment is not a verse link. Returning false lets the
                // caller fall back to the saved position.
                if (v_E == -1) {
                    return false
                }

                recycler.postDelayed(ScrollToVerseRunnable(v_E, MainActivity@ this), 200)

                return true
            }
        }

        return false
    }

    private fun getColorCompat(i1: Int): Int {
        return ContextCompat.getColor(MainActivity@ this, i1)
    }

    private fun toggleKeyboard(z: Boolean) {
        // `true` brings up the system keyboard and hides the custom one; `false` does the reverse.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (z) {
            val view = getCurrentFocus()
            if (view != null) imm.showSoftInput(view, 0)
            keyboard?.setVisibility(View.GONE)
        } else {
            val view = getCurrentFocus()
            if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
            keyboard?.setVisibility(View.VISIBLE)
        }
    }

    private fun runSearch(s1: String?) {
        // A null or empty query, and a search already running, are both refused with a toast.
        if (s1 == null || s1.length == 0) {
            val toast = Toast.makeText(MainActivity@ this, "empty keyword", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        if (isBusy) {
            val toast = Toast.makeText(MainActivity@ this, "Wait...", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        clearResults()
        dividerView?.visibility = View.VISIBLE

        val tv = findViewById<View>(R.id.tv_status) as TextView
        tv.text = "Searching..."

        // The query is normalised once and used for both the smart job and the regular search.
        val query = ImageCreaterActivity.normalizeQuery(s1)
        val handler = SearchResultHandler(this, query, tv)
        bibleState?.clear()
        val checkBox = findViewById<Chip>(R.id.smart_search)
        // Smart search runs in addition to the regular `SearchTask`, and only while its chip is
        // checked.
        if (checkBox.isChecked) launchSearchJob(query)

        doAsync(task = SearchTask(this, query, handler, tv))
    }

    private fun refreshContent(z: Boolean = false, z1: Boolean = false) {
        updateTitles()

        // With `z1` set and no second Bible, only the titles are refreshed.
        if (z1 && currentBible == null) return

        val b = navigator.bible() ?: return

        // The picker navigator is rebound to the primary Bible so both picker lists show its
        // parts.
        bookNavigator?.bindBible(b)
        verseAdapter?.notifyDataSetChanged()
        bookAdapter?.notifyDataSetChanged()

        newTestamentTab?.let {
            if (b.parts().size > 1) it.text = b.parts()[1].title()
        }

        firstPartTitle?.let {
            if (b.parts().size > 0) it.text = b.parts()[0].title()
        }

        // The third tab appears only for Bibles with at least three parts whose third part has
        // books.
        footerText?.let {
            if (b.parts().size > 2 && b.parts()[2].books().size > 0) {
                it.text = b.parts()[2].title()
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        navigator.refresh()
        // With audio, the player gets the new Bible's source and the chapter as a 0-based index.
        // Without audio, only `p()` and `a(false, true)` are called.
        if (updateAudioVisibility()) {
            audioPlayer?.let {
                it.p()
                it.a(false, false)
                it.b(navigator.audioSource())
                it.a(navigator.chapter() - 1, false)
            }
        } else {
            audioPlayer?.let {
                it.p()
                it.a(false, true)
            }
        }

        // Only when a custom keyboard exists: it is attached to the search field for Bibles that
        // need it, and detached otherwise.
        keyboard?.let { keyboardRef ->
            if (KeyboardRules.needsCustomKeyboard(b)) {
                keyboardRef.attach(findViewById<EditText>(ShareIds.search_ET), getString(R.string.sb_search_placeholder), true)
                toggleKeyboard(false)
            } else {
                keyboardRef.attach(null, null, false)
                toggleKeyboard(true)
            }
        }
    }

    private fun setupSettingsView(configView: View) {


        val bg = App.getCurrentTheme()

        // The panel background is the current theme colour with alpha 40.
        configView.setBackgroundColor(VerseUtils.withAlpha(bg, 40))

        val sizeChangerView = FontChangerView(this)
        val configScroll = configView.findViewById<View>(R.id.config_sub) as LinearLayout

        configScroll.addView(sizeChangerView, 0)


        sizeChangerView.setup()
        val fontSizeSeek: SeekBar = configView.findViewById(R.id.fontSizeSB)
        val lineSpaceSeek: SeekBar = configView.findViewById(R.id.lineSpace)
        val indentCheck: CheckBox = configView.findViewById(R.id.indent_verse_checkbox)
        val hideOnScrollCheck: CheckBox = configView.findViewById(R.id.toggle_bottom_onscroll)
        val inline_notes: CheckBox = configView.findViewById(R.id.toggle_inline_note)
        val cross_references: CheckBox = configView.findViewById(R.id.toggle_cross_reference)
        val redLetter: CheckBox = configView.findViewById(R.id.toggle_red_letter)

        // Without preferences, the checkboxes keep their layout defaults.
        prefs?.apply {
            indentCheck.isChecked = getBoolean(App.getIndentVerseKey(), false)
            hideOnScrollCheck.isChecked = getBoolean(App.getBottomOnScrollKey(), true)
            redLetter.isChecked = getBoolean(App.getRedLetterKey(), true)
            inline_notes.isChecked = getBoolean(App.getInlineNoteKey(), true)
            cross_references.isChecked = getBoolean(App.getCrossReferenceKey(), true)
        }

        indentCheck.setOnCheckedChangeListener(IndentCheckedListener(this))


        hideOnScrollCheck.setOnCheckedChangeListener(BottomOnScrollCheckedListener(this))


        redLetter.setOnCheckedChangeListener(RedLetterCheckedListener(this))

        inline_notes.setOnCheckedChangeListener(InlineNoteCheckedListener(this))

        cross_references.setOnCheckedChangeListener(CrossReferenceCheckedListener(this))

        val presetFrame: LinearLayout = configView.findViewById(R.id.themeScrollView)

        presetFrame.setBackgroundColor(Color.parseColor("#38bbbbbb"))

        val width = DensityUtils.dpToPx(resources, 80.0f)
        val height = DensityUtils.dpToPx(resources, 40.0f)

        val presetParams = LinearLayout.LayoutParams(width, height)
        presetParams.rightMargin=  DensityUtils.dpToPx(resources, 5.0f)
        presetParams.topMargin = DensityUtils.dpToPx(resources, 3.0f)
        presetParams.bottomMargin = DensityUtils.dpToPx(resources, 3.0f)
        presetParams.gravity = Gravity.CENTER_VERTICAL

        // One clickable preview per available theme
        App.getSettings().getThemes().values.forEach { defaultPreset ->

            val preset = AppCompatTextView(this)
            preset.text = defaultPreset.getName()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                preset.foreground = ContextCompat.getDrawable(this, R.drawable.list_selector_holo_light)
            }
            preset.apply {

                textSize = 13.0f
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 7,13,1,TypedValue.COMPLEX_UNIT_SP)
                setBackgroundColor(defaultPreset.getBackgroundColor())
                gravity = Gravity.CENTER
                setBackgroundResource(defaultPreset.getBackgroundStyle())
                setTextColor(defaultPreset.getTextColor())
                isClickable = true

            }

            // Each theme gets its own preview chip. Tapping it sends that preset and the settings
            // view to `ThemeClickListener`.
            preset.setOnClickListener(ThemeClickListener(this, defaultPreset, configView))
            presetFrame.addView(preset, presetParams)

        }


        // The font changer starts collapsed, with the stored font selected.
        sizeChangerView.setOnActionListner(FontChangeListener(this))
        sizeChangerView.select(App.getSettings().lookup(App.getFontKey()))
        sizeChangerView.setExpanded(false)

        // The seek bar counts from size 10, so the default of 18 gives progress 8.
        fontSizeSeek.progress = prefs?.getInt(App.getFontSizeKey(), 18)!! - 10
        fontSizeSeek.setOnSeekBarChangeListener(FontSizeSeekListener(this))

        // Line spacing maps to progress as (spacing - 1) × 10, so 1.5 gives 5 and the default of
        // 1.0 gives 0.
        lineSpaceSeek.progress = (((prefs?.getFloat(App.getLineSpaceKey(), 1.0f) ?: 1.0f) - 1) * 10).toInt()
        lineSpaceSeek.setOnSeekBarChangeListener(LineSpaceSeekListener(this))
    }

    private fun scrollToVerse(z: Boolean = true, z1: Boolean = true, i1: Int = 0) {

        // Without a second Bible, the second list is left as it is.
        if (currentBible == null) {
            return
        }

        // `getVerseNumber()` is used as an index into the second Bible's parts. That part must
        // exist and hold books.
        if (currentBible!!.getParts().size > navigator.getVerseNumber()
                && currentBible!!.getParts()[navigator.getVerseNumber()].getBooks().size != 0) {
            // Verses are already shown: only scroll, unless a reload is requested
            if (!z1 && (secondaryVerseAdapter?.itemCount ?: 0) > 1) {
                if (i1 > 0) {
                    recycler2.postDelayed(ScrollRunnable(this, i1), 150L)
                }
                return
            }
            // Without a reload request and with more than one row already in the list, the method
            // only scrolls. A list holding just the one message row is always reloaded.
            Background.execute(ScrollBackgroundTask(this@MainActivity, z))
            return
        }

        // When the second Bible lacks the current part, the list gets one row explaining that
        // instead of verses.
        val message = "\uD83D\uDCD6 \"" + currentBible!!.getName() + "\" doesn't contain \"" + navigator.getPart()?.getName() + "\""
        secondaryVerseAdapter?.setVerses(arrayListOf(Verse("", message, 1, false, 0, navigator.getVerseNumber(), "", "")))

    }

    private fun showRateDialog(force: Boolean) {
        if (prefs != null) {
            val millis = prefs!!.getLong("install_date", 0)
            val last = prefs!!.getLong("last_rate_shown", 0)
            val result = prefs!!.getInt("rate_dialog_result", 0)

            // The dialog is built only when it was never shown, or when the stored result is 2.
            if (last == 0L || result == 2) {

                val themeRes = if (App.getCurrentTheme().isDark()) R.style.dialog else R.style.dialogLight
                val builder = RateDialogBuilder(ContextThemeWrapper(this, themeRes))
                // Without `force`, the rating builder waits for three days and five opens before
                // prompting.
                builder.setDaysBeforePrompt(3.0f)
                builder.setTimesOpenedBeforePrompt(5)
                builder.setForcePrompt(force)
                builder.setListener(RateDialogListener(this, force))
                builder.build().show()
            }
        }
    }

    fun navigateToAri(ari: Int) {
        // The ari is split by the `a_2` helpers, and `ChapterIndexer` turns the book number into
        // the two position indexes for `setPosition`.
        val bookNumber = a_2.a(ari)
        val chapterIndex = ChapterIndexer.toIndex(bookNumber, navigator.getBible())
        val chapterIndexB = ChapterIndexer.toIndexB(bookNumber, navigator.getBible())
        navigator.setPosition(chapterIndex, chapterIndexB, a_2.c(ari), a_2.d(ari))
    }


    fun collectVerses(bible: Bible?): ArrayList<Verse> {
        // Synchronised on the activity so that two background loads cannot build lists at the same
        // time. An unavailable Bible gives an empty list.
        synchronized(this) {
            val verses = ArrayList<Verse>()

            if (bible == null || !bible.isAvailable()) {
                return verses
            }

            // The pericope index is built from the Bible's data the first time it is needed and
            // kept on the Bible.
            if (bible.getPericopeIndex() == null) {
                val data = bible.getPericopeData()!!
                bible.setPericopeIndex(DensityUtil.read(data))
            }

            val book = navigator.getBookFor(bible)

            // The first row is an empty verse carrying the chapter's book, chapter and Bible name.
            verses.add(Verse("",
                    "",
                    navigator.getBookNumber(),
                    false,
                    navigator.getChapter(),
                    navigator.getVerseNumber(),
                    bible.getName(),
                    book?.b))


            // At most 30 pericope headings are looked up per chapter.
            val aris = IntArray(30)
            val pris = arrayOfNulls<PericopeBlock>(30)
            val ba = bible.getPericopeIndex()!!

            val found = ba.findPericopes(navigator.getChapterFor(bible), navigator.getBookNumber(), aris, pris, 30)


            // Without a verse source, only the first row is returned.
            val scv = navigator.getVerseSource(bible) ?: return verses

            // Non-negative entries are verse indexes, negative ones point into the pericope array
            VerseUtils.mergeWithPericopes(scv.a(), aris, pris, found).forEach {
                if (it >= 0) {
                    val i = it
                    val verse = scv.getVerseNumberText(i)
                    val verseSource = scv.getVerse(i)

                    val v = Verse(verse, verseSource, navigator.getBookNumber(), false,
                            navigator.getChapter(), navigator.getVerseNumber(),
                            bible.getName(), book?.b)


                    v.setISyesBible(true)

                    val ari = ChapterIndexer.toAri(navigator.getChapter(),
                            navigator.getVerseNumber(), bible)

                    // The verse number is parsed as an integer, so the verse text must hold a
                    // plain number here.
                    v.setAri(a_2.a(ari,
                            navigator.getBookNumber(),
                            Integer.parseInt(v.getVerseNum())))

                    verses.add(v)

                } else {
                    // Example: -1 reads `pris[0]` and -3 reads `pris[2]`. Empty slots are skipped.
                    val pri = pris[-it - 1] ?: return@forEach

                    val name = pri.title
                    val v = Verse("", name, navigator.getBookNumber(), false,
                            navigator.getChapter(),
                            navigator.getVerseNumber(),
                            bible.getName(), book?.b)


                    v.setISyesBible(true)
                    verses.add(v)


                }
            }

            // The list is sorted with the app settings before it is returned.
            VerseUtils.sort(verses, App.getSettings())
            return verses
        }
    }

    fun setEditor(editor: SharedPreferences.Editor?) {
        this.prefsEditor = editor
    }




    private fun handleMenuItem(item: MenuItem): Boolean {
        // Unknown ids return false, so the caller's own handling applies.
        return when {
        item.itemId == 2131296612 -> {
            startActivity(Intent(this, ReadingPlanActivity::class.java))
            true
        }
        item.itemId == 2131296609 -> {
            navigateBack2()
            true
        }
        item.itemId == 2131296617 -> {
            showSettingsSheet()
            true
        }
        item.itemId == 2131296619 -> {
            navigateBack()
            true
        }
        else -> false
    }
    }

// ── Multi-version reading ─────────────────────────────────────────────

    private fun addVerseView(bible: Bible?, list: List<String>, layout: LinearLayout, i: Int, inflater: LayoutInflater) {
        // External Bibles are persisted before the verse is looked up.
        if (bible != null) {
            if (bible.isExternal()) {
                persistBible(bible)
            }
            val verse = Helpers.findVerse(bible, i, navigator, bible.isExternal(), false)
            if (verse != null) {
                // Shown as the reading list shows it with Strong's numbers off.
                verse.dismissStrongs = true
                val sing = inflater.inflate(2131492925, null)
                Utils.bindVerse(verse, sing, bible.isExternal(), primaryVerseAdapter?.textSize() ?: 16f, null, false)
                // The view is added on the UI thread, because this can be called from a background
                // task.
                runOnUiThread(AddVerseViewRunnable(sing, this, i, inflater, layout, list))
                sing.findViewById<View>(2131296408)
                    .setOnClickListener(VerseViewClickListener(sing, verse, this, i, inflater, layout, list))
            }
        }
    }

    /** Navigates to [verse] and scrolls to it. */
    private fun navigateToVerse(verse: Verse) {
        // The navigator moves first. The second list is then asked to follow 200 ms later.
        navigator.goTo(verse.getPartIndex(), verse.getBookIndex(), verse.getChapter())
        mHandler.sendEmptyMessageDelayed(scrollMessage, 200)

        val off = verse.getVerseNum()
        // A verse number that is not an integer scrolls to row 0.
        scrollToPosition(off.toIntOrNull() ?: 0, highlight = true)
    }

    /** Hands the verse part [v] to the list after a short delay. */
    fun scrollToVerse(v: String, highlight: Boolean) {
        // The verse part is handed on 150 ms later, after the list is laid out.
        recycler.postDelayed(
            ScrollToVerseRunnable(this, v), 150)
    }

    // ── Scroll helpers ───────────────────────────────────────────────────

    private fun scrollToPosition(index: Int, view: RecyclerView? = recycler, adapter: HighlightListAdapter? = primaryVerseAdapter, highlight: Boolean = true) {

        var position = index
        // The clamp uses the primary adapter's count whichever list is scrolled. For example, with
        // 20 rows an index of 25 becomes 19, and with 0 rows it becomes -1 and then 0.
        if ((primaryVerseAdapter?.itemCount ?: -1) <= position) {
            /* Set the position to the end of the chapter */ position = (primaryVerseAdapter?.itemCount ?: 0) - 1
        }
        if (position < 0) position = 0

        try {
            // Scroll to the position using the smooth scroller
            smoothScroller.targetPosition = position
            // The shared smooth scroller is started on the target list.
            view?.layoutManager?.startSmoothScroll(smoothScroller)

            // The highlight runs 400 ms later, once the scroll has settled.
            if (highlight && view != null) {
                view.postDelayed(
                    AfterScrollRunnable(adapter, position),
                    400
                )
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private fun copyToClipboard(context: Context, copyText: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip gets an empty label.
        clipboard.primaryClip = ClipData.newPlainText("", copyText)
    }

    // ── UI safe refresh ──────────────────────────────────────────────────

    private fun refreshAdapter(adapter: HighlightListAdapter?) {
        // Each adapter is refreshed in a background task, and a null adapter is skipped.
        adapter?.let { doAsync(null, RefreshAdapterTask(it, this)) }
    }

    private fun applyMainColor(event: CircleView) {
        // Both lists get the same colour, and the stored highlights are refreshed.
        primaryVerseAdapter?.setHighlightColor(event.getMainColor())
        secondaryVerseAdapter?.setHighlightColor(event.getMainColor())
        App.instance.highlights().refresh()
    }

    fun readBibleVerses(bible: Bible?): ArrayList<Verse> {
        if (bible == null)
            return ArrayList<Verse>()

        // Bibles that are not downloaded are read from the bundled assets. An `IOException` there
        // leaves the text null. Downloaded ones are read from the file at the same path.
        val lines: String? = if (!bible.settings().isDownloaded()!!) {
            var stream: InputStream? = null
            try {
                stream = assets.open(navigator.pathOf(bible))
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val read = if (stream != null) Storage.readText(stream) else null
            stream?.close()
            read
        } else {
            Storage.readText(File(navigator.pathOf(bible)))
        }

        var verses: ArrayList<Verse>
        // Encoded Bibles are decoded before their verses are parsed.
        if (bible.isEncoded()) {
            verses = Helpers.parseVerses(TextDecoder.decode(lines), navigator, App.instance, bible)
        } else {
            verses = Helpers.parseVerses(lines, navigator, App.instance, bible)
        }
        return verses
    }

    // ── Navigation ───────────────────────────────────────────────────────

    fun setNavigator(other: Navigator?) {
        // A null navigator is ignored.
        if (other != null) {
            navigator.update(other, true)
        }
    }

    fun setFullscreen(full: Boolean) {
        // The state starts false, so an early call with false does nothing.
        if (fullscreen == full) return
        val window = getWindow()
        val decorView = window.decorView
        // Immersive mode hides the navigation bar on `KITKAT` and later.
        if (full) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
            // Icon tints are applied again only when leaving fullscreen.
            updateIconTints(App.currentTheme())
        }
        fullscreen = full
    }

    @SuppressLint("SetTextI18n")
    fun refreshChapter(highlight: Boolean = true, reload: Boolean = true, i: Int = 0) {

        val showSavedTab = navigator.currentPart()
        val partBooks = showSavedTab?.books()

        val verseList = if (partBooks == null) 0 else partBooks.size

        // A part with no books, or no part at all, counts as empty.
        if (verseList == 0) {
            // Without a Bible, the one named in resources is loaded and the method runs again with
            // the same arguments.
            if (navigator.currentBible() == null) {
                val bible = App.instance.findBible(getString(2131820686))

                navigator.setBible(bible)
                refreshContent()
                refreshChapter(highlight, reload, i)
                return
            }
            // A part with a Bible but no books gets one row explaining that instead of verses.
            val html = "\uD83D\uDCD6 \"" + navigator.currentBible()?.name() + "\" doesn't contain \"" +
                    navigator.currentPart()?.name() + "\" \n ☞ Swipe to change chapter."
            val verse = Verse("", html, 1, false, 0, navigator.chapter(), "", "")

            primaryVerseAdapter?.setVerses(arrayListOf(verse))
            return
        }

        // Without a reload request and with rows already loaded, the method only scrolls, after
        // 150 ms, when `i` is positive.
        if (!reload && (primaryVerseAdapter?.itemCount ?: 0) > 1) {
            if (i > 0) recycler.postDelayed(
                ClickAndScrollImpl(this,
                i), 150)

            return
        } else {

            // The chapter loads in the background. The position is saved and the sheet hidden
            // straight away.
            AsyncRunner.run(
                WriteVerseNum(this, i,
                highlight))
            saveNavigationState()

            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    // True when [fraction] lies close to either end of the split handle.
    private fun isNearEdge(fraction: Float): Boolean {
        // A horizontal handle counts the outer 6 % on each side as edge, a vertical one the outer
        // 3 %. For example, 0.05 is near an edge horizontally but not vertically.
        val d = fraction.toDouble()
        return if (splitHandle?.orientation == LabeledSplitHandleButton.Orientation.horizontal) {
            d < 0.06 || d > 0.94
        } else {
            d < 0.03 || d > 0.97
        }
    }

    /** Applies [theme] to the activity's views and adapters. */
    private fun applyTheme(theme: ThemePreset) {
        // With a custom background, the footer and divider lose their backgrounds. Otherwise the
        // menu and content take the theme's colours.
        App.setTheme(theme)

        if (App.hasCustomBackground()) {
            footerView?.setBackgroundResource(0)
            dividerView?.setBackgroundResource(0)
        } else {
            tocSlidder.setBackgroundColor(Helpers.themeColor(theme, 10))

            findViewById<View>(R.id.content).setBackgroundResource(theme.backgroundResource())
        }

        // The last-verse text is white with a theme shadow so it stays readable over the
        // background image.
        chapterText?.setTextColor(Color.WHITE)
        chapterText?.setShadowLayer(2f, 0.5f, 0.5f, Shadows.shadowColor(Color.WHITE, App.currentTheme()))

        newTestamentTab?.setTextColor(theme.textColor())

        firstPartTitle?.setTextColor(theme.textColor())
        footerText?.setTextColor(theme.textColor())
        findViewById<TextView>(R.id.bottom_title).setTextColor(theme.textColor())

        (findCachedView(R.id.audio_progress_circular) as CircleBarView)
            .setProgressColor(App.currentTheme().primaryColor())
        (findCachedView(R.id.audio_progress_circular) as CircleBarView)
            .setProgressBgColor(Utils.lighten(App.currentTheme().primaryColor(), 0.2f))

        toolbar?.setBackgroundResource(theme.toolbarBackground())

        // Theme colours are shaded by offset: -5 for the bottom bar's container, 25 for the
        // navigation and handle, 50 for the floating buttons, and 85 for the sheets.
        val cardColorBackground = Helpers.themeColor(theme, -5)

        val cardCardBackground = Helpers.themeColor(theme, 25)

        val bottomSheetBackground = Helpers.themeColor(theme, 50)

        bottomNav?.setBackgroundColor(cardCardBackground)

        updateIconTints(theme)

        (findCachedView(R.id.bottom_bar_container) as LinearLayout).setBackgroundColor(cardColorBackground)

        splitHandle?.setBackgroundColor(cardCardBackground)

        bottomSheetView2?.setBackgroundColor(Helpers.themeColor(theme, 85))

        (findCachedView(ShareIds.search_ET) as EditText).setTextColor(theme.textColor())

        (findCachedView(ShareIds.search_ET) as EditText).setHintTextColor(theme.hintColor())
        (findCachedView(R.id.search_location_fake_spinner) as Chip).setTextColor(theme.textColor())

        (findCachedView(R.id.recent_bottomSheet) as LinearLayout).setBackgroundColor(Helpers.themeColor(theme, 85))

        // The handles are floating buttons that take the sheet background colour.
        val leftButton = leftHandle as FloatingActionButton?
        if (leftButton != null) {
            leftButton.setColorNormal(bottomSheetBackground)
            val drawable = resources.getDrawable(2131230943)
            Utils.tint(drawable, theme.textColor())
            if (Build.VERSION.SDK_INT >= 21) leftButton.imageTintList = null
        }
        val contentButton = contentView as FloatingActionButton?
        if (contentButton != null) {
            contentButton.setColorNormal(bottomSheetBackground)
            val drawable = resources.getDrawable(2131230935)
            Utils.tint(drawable, theme.textColor())
            if (Build.VERSION.SDK_INT >= 21) contentButton.imageTintList = null
        }

        bookNameText?.setTextColor(Color.WHITE)
        titleView2?.let {
            it.setTextColor(theme.textColor())
            it.isSelected = true
        }

        val audioControl = findCachedView(R.id.audio_control) as AutoHideLinearLayout

        val colors = intArrayOf(Utils.withAlpha(bottomSheetBackground, 0.1f), Utils.withAlpha(bottomSheetBackground, 0.3f))
        audioControl.setBackgroundDrawable(Utils.gradient(colors, Dimens.dpToPx(resources, 30f), theme.hintColor(), 0))

        // Both verse adapters restyle with `notify = true`, so their rows redraw with the new
        // theme.
        primaryVerseAdapter?.updateStyle(notify = true)
        secondaryVerseAdapter?.updateStyle(notify = true)

        bookAdapter?.notifyDataSetChanged()
        verseAdapter?.notifyDataSetChanged()
        bibleState?.notifyDataSetChanged()

        splitHandle?.updateColors()
        splitHandle?.invalidate()

        // The header gets a rounded background in the accent colour, sized from its current width
        // and height.
        headerView?.let {
            val dawn = App.currentTheme().accentColor()
            val primary = App.instance
            val cornerRadii = RectF(10f, 0f, 10f, 10f)

            it.background = Utils.roundedBackground(dawn, true, primary, 4, 8, cornerRadii, it.width, it.height)
        }

        (headerView as TextView).setTextColor(
            if (ColorUtils.calculateLuminance(App.currentTheme().accentColor()) > 0.4f) -16777216 else -1) // Return black if luminance is greater than 0.4, white otherwise

        // The custom keyboard, if one exists, takes the theme too.
        keyboard?.applyTheme(theme)

        refreshThemeColors()
    }

    // Posts a runnable for [view] on its parent.
    private fun scrollViewIntoView(view: View, position: Int) {
        // Posting on the parent waits until it is laid out before the runnable scrolls to the
        // view.
        val scrollView = view.parent as View
        scrollView.post(ScrollIntoViewRunnable(view, position, scrollView))

    }

    private fun onPlaceholder() {

    }


    /**
     * Results are cached by id. A null result is stored as null and looked up again on the next
     * call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    // ── Members the parts call under another name or that no part declared ──────────────

    private fun isAtEdge(fraction: Float): Boolean = isNearEdge(fraction)

    /**
     * These members keep the names that other code calls and forward to the methods that do the
     * work.
     */
    private fun clearPendingCallbacks() = cancelPendingMessages()

    private fun initAudioPlayer() = setupAudioPlayer()

    private fun getCurrentVerse(): Verse? = currentVerse()

    private fun collapseSplitPanel() = collapseSplitView()

    private fun showNotesDialog() = openNotes()

    private fun buildShareText(): String? = buildSelectionText()

    private fun formatReference(verse: Verse) = verseLabel(verse)

    private fun bindPicker(nav: Navigator) = updateTabSelection(nav)

    // Opens the search side of the sliding menu, as openSearch(query) does, without running a search.
    private fun openSearch() {
        tocSlidder.g()
    }

    private fun clearSelection(adapter: HighlightListAdapter?) {
        adapter?.clearSelection()
    }

    // The versions screen's Import: the Bible file is chosen for the IMPORT_FILE branch of onActivityResult.
    private fun chooseBibleFile() {
        val config = FileChooserConfig()
        config.mode = FileChooserConfig.Mode.Open
        config.initialPath = Environment.getExternalStorageDirectory().absolutePath
        config.title = "Choose Bible File"
        // The filter matches `yes` and `zbl` case-insensitively, the same extensions that
        // `onActivityResult` accepts.
        config.filter = ".*\\.(?i:yes|zbl)"
        startActivityForResult(FileChooserActivity.createIntent(this, config), RequestCodes.IMPORT_FILE)
    }

    private fun clearResults() {
        bibleState?.clear()
    }

    // Markup tags and the Bible's own marks in a verse's text, stripped before it is shown as plain reading text.
    private fun verseMarkupRegex(): Regex = Regex("<[^>]*>|@[@0-9^<>/]")

    /**
     * Without layout params, the view is left unchanged.
     */
    private fun setPanelHeight(view: View, height: Int) {
        val lp = view.layoutParams ?: return
        lp.height = height
        view.layoutParams = lp
    }

    // The second Bible, shown in the lower/right list of the split view.
    private fun setActiveBible(bible: Bible) {
        // Only sets the second Bible; callers refresh the titles and lists themselves.
        currentBible = bible
    }

    private fun setupNavigation() {
        tocSlidder.setOnOpenListener(TocOpenListener(this))
    }

    private fun setupLayout() {
        // The order matters: swatches first, then fonts, then the theme that colours them.
        setupColorBar()
        applyReadingSettings()
        applyTheme(App.currentTheme())
    }

    private fun setSplitPosition(ratio: Float) {
        // Only the field is set. `applySplitLayout` reads the stored ratio rather than this one.
        dimRatio = ratio
    }

    // Shows the split view again: both lists laid out and the second one filled.
    private fun resetSplitState() {
        applySplitLayout()
        scrollToVerse(true, true, 0)
    }

    private fun refreshThemeColors() {
        // Only the three search chips are recoloured.
        val theme = App.currentTheme()
        bookChip?.setTextColor(theme.textColor())
        chapterChip?.setTextColor(theme.textColor())
        checkBox?.setTextColor(theme.textColor())
    }

    // The verse the action sheet works on follows the selection.
    private fun refreshSheetState() {
        currentVerse = currentVerse()
    }

    // Opens the recent list.
    private fun navigateBack2() {
        actionSheet?.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    // The highlighted verses of the chapter; a tap scrolls to one.
    private fun showHighlights() {
        // A verse counts as highlighted when it has a colour other than 0 or any highlight spans.
        val verses = primaryVerseAdapter?.verses ?: return
        val positions = ArrayList<Int>()
        val names = ArrayList<String>()
        for (i in verses.indices) {
            val v = verses[i] ?: continue
            // `positions` runs parallel to `names`, so a tapped row's index maps back to its
            // adapter position.
            if (v.highlightColor != 0 || v.highlights.isNotEmpty()) {
                positions.add(i)
                names.add(verseLabel(v).toString())
            }
        }
        val dialog = MaterialDialog.Builder(this)
        dialog.title("Highlights")
        // A chapter without highlights gets a message instead of rows.
        if (names.isEmpty()) {
            dialog.content("No highlights in this chapter")
        } else {
            dialog.items(names)
            dialog.itemsCallback(HighlightListCallback(this, positions))
        }
        dialog.show()
    }

    // The toolbar's action buttons get the ids the tutorial looks for; the overflow button is its "more" target.
    private fun setupMenuTargets() {
        // Action buttons get the three ids in order until all three are used. The first non-item
        // child is taken as the overflow button, but only if none was set before.
        val bar = toolbar ?: return
        val buttons = ArrayList<View>()
        collectMenuButtons(bar, buttons)
        val ids = intArrayOf(actionButtonId, com.yalantis.ucrop.R.id.image, toggleButtonId)
        var k = 0
        for (b in buttons) {
            if (b is android.support.v7.view.menu.ActionMenuItemView) {
                if (k < ids.size) b.id = ids[k++]
            } else if (moreMenuButton == null) {
                moreMenuButton = b
            }
        }
        // When the search view was not handed over, the search button stands in as the tutorial's
        // search target.
        if (serchView == null) setSerchView(findViewById(R.id.go_search_btn))
    }

    private fun collectMenuButtons(group: android.view.ViewGroup, out: ArrayList<View>) {
        // The walk takes the direct children of each `ActionMenuView` and looks inside other view
        // groups recursively.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is android.support.v7.widget.ActionMenuView) {
                for (j in 0 until child.childCount) out.add(child.getChildAt(j))
            } else if (child is android.view.ViewGroup) {
                collectMenuButtons(child, out)
            }
        }
    }

    private fun tutorialTargetsReady(): Boolean {
        // All six targets must exist, so `handleMessageFor` keeps retrying until they do.
        val bar = actionBarView ?: return false
        return searchView != null && moreMenuButton != null && referenceText != null &&
                bar.findViewById<View>(actionButtonId) != null &&
                bar.findViewById<View>(com.yalantis.ucrop.R.id.image) != null &&
                bar.findViewById<View>(toggleButtonId) != null
    }

    // The second list is brought to the verse at the first list's top row.
    private fun syncSecondList() {
        // Nothing is synced while the split is hidden.
        if (splitHandle?.visibility != View.VISIBLE) return
        val row = secondListRow(this)
        // A negative row from `secondListRow` means there is no match, and the list stays where it
        // is.
        if (row >= 0) (recycler2.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(row, 0)
    }
}
