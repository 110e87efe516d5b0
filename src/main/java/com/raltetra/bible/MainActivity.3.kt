package com.raltetra.bible

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import com.flaviofaria.kenburnsview.KenBurnsView
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.PlaybackHelper
import com.raltetra.bible.util.SplitHandle
import com.raltetra.bible.util.SwipeLinearLayout
import com.google.android.gms.ads.MobileAds
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import dm.audiostreamer.h_2
import java.util.concurrent.ExecutorService

/**
 * Main screen: shows the Bible text in two split panes and hosts the
 * navigation, the verse actions and the options menu.
 */
class MainActivity : AppCompatActivity() {

    private var contentView: View? = null
    lateinit var recycler: RecyclerView
    lateinit var recycler2: RecyclerView
    private var toolbar: Toolbar? = null
    private var footerView: View? = null
    private lateinit var tocSlidder: SlidingMenu
    private var bottomNav: BottomNavigationView? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var contentView2: View? = null
    private var dividerView: View? = null
    private var leftHandle: View? = null
    private var recentAdapter: TocAdapter? = null
    private var bottomSheetView2: View? = null
    private var titleView2: TextView? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var prefs: SharedPreferences? = null
    private var bookRecycler: RecyclerView? = null
    private var chapterRecycler: RecyclerView? = null
    private var pagerRecycler: RecyclerView? = null
    private var titleView: TextView? = null
    private var subtitleText: TextView? = null
    private var bookNameText: TextView? = null
    private var fullscreen: Boolean = false
    private var isReady: Boolean = false
    private var headerView: View? = null
    private var audioIcon: ImageView? = null
    private var audioButton: ImageView? = null
    private var actionSheet: BottomSheetBehavior<View>? = null
    private var verseAdapter: NoteAdapter? = null
    internal var primaryVerseAdapter: HighlightListAdapter? = null
    private var secondaryVerseAdapter: HighlightListAdapter? = null
    lateinit var colorValues: IntArray
    lateinit var splitRoot: SwipeLinearLayout

    private var keyboard: PlaybackHelper? = null
    private var prevButton: View? = null
    private var nextButton: View? = null
    private var currentBible: Bible? = null
    private var audioControlView: View? = null
    private var audioPlayer: h_2? = null
    private var bookAdapter: NoteAdapter? = null
    private var bookNavigator: Navigator? = null
    private lateinit var navigator: Navigator

    private val dimAlpha: Float
    private val executor: ExecutorService
    private val splitListener: SwipeLinearLayout.SwipeListener
    private val audioCallback: SplitHandle.Listener
    private val buttonPressListener: LabeledSplitHandleButton.ButtonPressListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val mHandler: MainHandler

    // msg ids to handler
    private val partRequestCode: Int
    private val chapterRequestCode: Int
    private val hideMessage: Int
    private val minTextSize: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
        val p = this.prefs
        if (p != null) {
            this.prefsEditor = p.edit()
            // The value read here is replaced later in onCreate, where setFullscreen is called
            // again with App.defaultFullscreen().
            this.setFullscreen(p.getBoolean(App.fullscreenKey(), true))
        }

        setContentView(R.layout.activity_main)

        // App is prepared before the navigator and the Bibles are requested from it below.
        App.getInstance().prepare()

        MobileAds.initialize(this, getString(R.string.ad_app_id))

        navigator = App.getInstance().getNavigator()
        // The navigator is marked active here and released in onDestroy.
        this.navigator.setActive(true)

        // The toolbar must be installed as the action bar before supportActionBar is read on the
        // next lines.
        toolbar = findViewById<View>(R.id.verse_action_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.f(true)
            ab.d(true)
            ab.a(R.drawable.ic_menu_white_24dp)
        }
        titleView = findViewById<View>(R.id.title) as TextView
        titleView?.setOnClickListener(TitleClickListener(this))
        splitRoot = findViewById<View>(R.id.split_container) as SwipeLinearLayout
        splitRoot.setListener(splitListener)
        // The same layoutListener is removed at the end of onDestroy.
        var viewTreeObserver = splitRoot.getViewTreeObserver()
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }

        splitHandle = findViewById<View>(R.id.split_handle) as LabeledSplitHandleButton
        splitHandle?.setListener(audioCallback)
        splitHandle?.setButtonPressListener(buttonPressListener)

        contentView2 = findViewById<View>(R.id.slidingmenumain) as View

        // currentBible stays null when no code is stored or App cannot resolve it. In that case
        // the split panel is not hidden further down.
        var bibleCode: String? = prefs?.getString(App.currentBibleKey(), null)
        if (bibleCode != null) {
            currentBible = App.getInstance().getBible(bibleCode)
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

        // Fixed size tells RecyclerView that adapter changes do not alter the recycler's own
        // dimensions, which skips a full relayout.
        recycler.setHasFixedSize(true)
        recycler2.setHasFixedSize(true)

        // A null item animator turns off change animations, so rebinding verses updates rows in
        // place.
        recycler.setItemAnimator(null)
        recycler2.setItemAnimator(null)

        primaryVerseAdapter = HighlightListAdapter(this, null)
        secondaryVerseAdapter = HighlightListAdapter(this, null)

        // setHasStableIds must be called before the adapters are attached to the recyclers further
        // down. RecyclerView rejects the change once the adapter has observers.
        secondaryVerseAdapter!!.setHasStableIds(true)
        primaryVerseAdapter!!.setHasStableIds(true)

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

        // The initial prefetch count only takes effect when the recycler is nested inside another
        // scrolling RecyclerView.
        llm1.setInitialPrefetchItemCount(4)
        llm2.setInitialPrefetchItemCount(4)

        recycler.setLayoutManager(llm1)
        recycler2.setLayoutManager(llm2)

        recycler.setAdapter(primaryVerseAdapter)
        recycler2.setAdapter(secondaryVerseAdapter)

        // Only the primary verse list reports scroll events.
        recycler.addOnScrollListener(VerseScrollListener(this))

        setupReadingViews()

        setupSearch()
        setupSlidingMenu()
        this.onPlaceholder()
        applyRecyclerPadding()

        // The default primary Bible is used both when the key is absent and when prefs is null.
        bibleCode = prefs?.getString(App.primaryBibleKey(), getString(R.string.default_primary)) ?: getString(R.string.default_primary)

        navigator.setBible(App.getInstance().getBible(bibleCode))

        // Launch intent handling if the activity was launched with an intent it can handle.
        val intent = intent
        // restoreFromIntent runs only when handleIntent reports that it did not consume the
        // intent.
        if (!handleIntent(intent)) {
            restoreFromIntent()
        }

        bottomSheetView2 = findViewById(R.id.action_sheet)
        bottomSheetBehavior = BottomSheetBehavior.b(bottomSheetView2)
        val colorScroll: HorizontalScrollView = findViewById(R.id.color_scroll)
        val observer = BottomSheetCallback(this, colorScroll)

        // isReady comes from the large_screen resource, so it changes with the resource
        // qualifiers.
        isReady = resources.getBoolean(R.bool.large_screen)
        leftHandle = findViewById(R.id.split_handle1)
        // Converted from dp to pixels for the current density. For example, 140 dp at density 2.0
        // gives 280 px.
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
            // 30 dp becomes 60 px at density 2.0.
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
            bottomSheetB.a(observer)
            bottomSheetB.c(BottomSheetBehavior.STATE_HIDDEN)
        }

        initBottomSheet()
        setupNavigation()

        setFullscreen(App.defaultFullscreen())

        setupLayout()

        // 0.5 gives each pane half of the split container.
        setSplitPosition(0.5f)

        // Only the exact name of horizontal selects horizontal. Any other stored string, including
        // an unknown one, selects vertical.
        val orientationStr: String? = prefs?.getString(App.splitOrientationKey(), SplitHandle.Orientation.horizontal.name)
        if (SplitHandle.Orientation.horizontal.name == orientationStr) {
            splitHandle?.setOrientation(SplitHandle.Orientation.horizontal)
        } else {
            splitHandle?.setOrientation(SplitHandle.Orientation.vertical)
        }

        if (currentBible != null) {
            this.hideSplitPanel()
        }

        updateTitles()

        // Posted with a one-second delay, so it runs on the main looper only after onCreate has
        // returned.
        mHandler.sendEmptyMessageDelayed(chapterRequestCode, 1000L)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // FLAG_KEEP_SCREEN_ON holds the screen on while this window is visible; hideMessage
        // follows 600000 ms later, that is 10 minutes (600000 / 1000 / 60).
        mHandler.sendEmptyMessageDelayed(hideMessage, 600000L)

        initAudioPlayer()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        // Posted 400 ms later, so the menu has been inflated and handed back to the framework
        // before MenuSetupRunnable runs.
        mHandler.postDelayed(MenuSetupRunnable(this), 400L)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        mHandler.removeMessages(partRequestCode)
        audioPlayer?.s()
        audioPlayer = null
        navigator.release()
        super.onDestroy()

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
        bookAdapter?.setListener(null as NoteAdapter.Listener?)
        verseAdapter?.setListener(null as NoteAdapter.Listener?)

        audioControlView?.findViewById<KenBurnsView>(R.id.hotlist_hot)?.setImageResource(0)

        tocSlidder.setSecondaryOnOpenListner(null)
        tocSlidder.setOnOpenListener(null)
        // The cache belongs to App, so it outlives this activity; clearing it here means the next
        // instance starts with an empty cache.
        App.getInstance().getCache().clear()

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

        // Removing the listener drops the view tree's reference to this activity's listener.
        this.splitRoot.getViewTreeObserver()?.removeOnGlobalLayoutListener(layoutListener)
    }

    /**
     * If the new intent is not handled directly, its string extra is passed on
     * to the verse list after a short delay.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later calls to getIntent return it instead of the launch
        // intent.
        setIntent(intent)
        if (intent == null) {
            return
        }
        if (handleIntent(intent)) {
            return
        }
        val extra = intent.getStringExtra(lastBookName)
        if (extra != null) {
            // The extra is passed on 200 ms later, on the main thread, through the verse
            // recycler's message queue.
            recycler.postDelayed(ExtraSearchRunnable(extra, this), 200)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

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

            // android.R.id.home is the id of the toolbar's navigation icon set up in onCreate.
            android.R.id.home -> {
                this.tocSlidder.f()
                return true
            }

            R.id.action_add_version -> {
                this.startActivity(VersionsActivity.createIntent())
                return true
            }

            R.id.action_fullscreen -> {
                // No return in this branch, so the result of super.onOptionsItemSelected is
                // returned. The same holds for the about and rate-us branches.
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
                actionSheet?.c(BottomSheetBehavior.STATE_COLLAPSED)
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

    companion object {

        // key of the string extra read in onNewIntent
        private var lastBookName: String?
    }

}
