package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.support.design.chip.Chip
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.raltetra.bible.model.AsyncRunner
import com.raltetra.bible.util.KeyboardHelper
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.Shadows
import com.raltetra.bible.util.SplitHandleButton
import com.raltetra.bible.util.Utils
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.github.clans.fab.FloatingActionButton
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import org.jetbrains.anko.doAsync
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService

class MainActivity : android.support.v7.app.n() {

    // ──── Companion ─────────────────────────────────────────────────────────

    companion object {
        val preferenceKey: String
        val defaultVersion: String
        val lastVersion: String
        val backupFile: File
        val storageDir: File

        /**
         * CLEAR_TOP with SINGLE_TOP reuses an existing instance on top of the stack instead of
         * creating a new one.
         */
        fun createIntent(con: Context): Intent =
            Intent(con, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /**
         * Only external bibles with a source are loaded and saved. All others are left untouched.
         */
        fun persistBible(it: Bible) {
            if (it.isExternal() && it.source() != null) {
                it.setData(Utils.load(it.source()!!))
                Storage.save(it, it.content())
            }
        }
    }

    // ── Widgets & Services  ──────────────────────────────────────────────

    private lateinit var navigator: Navigator
    private lateinit var tocSlidder: SlidingMenu
    private val executor: ExecutorService

    // ── List adapters ────────────────────────────────────────────────────

    internal var primaryVerseAdapter: HighlightListAdapter? = null
    private var secondaryVerseAdapter: HighlightListAdapter? = null
    private var bookAdapter: NoteAdapter? = null
    private var verseAdapter: NoteAdapter? = null
    private var bibleState: SearchResultAdapter? = null

    // ── Keyboard & search ────────────────────────────────────────────────

    private var keyboard: KeyboardHelper? = null

    // ── Bottom sheet  ─────────────────────────────────────────────

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var footerView: View? = null
    private var dividerView: View? = null
    private var headerView: View? = null
    private var leftHandle: View? = null

    // ── Handlers & timers  ─────────────────────────────────────────

    private val mHandler: MainHandler
    private val hideMessage: Int
    private val scrollMessage: Int
    private val smoothScroller: RecyclerView.SmoothScroller

    // ── Caches ───────────────────────────────────────────────────────────

    private var viewCache: HashMap<Int, View?>? = null

    // ── UI cached refs ───────────────────────────────────────────────────

    lateinit var recycler: RecyclerView
    private var chapterText: TextView? = null
    private var bookNameText: TextView? = null
    private var titleView2: TextView? = null
    private var bookRecycler: RecyclerView? = null
    private var audioButton: ImageView? = null
    private var footerText: TextView? = null
    private var newTestamentTab: TextView? = null
    private var firstPartTitle: TextView? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var toolbar: Toolbar? = null

    private var bottomNav: BottomNavigationView? = null
    private var contentView: View? = null

    private var bottomSheetView2: View? = null

    private val defaultOffset: Int
    private val dimAlpha: Float

    // ── Audio state ──────────────────────────────────────────────────────

    private val audioCallback: SplitHandleButton.Listener
    private val labelListener: LabeledSplitHandleButton.Listener
    private var fullscreen = false


    private fun handleMenuItem(item: MenuItem): Boolean {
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
        if (bible != null) {
            if (bible.isExternal()) {
                // External bibles are persisted before the verse lookup.
                persistBible(bible)
            }
            val verse = Helpers.findVerse(bible, i, navigator, bible.isExternal(), false)
            if (verse != null) {
                val sing = inflater.inflate(2131492925, null)
                // The text size falls back to 16 when there is no primary adapter.
                Utils.bindVerse(verse, sing, bible.isExternal(), primaryVerseAdapter?.textSize() ?: 16f, null, false)
                // The inflated view is added to the layout through runOnUiThread.
                runOnUiThread(AddVerseViewRunnable(sing, this, i, inflater, layout, list))
                sing.findViewById<View>(2131296408)
                    .setOnClickListener(VerseViewClickListener(sing, verse, this, i, inflater, layout, list))
            }
        }
    }

    /** Navigates to [verse] and scrolls to it. */
    private fun navigateToVerse(verse: Verse) {
        navigator.goTo(verse.getPartIndex(), verse.getBookIndex(), verse.getChapter())
        mHandler.sendEmptyMessageDelayed(scrollMessage, 200)

        // The verse number is used directly as the list position. Any number past the chapter's
        // end is clamped in scrollToPosition.
        val off = verse.getVerseNum()
        scrollToPosition(off, highlight = true)
    }

    /** Hands the verse part [v] to the list after a short delay. */
    fun scrollToVerse(v: String, highlight: Boolean) {
        recycler.postDelayed(
            ScrollToVerseRunnable(this, v), 150)
    }

    // ── Scroll helpers ───────────────────────────────────────────────────

    private fun scrollToPosition(index: Int, view: RecyclerView? = recycler, adapter: HighlightListAdapter? = primaryVerseAdapter, highlight: Boolean = true) {

        var position = index
        // Any index at or past the end is clamped to the last item; with no adapter the count is
        // treated as -1, so the index becomes -1 and the next check turns it into 0. For example,
        // 12 items and index 20 give 11.
        if ((primaryVerseAdapter?.itemCount ?: -1) <= position) {
            /* Set the position to the end of the chapter */ position = (primaryVerseAdapter?.itemCount ?: 0) - 1
        }
        if (position < 0) position = 0

        // If the smooth scroll throws, the exception is only printed, and no highlight is posted.
        try {
            // Scroll to the position using the smooth scroller
            smoothScroller.targetPosition = position
            view?.layoutManager?.startSmoothScroll(smoothScroller)

            // The highlight runs 400 ms after the scroll starts and uses the clamped position, not
            // the index the caller asked for.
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
        clipboard.primaryClip = ClipData.newPlainText("", copyText)
    }

    // ── UI safe refresh ──────────────────────────────────────────────────

    private fun refreshAdapter(adapter: HighlightListAdapter?) {
        // The refresh runs through doAsync, off the calling thread.
        adapter?.let { doAsync(null, RefreshAdapterTask(it, this)) }
    }

    private fun applyMainColor(event: ReaderEvent) {
        primaryVerseAdapter?.setHighlightColor(event.getMainColor())
        secondaryVerseAdapter?.setHighlightColor(event.getMainColor())
        // Highlights are refreshed after both adapters have the new colour.
        App.instance().highlights().refresh()
    }

    fun readBibleVerses(bible: Bible?): ArrayList<Verse> {
        if (bible == null)
            return ArrayList<Verse>()

        // Bibles that are not downloaded are read from the app assets. Downloaded ones are read
        // from a file at the same path.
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
        // Encoded bibles must be decoded before their text can be parsed.
        if (bible.isEncoded()) {
            verses = Helpers.parseVerses(TextDecoder.decode(lines), navigator, App.instance(), bible)
        } else {
            verses = Helpers.parseVerses(lines, navigator, App.instance(), bible)
        }
        return verses
    }

    // ── Navigation ───────────────────────────────────────────────────────

    fun setNavigator(other: Navigator?) {
        // A null navigator is ignored, and the current one is kept.
        if (other != null) {
            navigator.update(other, true)
        }
    }

    fun setFullscreen(full: Boolean) {
        // Nothing happens if the state is unchanged. The flag is updated only after the window has
        // been changed.
        if (fullscreen == full) return
        val window = getWindow()
        val decorView = window.decorView
        if (full) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // SYSTEM_UI_FLAG_IMMERSIVE requires KitKat, so older versions only get
            // FLAG_FULLSCREEN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
            // Icon tints are reapplied only when leaving fullscreen.
            updateIconTints(App.currentTheme())
        }
        fullscreen = full
    }

    @SuppressLint("SetTextI18n")
    fun refreshChapter(highlight: Boolean = true, reload: Boolean = true, i: Int = 0) {

        val showSavedTab = navigator.currentPart()
        val partBooks = showSavedTab?.books()

        val verseList = if (partBooks == null) 0 else partBooks.size

        // The current part has no books, or there is no part at all.
        if (verseList == 0) {
            // With no bible selected, the one named by the string resource is loaded, and
            // refreshChapter runs again with the same arguments.
            if (navigator.currentBible() == null) {
                val bible = App.instance().findBible(getString(2131820686))

                navigator.setBible(bible)
                refreshContent()
                refreshChapter(highlight, reload, i)
                return
            }
            // Otherwise the list is replaced by one placeholder verse carrying this message.
            val html = "\uD83D\uDCD6 \"" + navigator.currentBible()?.name() + "\" doesn't contain \"" +
                    navigator.currentPart()?.name() + "\" \n ☞ Swipe to change chapter."
            val verse = Verse("", html, 1, false, 0, navigator.chapter(), "", "")

            primaryVerseAdapter?.setVerses(arrayListOf(verse))
            return
        }

        // The list is kept only when reload is false and it holds more than one item. The single
        // placeholder verse therefore always forces a full reload.
        if (!reload && (primaryVerseAdapter?.itemCount ?: 0) > 1) {
            // Nothing is scrolled when i is 0 or less.
            if (i > 0) recycler.postDelayed(
                ClickAndScrollImpl(this,
                i), 150)

            return
        } else {

            // Verses are written asynchronously, but the navigation state is saved and the sheet
            // hidden right away, before the list is filled.
            AsyncRunner.run(
                WriteVerseNum(this, i,
                highlight))
            saveNavigationState()

            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    // True when [fraction] lies close to either end of the split handle.
    private fun isNearEdge(fraction: Float): Boolean {
        val d = fraction.toDouble()
        return if (splitHandle?.orientation == SplitHandleButton.Orientation.horizontal) {
            // The edge zone is 6% at each end when horizontal and 3% when vertical. For example,
            // 0.95 counts as near an edge when horizontal but not when vertical.
            d < 0.06 || d > 0.94
        } else {
            d < 0.03 || d > 0.97
        }
    }

    /** Applies [theme] to the activity's views and adapters. */
    private fun applyTheme(theme: PlaybackEvent) {
        App.setTheme(theme)

        // With a custom background, the footer and divider backgrounds are cleared so the custom
        // background shows through.
        if (App.hasCustomBackground()) {
            footerView?.setBackgroundResource(0)
            dividerView?.setBackgroundResource(0)
        } else {
            tocSlidder.setBackgroundColor(Helpers.themeColor(theme, 10))

            findViewById<View>(R.id.content).setBackgroundResource(theme.backgroundResource())
        }

        chapterText?.setTextColor(Color.WHITE)
        chapterText?.setShadowLayer(2f, 0.5f, 0.5f, Shadows.shadowColor(Color.WHITE, App.currentTheme()))

        newTestamentTab?.setTextColor(theme.textColor())

        firstPartTitle?.setTextColor(theme.textColor())
        footerText?.setTextColor(theme.textColor())

        (findCachedView(R.id.audio_progress_circular) as CircleBarView)
            .setProgressColor(App.currentTheme().primaryColor())
        (findCachedView(R.id.audio_progress_circular) as CircleBarView)
            .setProgressBgColor(Utils.lighten(App.currentTheme().primaryColor(), 0.2f))

        toolbar?.setBackgroundResource(theme.toolbarBackground())

        val cardColorBackground = Helpers.themeColor(theme, -5)

        val cardCardBackground = Helpers.themeColor(theme, 25)

        val bottomSheetBackground = Helpers.themeColor(theme, 50)

        bottomNav?.setBackgroundColor(cardCardBackground)

        updateIconTints(theme)

        (findCachedView(R.id.bottom_bar_container) as LinearLayout).setBackgroundColor(cardColorBackground)

        splitHandle?.setBackgroundColor(cardCardBackground)

        bottomSheetView2?.setBackgroundColor(Helpers.themeColor(theme, 85))

        (findCachedView(R.id.search_ET) as EditText).setTextColor(theme.textColor())

        (findCachedView(R.id.search_ET) as EditText).setHintTextColor(theme.hintColor())
        (findCachedView(R.id.search_location_fake_spinner) as Chip).setTextColor(theme.textColor())

        (findCachedView(R.id.recent_bottomSheet) as LinearLayout).setBackgroundColor(Helpers.themeColor(theme, 85))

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

        // The audio bar gradient runs from 10% to 30% alpha of the sheet colour.
        val colors = intArrayOf(Utils.withAlpha(bottomSheetBackground, 0.1f), Utils.withAlpha(bottomSheetBackground, 0.3f))
        audioControl.setBackgroundDrawable(Utils.gradient(colors, Dimens.dpToPx(resources, 30f), theme.hintColor(), 0))

        primaryVerseAdapter?.updateStyle(notify = true)
        secondaryVerseAdapter?.updateStyle(notify = true)

        bookAdapter?.notifyDataSetChanged()
        verseAdapter?.notifyDataSetChanged()
        bibleState?.notifyDataSetChanged()

        splitHandle?.updateColors()
        splitHandle?.invalidate()

        headerView?.let {
            val dawn = App.currentTheme().accentColor()
            val primary = App.instance()
            val cornerRadii = RectF(10f, 0f, 10f, 10f)

            it.background = Utils.roundedBackground(dawn, true, primary, 4, 8, cornerRadii, it.width, it.height)
        }

        (headerView as TextView).setTextColor(
            if (a.b.i.a.a_2.a(App.currentTheme().accentColor()) > 0.4f) -16777216 else -1) // Return black if luminance is greater than 0.4, white otherwise

        keyboard?.applyTheme(theme)

        refreshThemeColors()
    }

    // Posts a runnable for [view] on its parent.
    private fun scrollViewIntoView(view: View, position: Int) {
        val scrollView = view.parent as View
        // The runnable is posted, so it runs on the parent's next message pass rather than
        // immediately.
        scrollView.post(ScrollIntoViewRunnable(view, position, scrollView))

    }

    private fun onPlaceholder() {

    }


    /**
     * The cache is created on first use. A null lookup is stored, but it still counts as a miss,
     * so that id is looked up again on every call.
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
}
