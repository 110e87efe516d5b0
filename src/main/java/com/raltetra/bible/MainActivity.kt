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

import i.b.a.a
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    companion object {
        private val bibleAssetDir: File = File("file:///android_asset/bibles/")
        val lifeBibleDir: File = File(Environment.getExternalStorageDirectory(), ".lifeBible")
        val storageDir: File = File(Environment.getExternalStorageDirectory(), ".SmVzdXM")

        fun createIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity on the back stack and
            // finishes the activities above it, instead of stacking a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

        /**
         * These three values are intent extra keys. Their setters are private, so only the
         * companion can change them.
         */
        var bibleName = "extra.widget.bundle"
            private set
        var extraKeyStartFromIntent = "extra.from.widget"
            private set
        var lastBookName = "extra.scroll.to"
            private set

        /**
         * Only custom bibles are written back. A custom bible with no category is skipped and
         * never saved. The category is passed through DensityUtil.convert before saving.
         */
        fun persistBible(it: Bible) {
            if (it.isCustom()) {
                val category = it.category() ?: return
                val cat = DensityUtil.convert(category)
                it.updateCategory(cat)
                BibleStore.save(it, it.file())
            }
        }
    }

    private val requestCode = 98996
    private val swipeListener: SwipeLinearLayout.OnSwipeListener = SwipeCallback(this)
    lateinit var chapterPositions: IntArray
    private var pendingRefresh = false
    private var bookList: RecyclerView? = null
    private var chapterList: RecyclerView? = null
    private var statusText: TextView? = null
    private var emptyView: View? = null
    private var isSearchVisible = false
    private var overlayView: View? = null
    private var isReady = false
    private var searchView: View? = null
    private var moreMenuButton: ImageView? = null
    private var headerView: View? = null
    private var coverImage: ImageView? = null
    lateinit var verseList: RecyclerView
    private var verseAdapter: VerseAdapter? = null
    /**
     * The pool holds twice as many threads as there are cores, so 4 cores give 8 threads. A fixed
     * pool keeps its threads until it is shut down.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2)
    private var toolbar: Toolbar? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var actionBarView: View? = null
    private var sheetHeader: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var verseSheet: BottomSheetBehavior<View>? = null
    private var bottomNavigation: BottomNavigationView? = null
    private lateinit var navigator: Navigator
    private var preferences: SharedPreferences? = null
    private val scrollMessage = 928642
    private val sheetRatio = 0.8f
    private var currentBible: Bible? = null
    private var audioPlayer: dm.audiostreamer.h_2? = null
    private val gestureListener: GestureHelper.Listener = GestureCallback(this)
    private val splitListener: LabeledSplitHandleButton.OnSplitListener = SplitCallback(this)
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = GlobalLayoutCallback(this)
    private val mHandler = MainHandler(this)
    private lateinit var tocSlidder: SlidingMenu
    private val saveMessage = 1746564
    private val showMessage = 834972
    private val hideMessage = 832222
    private val actionButtonId = 81456315
    private val toggleButtonId = 81419315
    private val baseOffset = 815
    private var lastPosition = 0
    private var currentPosition = 0
    /**
     * This matches one or more digits in a row. Its first match in "John 3:12" is "3".
     */
    private val numberRegex = Regex("[0-9]\\d*")
    private val smoothScroller: RecyclerView.s = ListScroller(App.context())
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
    private var parallelAdapter: VerseAdapter? = null
    private var readingState: ReadingState? = null
    private var headerTitle: TextView? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private var bookAdapter: NavigationAdapter? = null
    private var chapterAdapter: NavigationAdapter? = null
    private var pickerNavigator: Navigator? = null
    private var referenceText: TextView? = null
    private var versionText: TextView? = null
    private var bookText: TextView? = null
    private var selectedVerse: Verse? = null
    private var chapterText: TextView? = null
    private var loadingView: View? = null
    private var editor: SharedPreferences.Editor? = null

    /**
     * The delayed runnable and the save, scroll and hide messages are dropped here. showMessage is
     * not removed, so it stays queued.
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
        // The editor is created once and then reused. If preferences is null, the editor stays
        // null and the tutorial flag is not stored.
        if (this.editor == null) {
            this.editor = this.preferences?.edit()
        }
        // The flag is written before the walkthrough starts, so the tutorial counts as shown even
        // if the user leaves partway through.
        this.editor?.putBoolean(App.tutorialKey(), true)?.apply()
        val manager = this.windowManager
        val display = manager.defaultDisplay
        val searchIcon = ContextCompat.getDrawable(this, R.drawable.search_icon_target)
        val deleteIcon = ContextCompat.getDrawable(this, R.drawable.android_studio_light)
        // Every rectangular target is three times the intrinsic size of its icon.
        val centerRect = Rect(0, 0, searchIcon!!.intrinsicWidth * 3, searchIcon.intrinsicHeight * 3)
        val iconRect = Rect(0, 0, searchIcon.intrinsicWidth * 3, searchIcon.intrinsicHeight * 3)
        val cornerRect = Rect(0, 0, deleteIcon!!.intrinsicWidth * 3, deleteIcon.intrinsicHeight * 3)
        // This puts the top-left corner at mid-width, 68dp down. On a display 1080px wide, the
        // left edge lands at 540.
        centerRect.offset(display.width / 2, resources.dpToPx(68f))
        // The delete target sits 85dp in from the right edge and 5dp below the top.
        cornerRect.offset(display.width - resources.dpToPx(85f), resources.dpToPx(5f))
        val sequence = b.b.a.f_2(this)
        sequence.a(
            b.b.a.d_2.a(searchView, getString(2131820918), "").apply {
                a(1.0f)
                b(2131099850)
                a(true)
                c(2131099694)
                e(android.R.color.white)
                a(1)
            },
            b.b.a.d_2.a(iconRect, getString(2131820923), getString(2131820922)).apply {
                a(1.0f)
                b(2131099850)
                a(1.0f)
                a(false)
                a(searchIcon)
                e(android.R.color.white)
                a(3)
            },
            b.b.a.d_2.a(referenceText, getString(2131820920), getString(2131820921)).apply {
                a(1.0f)
                b(2131099850)
                c(2131099694)
                e(android.R.color.white)
                a(4)
            },
            b.b.a.d_2.a(centerRect, getString(2131820919), getString(2131820927)).apply {
                a(1.0f)
                b(2131099850)
                a(1.0f)
                c(2131099694)
                a(true)
                e(android.R.color.white)
                a(5)
            },
            b.b.a.d_2.a(actionBarView?.findViewById<View>(actionButtonId), getString(2131820926),
                    getString(2131820927)).apply {
                a(1.0f)
                b(2131099850)
                a(1.0f)
                d(36)
                c(2131099694)
                a(true)
                e(android.R.color.white)
                a(6)
            },
            b.b.a.d_2.a(actionBarView?.findViewById<View>(com.yalantis.ucrop.R.id.image),
                    getString(2131820929)).apply {
                a(1.0f)
                b(2131099850)
                a(1.0f)
                d(36)
                c(2131099694)
                e(android.R.color.white)
                a(7)
            },
            b.b.a.d_2.a(actionBarView?.findViewById<View>(toggleButtonId), getString(2131820928)).apply {
                a(1.0f)
                b(2131099850)
                a(1.0f)
                d(36)
                c(2131099694)
                a(false)
                e(android.R.color.white)
                a(10)
            },
            b.b.a.d_2.a(moreMenuButton, "Settings & More menu").apply {
                a(1.0f)
                b(2131099850)
                a(1.0f)
                d(36)
                c(2131099694)
                e(android.R.color.white)
                a(9)
            },
            b.b.a.d_2.a(cornerRect, getString(2131820925), getString(2131820924)).apply {
                a(1.0f)
                b(2131099850)
                c(2131099694)
                a(false)
                a(deleteIcon)
                e(android.R.color.white)
                a(8)
            }
        )
        sequence.a(TutorialListener(this))
        sequence.a(true)
        sequence.b()
    }

    private fun loadBackgroundImage() {
        try {
            val mBgImg: KenBurnsView? = kenburns_view

            val index = DensityUtil.backgroundImage()
            // An index of 0 selects the default drawable. Any other value is used directly as the
            // resource to load.
            val s = if (index == 0) R.drawable.jp else index

            val d = Picasso.get().load(s)
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. That halves the bitmap's
            // memory at the cost of alpha and colour depth.
            d.config(android.graphics.Bitmap.Config.RGB_565)
            d.d()
            d.b()
            d.into(mBgImg)
        } catch (e1: OutOfMemoryError) {
            kenburns_view.setImageResource(2131099807)
            e1.printStackTrace()
        }

    }

    private fun setupAudioPlayer() {
        this.audioPlayer = dm.audiostreamer.h_2.a(App.context())
        val audioPlayer = this.audioPlayer!!
        audioPlayer.a(true)
        audioPlayer.b(true)
        val notIntent = Intent(App.context(), MainActivity::class.java)
        notIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        // Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent,
        // with its extras replaced.
        val pendingIntent = PendingIntent.getActivity(App.context(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        audioPlayer.a(pendingIntent)
        playAudio.setOnClickListener(PlayAudioClickListener(this))
        play_pause.setOnClickListener(PlayPauseClickListener(this))
        download_audio.setOnClickListener(DownloadAudioClickListener(this))
        audio_play_progress.setOnSeekBarChangeListener(AudioSeekListener(this))
    }

    private fun shareToFacebook() {
        val verse = buildShareText()
        val builder = ShareLinkContent.Builder()
        builder.setContentUrl(Uri.parse(getString(R.string.faceboole_share)))
        builder.d(verse)
        com.facebook.share.a.c_2.a(this, builder.build())
    }

    private fun shareText() {
        val verse = buildShareText()
        // Null or empty text is not shared, but the verse sheet is hidden in either case.
        if (!verse.isNullOrEmpty()) {
            a(verse)
        }
        verseSheet?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun showSearchPlaceDialog() {
        // Rows are built in this order: the current book if present, then one row per part, then
        // All Books. counter advances once per row slot.
        val names = ArrayList<String>()
        val selectedIndexes = ArrayList<Int>()
        var counter = 0

        Collections.fill<Int>(selectedIndexes, -1)
        //Add current book name
        val name = navigator.currentBook()
        if (name != null) {
            val nome_bible = name.title()
            if (nome_bible != null) names.add(nome_bible)
        }
        counter++

        //Add part names; parts without books are disabled
        val bible = navigator.bible()
        if (bible != null) {
            for (index in bible.parts()) {
                // A part titled "AP" is listed as APOCRYPHA.
                if (index.title() == "AP") {
                    names.add("APOCRYPHA")
                } else {
                    names.add(index.title())
                }
                // The positions of parts that have no books are collected so those rows can be
                // disabled.
                if (index.books().isEmpty()) {
                    selectedIndexes.add(counter)
                }
                counter++
            }
        }
        //All Books
        names.add(getString(R.string.all_books_name))
        counter++
        val dialog = b.a.a.l.a_2(this)
        dialog.e("Search Place")
        dialog.a(names)
        dialog.a(getColorCompat(if (App.settings().isLightTheme()) R.color.dialog_light else R.color.dialog_dark))
        dialog.e(App.settings().dialogTheme())
        // The preselected row is the scope's ordinal, so the SearchScope order and the row order
        // built above must agree.
        dialog.a(searchScope.ordinal, SearchPlaceCallback(this, counter))
        if (!selectedIndexes.isEmpty()) {
            dialog.a(*selectedIndexes.toTypedArray())
        }
        dialog.d()
    }

    private fun showSearchTypeDialog() {
        val dialog = b.a.a.l.a_2(this)
        dialog.e("Search type")
        // The option order here must match the SearchMode ordinal order, because the ordinal picks
        // the checked option.
        dialog.a(getString(R.string.simple_search), getString(R.string.regularExpression), getString(R.string.fizzy_search))
        dialog.a(getColorCompat(if (App.settings().isLightTheme()) R.color.dialog_light else R.color.dialog_dark))
        dialog.e(App.settings().dialogTheme())
        dialog.a(searchMode.ordinal, SearchTypeCallback(this))
        dialog.d()
    }

    private fun playChapterAudio() {
        val audioPlayer = this.audioPlayer
        if (audioPlayer != null) {
            // Chapters are 1-based and the track index is 0-based, so chapter 1 plays track 0. The
            // controls are shown only when a player exists.
            audioPlayer.a(navigator.audioList(), navigator.chapter() - 1)
            audio_control.visibility = View.VISIBLE
        }
    }

    // Brings the book and chapter pickers in line with the current position
    private fun syncPicker() {
        // The picker works on its own copy of the navigator, so browsing books and chapters does
        // not move the reading position. pickerNavigator must already be set.
        pickerNavigator!!.copyFrom(navigator)
        bookAdapter?.refresh()
        chapterAdapter?.refresh()
        bindPicker(pickerNavigator!!)
        bookList?.scrollToPosition(pickerNavigator!!.bookIndex())
        // Chapter numbers start at 1, so chapter 1 scrolls to position 0.
        chapterList?.scrollToPosition(pickerNavigator!!.chapter() - 1)
    }

    private fun clearVerseSelection() {
        val bible = navigator.bible()
        if (bible != null) {
            // An empty bible has only the main adapter to clear. Otherwise the selection is
            // cleared in both the main and the parallel adapters.
            if (bible.isEmpty()) {
                verseAdapter?.clearSelection()
            } else {
                clearSelection(this.verseAdapter)
                clearSelection(this.parallelAdapter)
            }
        } else {
            verseAdapter?.clearSelection()
        }
        // The verse action sheet is hidden whatever path was taken above.
        verseSheet?.state = BottomSheetBehavior.STATE_HIDDEN
    }

}
