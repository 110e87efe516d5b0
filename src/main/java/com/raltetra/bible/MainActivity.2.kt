package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.support.design.chip.Chip
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.model.Background
import com.raltetra.bible.model.RequestCodes
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SplitHandle
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.ViewMode
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * These live in the companion, so they are shared by every instance and outlive any one
         * activity.
         */
        private var bibleName: String? = null
        private var lastBookName: String? = null
    }
    private lateinit var navigator: Navigator

    private var displayMode = ViewMode.Simpleview
    private var recentAdapter: TocAdapter? = null
    public var primaryVerseAdapter: HighlightListAdapter? = null
    private var secondaryVerseAdapter: HighlightListAdapter? = null
    lateinit var recycler: RecyclerView
    lateinit var recycler2: RecyclerView
    private var toolbar: Toolbar? = null
    private lateinit var tocSlidder: SlidingMenu
    private var chapterChip: Chip? = null
    private var bookNameText: TextView? = null
    private var recentBookNameText: TextView? = null
    private var imageView: ImageView? = null
    private var bottomNavigation: BottomNavigationView? = null
    private var preferences: SharedPreferences? = null
    private var currentVerse: Verse? = null
    private var backPressCount = 0
    private var audioSheetBehavior: BottomSheetBehavior<View>? = null
    private var actionSheet: BottomSheetBehavior<View>? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val bookPosition = 0
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val chapterRequestCode = 2
    private val partRequestCode = 3
    private val bookRequestCode = 4
    private val searchRequestCode = 6
    private val titleRequestCode = 5
    private val mHandler: MainHandler = MainHandler(this)

    private var overlayView: View? = null

    private var splitHandle: LabeledSplitHandleButton? = null

    private var dividerView: View? = null

    lateinit var splitRoot: SwipeLinearLayout

    private var dimRatio = 0f

    private fun updateAudioVisibility(): Boolean {
        val btn = findViewById<ImageButton>(R.id.playAudio)
        val circular = findViewById<CircleBarView>(R.id.audio_progress_circular)
        val audioUrl = navigator.bible?.audioUrl
        // Audio needs both a non-blank bible audio URL and a part that reports audio; a null bible
        // or part counts as no audio.
        val hasAudio = !audioUrl.isNullOrBlank() && (navigator.part?.hasAudio() ?: false)
        if (hasAudio) {
            btn.visibility = View.VISIBLE
            circular.visibility = View.VISIBLE
            // The download icon and tag are reset before the background check, so the icon is
            // rebuilt for the current part.
            resetAudioDownload()
        } else {
            btn.visibility = View.GONE
            circular.visibility = View.GONE
            findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility = View.GONE
        }
        return hasAudio
    }

    private fun resetAudioDownload() {
        findViewById<ImageView>(R.id.download_audio).clearColorFilter()
        findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_file_download_black)
        findViewById<ImageView>(R.id.download_audio).setTag(R.id.download_tag, null)
        Background.execute(AudioDownloadCheckTask(this))
    }

    private fun applyRecyclerPadding() {
        val res = resources
        // A null handle also takes this branch, and its null orientation gives 8dp.
        val paddingDp = if (splitHandle == null || splitHandle?.visibility != View.GONE) {
            // Narrower padding while the split handle is shown horizontally
            if (splitHandle?.orientation == SplitHandle.Orientation.horizontal) 2f else 8f
        } else {
            8f
        }

        // Example: 8dp at density 2 gives 16px on the left, and 16 × 1.1 = 17.6 truncates to 17px
        // on the right.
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
            App.get().initNavigator()
            navigator = App.get().navigator
        }
        if (navigator.bible == null) {
            return
        }

        // Entries match on bible name, book index, part index and chapter only; the scroll
        // position is not compared.
        val entry = App.get().recents.firstOrNull { x ->
            x.bibleName == navigator.bible?.name &&
            x.bookIndex == navigator.bookIndex &&
            x.partIndex == navigator.partIndex &&
            x.chapter == navigator.chapter
        }
        // A match moves to the front and keeps the scroll position stored earlier.
        if (entry != null) {
            App.get().recents.remove(entry)
            App.get().recents.add(0, entry)
            recentAdapter?.notifyDataSetChanged()
            return
        }

        // The stored position is the first fully visible row of the primary list. It is -1 when no
        // row is fully visible.
        navigator.bible?.also { bible ->
            App.get().recents.add(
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

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.IMPORT_FILE) {
                val result = FileChooserActivity.getResult(data) ?: return
                // Only .yes and .zbl files are imported, in any letter case; Locale.US keeps the
                // lowercasing the same on every device locale.
                if (!result.firstFilename.lowercase(Locale.US).endsWith(".yes")
                    && !result.firstFilename.lowercase(Locale.US).endsWith(".zbl")
                ) {
                    return
                }
                // The import runs in the background, and the progress dialog is passed to the
                // task.
                b.a.a.l.a_2(this@MainActivity)
                    .e("Importing ...")
                    .a("Please Wait...")
                    .a(true, 100)
                    .d()
                    .also { progressDialog ->
                        Background.execute(ImportBibleTask(this@MainActivity, result, progressDialog))
                    }

            } else if (requestCode == titleRequestCode) {
                // The index is -1 both when no data comes back and when the extra is missing; the
                // range check below then skips the result.
                val index = data?.getIntExtra(TitleActivity.extraIndexKey(), -1) ?: -1
                if (index > -1 && index < App.get().titles.size) {
                    App.get().titles[index].also {
                        // Only positions marked true are copied, and primary verses are added
                        // before secondary ones, so the title keeps that order.
                        primaryVerseAdapter?.selectedItems?.let { sparse ->
                            val size = sparse.size()
                            for (i in 0 until size) {
                                // The size is rechecked on every pass, so a selection that changes
                                // while verses are being copied throws instead of reading shifted
                                // keys.
                                if (size == sparse.size()) {
                                    val position = sparse.keyAt(i)
                                    if (sparse.valueAt(i)) {
                                        val v : Verse? = primaryVerseAdapter?.verses?.get(position)?.copy()
                                        v?.htmled = null
                                        // This throws if the adapter or the verse at this position
                                        // is null, so no partial entry is added for it.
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
                        App.get().saveTitle(it, null, true)
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                    }

                }
            }
        }
    }



    override fun onBackPressed() {
        // Open panels close first, in order: side menu, audio sheet, action sheet, then bottom
        // sheet. Each resets the count, so exiting needs presses with nothing else open.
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
            val mB = findViewById<BottomNavigationView>(R.id.bottuNavBar)
            // The bar counts as hidden once it has moved down by at least its own height.
            val visibleOptions: Boolean = mB.translationY >= mB.height

            // The first press with the bar hidden shows it and counts toward exit; a press after
            // that, with the bar still shown, finishes the activity.
            if (visibleOptions) {
                backPressCount++
                BottomNavigationBehavior.showBottomNavigationView(mB)
            } else if(backPressCount>0) {
                finish()
            } else {
                // With the bar shown and no earlier press, exit goes through a dialog instead.
                backPressCount=0
                val builder = b.a.a.l.a_2(
                    ContextThemeWrapper(
                        this, if(App.settings().isDarkTheme()) R.style.AppDarkDialog else R.style.AppDialog
                    )
                )
                builder.c(R.string.exit_nav_desc)
                builder.k(R.string.exit_nav_warning)
                builder.g(2131820626)
                builder.c(ExitDialogCallback(this))
                builder.d()
            }
        }
    }
}
