package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.support.design.chip.Chip
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.flaviofaria.kenburnsview.KenBurnsView
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.raltetra.bible.model.showBibleDialog
import com.raltetra.bible.util.ButtonPressDetector
import com.raltetra.bible.util.CustomKeyboardView
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.fromHtml
import com.raltetra.bible.widgets.EmptyRecyclerView
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import java.util.ArrayList
import java.util.concurrent.ExecutorService

// Excerpt: this part of MainActivity sets up the bottom sheet, the search views,
// the table of contents menu and the reading views, and handles navigation.
// Members used here but declared in other parts:
//   private fun loadBackgroundImage()
//   private fun updateCheckBoxText()
//   private fun setCheckBoxText(text: String)
//   private fun refreshSheetState()
//   private fun getCurrentVerse(): Verse?
//   private fun refreshChapter(animate: Boolean, scroll: Boolean = ...)
class MainActivity : AppCompatActivity() {

    private var bookRecycler: RecyclerView? = null
    private var chapterRecycler: RecyclerView? = null
    private var audioIcon: ImageView? = null
    private var currentBible: Bible? = null
    private var audioPlayer: dm.audiostreamer.h_2? = null
    private lateinit var tocSlidder: SlidingMenu
    private var selectedIndex = 0
    private var backPressCount = 0
    private var prefsEditor: SharedPreferences.Editor? = null
    private var bookAdapter: BookChapterAdapter? = null
    private var verseAdapter: BookChapterAdapter? = null
    private var bookNavigator: Navigator? = null
    private var firstPartTitle: TextView? = null
    private var newTestamentTab: TextView? = null
    private var footerText: TextView? = null
    private var currentVerse: Verse? = null
    lateinit var recycler: RecyclerView
    private var chapterText: TextView? = null
    private var audioControlView: View? = null
    private var primaryVerseAdapter: ChapterAdapter? = null
    private var bottomSheetView: View? = null
    private var secondaryVerseAdapter: ChapterAdapter? = null
    private var prevButton: View? = null
    private var overlayView: View? = null
    private var pagerRecycler: RecyclerView? = null
    private var actionSheet: BottomSheetBehavior<View>? = null
    private var recentAdapter: RecentAdapter? = null
    private var bottomSheetView2: View? = null
    private var keyboard: CustomKeyboardView? = null
    private var dividerView: View? = null
    private var footerView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var bookChip: Chip? = null
    private var chapterChip: Chip? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var checkBox: Chip? = null
    private lateinit var navigator: Navigator
    private var prefs: SharedPreferences? = null
    private var bibleState: SearchResultAdapter? = null
    private val executor: ExecutorService
    private val buttonPressListener: ButtonPressDetector.ButtonPressListener
    private val audioCallback: LabeledSplitHandleButton.SplitListener
    private val pageSize: Int
    private val hideMessage: Int
    private val duration: Int

    private fun initBottomSheet() {
        val footer = findViewById<View>(2131296709) as TextView
        footer.typeface = App.instance().loadTypeface(App.typefaceName())
        bottomSheetView = findViewById<View>(2131296708) as View
        actionSheet = BottomSheetBehavior.from<View>(bottomSheetView)
        // State 5 is BottomSheetBehavior's hidden state, so the recent list starts off screen
        // until something opens it.
        actionSheet?.state = 5
        // The peek height is given in pixels. At a density of 2.0, 240 dp becomes 480 px.
        actionSheet?.peekHeight = dpToPx(resources, 240f)
        pagerRecycler = findViewById<View>(2131296707) as RecyclerView
        prevButton = findViewById<View>(R.id.close_button) as View
        overlayView = findViewById<View>(R.id.main_content) as View
        prevButton?.setOnClickListener(SheetCloseClickListener(this))
        overlayView?.setOnClickListener(SheetOverlayClickListener(this))
        pagerRecycler?.layoutManager = LinearLayoutManager(App.instance())
        recentAdapter = RecentAdapter(this, App.instance().recentItems())
        pagerRecycler?.adapter = recentAdapter
        recentAdapter?.setOnItemClickListener(TocItemSelectListener(this))
        // The view is made visible only after the behavior has been put in the hidden state above.
        bottomSheetView!!.visibility = View.VISIBLE
    }

    private fun setupSearch() {
        val searchInput = findViewById<EditText>(R.id.search_input_field)
        footerView = findViewById<View>(2131296768) as View
        val isAmharic = packageName == "com.fynsystem.amharic_bible"
        val locale = "nkjv"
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
        val searchRecyclerView: EmptyRecyclerView = findViewById(R.id.search_recycler)
        // Orientation 1 is LinearLayoutManager's vertical layout. The same applies at 212 and 213.
        searchRecyclerView.layoutManager = LinearLayoutManager(this, 1, false)
        bibleState = SearchResultAdapter(applicationContext, ArrayList<Verse>())
        bibleState?.setOnItemClickListener(SearchResultClickListener(this))
        // With nested scrolling off, this list does not hand its scroll on to an enclosing
        // scrolling parent.
        searchRecyclerView.isNestedScrollingEnabled = false
        searchRecyclerView.adapter = bibleState
        val emptyView = findViewById<TextView>(R.id.search_empty_view)
        // The empty view shows whenever the results are empty. The text set below on it reflects
        // the Smart Search chip.
        searchRecyclerView.setEmptyView(emptyView)
        findViewById<Chip>(R.id.smart_search).setOnCloseIconClickListener(NoticeClickListener(this))
        // The starting text follows the chip's checked state at setup time. Later toggles are
        // handled by the listener set at 159.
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
        // The editor is created once and then reused. It stays null while prefs is null.
        if (prefsEditor == null) {
            prefsEditor = prefs?.edit()
        }
        val bottomSheet = SettingsBottomSheet()
        bottomSheet.setListener(SettingsSheetListener(this))
        bottomSheet.show(supportFragmentManager, "settings_bottom_sheet")
    }

    private fun setupSlidingMenu() {
        tocSlidder = SlidingMenu(this)
        // attachToActivity and setMode must come before setMenu and setSecondaryMenu. Mode 2 lets
        // the menu have both a primary and a secondary side, which setSecondaryMenu at 181 uses.
        tocSlidder.setBackgroundResource(0)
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
        tocSlidder.a(splitHandle)
        tocSlidder.a(bottomSheetView2)
        tocSlidder.setSecondaryShadowDrawable(R.drawable.slidingtable_shadow_norm)
        tocSlidder.setSecondaryOnOpenListner(TocSecondaryOpenListener(this))
    }

    private fun setupReadingViews() {
        audioControlView = findViewById<View>(2131296874) as View
        chapterText = findViewById<View>(2131296845) as TextView
        val referenceText = findViewById<View>(2131296908) as TextView
        val verse = App.instance().lastVerse(false)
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
        // This is a second Navigator that starts at the reading position. Both list adapters share
        // it, so the book and chapter lists follow one selection.
        bookNavigator = Navigator(bible, partIndex, bookIndex, chapterIndex)
        bookAdapter = BookChapterAdapter(bookNavigator!!)
        verseAdapter = BookChapterAdapter(bookNavigator!!, false)
        // Stable ids are set before the adapters are attached to their lists at 226. RecyclerView
        // throws if this is changed once an adapter has observers.
        verseAdapter?.setHasStableIds(true)
        bookAdapter?.setHasStableIds(true)
        verseAdapter?.setTypeface(App.instance().loadTypeface(""))
        bookAdapter?.setTypeface(App.instance().loadTypeface(""))
        verseAdapter?.setOnItemClickListener(VerseSelectListener(this))
        bookRecycler?.adapter = bookAdapter
        chapterRecycler?.adapter = verseAdapter
        firstPartTitle = findViewById<View>(2131296664) as TextView
        newTestamentTab = findViewById<View>(2131296655) as TextView
        footerText = findViewById<View>(2131296318) as TextView
        // Part index 0 selects the first tab. Any other index selects the second one.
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
        val interpolator = LinearInterpolator()
        kenBurnsView.setTransitionGenerator(
            RandomTransitionGenerator(13000L, interpolator))
        loadBackgroundImage()
    }

    private fun openNotes() {
        // The shared verse selection is cleared before the notes screen opens, so no earlier
        // selection is carried into it.
        App.instance().verseSelection().clear()
        startActivity(Intent(applicationContext, NoteVieweActivity::class.java))
    }

    private fun navigateBack() {
        navigator.back()
    }

    private fun openImageCreator() {
        App.instance().verseSelection().clear()
        // Without a current verse this returns, and no screen opens. The selection has already
        // been cleared by then.
        val currentVerse = getCurrentVerse() ?: return
        App.instance().setSelectedVerse(currentVerse)
        startActivity(Intent(this, ImageCreaterActivity::class.java))
    }

    /**
     * Locks on the activity, so two callers never read the counts and set the sheet state at the
     * same time.
     */
    @Synchronized
    private fun updateBottomSheetState() {
        var totalCount = primaryVerseAdapter?.selectedCount() ?: 0
        totalCount += secondaryVerseAdapter?.selectedCount() ?: 0
        refreshSheetState()
        val behavior = bottomSheetBehavior
        if (behavior != null) {
            // Any selection expands the sheet (state 3) and no selection hides it (state 5). With
            // zero selected and the sheet already hidden, nothing changes. A count of 2 from a
            // collapsed sheet ends in the else branch and expands it.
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
        showBibleDialog(
            this,
            false,
            currentBible?.key,
            BibleInfoCallback(this))
    }

    private fun closeTableOfContents() {
        tocSlidder.f()
        // The verse selection is cleared each time the table of contents is closed this way.
        App.instance().verseSelection().clear()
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
            // The default 0 also means no saved position. Only a positive position schedules a
            // scroll.
            val savedPosition = preferences.getInt(App.scrollPositionKey(), 0)
            refreshChapter(true)
            navigator.update(false, true, 0)
            if (savedPosition > 0) {
                // The scroll is posted 400 ms later rather than run at once, so it comes after the
                // chapter refresh and the navigator update requested above.
                recycler.postDelayed(ScrollRestoreRunnable(savedPosition, this), 400L)
            }
        }
    }

}
