package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.preference.PreferenceManager
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.method.ArrowKeyMovementMethod
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.raltetra.bible.model.VerseLink
import com.raltetra.bible.util.CustomKeyboard
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.util.HighlightCallback
import com.raltetra.bible.util.NoteCallback
import com.raltetra.bible.util.PlanRepository
import com.raltetra.bible.widgets.MultiHighlightTextView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textColor
import support.graphics.color.math.ColorMath
import yuku.alkitab.util.Ari
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import kotlin.math.min

class MainActivity : AppCompatActivity() {
    private var bookNavigator: Navigator? = null
    private var bookAdapter: NoteAdapter? = null
    private var verseAdapter: NoteAdapter? = null
    private var bibleState: SearchResultAdapter? = null
    private var selectedIndex = 0
    private var noteCallback: NoteCallback? = null
    private var highlightCallback: HighlightCallback? = null
    private var titleView: TextView? = null
    private var firstPartTitle: TextView? = null
    private var footerText: TextView? = null
    private var newTestamentTab: TextView? = null
    private var audioIcon: ImageView? = null
    private var audioButton: ImageView? = null
    internal var primaryVerseAdapter: HighlightListAdapter? = null
    private var currentBible: Bible? = null
    private var isBusy = false

    private lateinit var executor: ExecutorService
    private lateinit var navigator: Navigator
    lateinit var recycler: RecyclerView
    private var audioPlayer: dm.audiostreamer.h_2? = null
    private var prefs: SharedPreferences? = null
    private var toolbar: Toolbar? = null
    private var bottomNav: BottomNavigationView? = null
    private var bookNameText: TextView? = null
    private var dividerView: View? = null
    private var overlayView: View? = null
    private var keyboard: CustomKeyboard? = null

    /**
     * Static entry points that give outside callers access to this activity's private members and
     * fields.
     */
    companion object {
        lateinit private var lastBookName: String
        lateinit private var extraKeyStartFromIntent: String
        lateinit private var storageDir: File

        @JvmStatic
        fun dispatchMenuItem(activity: MainActivity, item: MenuItem): Boolean = activity.handleMenuItem(item)

        @JvmStatic
        fun showVerseActions(activity: MainActivity, verse: Verse) = activity.navigateToVerse(verse)

        @JvmStatic
        fun performSearch(activity: MainActivity, query: String?) = activity.runSearch(query)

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
            activity.isBusy = value
        }

        @JvmStatic
        fun showHighlightDialogStatic(activity: MainActivity, verse: Verse, adapter: HighlightListAdapter) = activity.showHighlightDialog(verse, adapter)

        @JvmStatic
        fun syncTabs(activity: MainActivity, xa: Navigator) = activity.updateTabSelection(xa)
    }

    private fun updateIconTints(event: PlaybackEvent) {
        val iconColor = event.iconColor()
        val accentColor = event.accentColor()

        bookNameText?.let { title -> for (drawable in TextViewCompat.getCompoundDrawablesRelative(title)) DensityUtil.tint(drawable, iconColor) }
        for (drawable in TextViewCompat.getCompoundDrawablesRelative(findViewById<TextView>(R.id.bottom_title))) DensityUtil.tint(drawable, iconColor)

        // Accent tints are applied 600 ms later, so anything set on these buttons in the meantime
        // is overwritten.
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
            // Light text and icons on dark backgrounds, dark ones otherwise
            val itemTint = if (ColorMath.luminance(BibleUtils.themeColor(App.theme(), 35)) <= 0.4f) Color.WHITE else Color.BLACK
            itemTextColor = ColorStateList.valueOf(itemTint)
            itemIconTintList = ColorStateList.valueOf(itemTint)
        }

        // The book title uses iconColor scaled by 0.9 instead of the exact icon color.
        bookNameText?.textColor = DensityUtil.scaleColor(iconColor, 0.9f)
    }

    private fun launchSearchJob(s1: String) {
        val resultHandler = SmartSearchResultHandler(this, s1)
        bibleState?.clear()
        doAsync(task = SmartSearchTask(this, s1, resultHandler))
    }

    @SuppressLint("ResourceType")
    private fun showColorPicker(event: PlaybackEvent) {
        doAsync(task = ThemeColorTask(this, event))
    }

    private fun updateTabSelection(xa: Navigator) {
        // Part 0 maps to firstPartTitle, part 1 to newTestamentTab and part 2 to footerText. At
        // most one is selected, and none if selectedPart() is outside 0..2.
        newTestamentTab?.setSelected(xa.selectedPart() == 1)
        firstPartTitle?.setSelected(xa.selectedPart() == 0)
        footerText?.setSelected(xa.selectedPart() == 2)
    }

    private fun showHighlightDialog(verse: Verse, adapter: HighlightListAdapter) {
        // These are taken before the dialog opens, so later edits to verse.highlights do not
        // change what the dismiss callback receives.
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

        // The number is prefixed only for ISyesBible verses. For example, verse 16 becomes "16 "
        // followed by the formatted text.
        val verseNumberPlusText = (if (verse.ISyesBible) verse.verseNum.toString() + " " else "") + DensityUtil.formatVerseText(verse.verse, true, null, null)
        BibleUtils.setupHighlightView(chipMessage)
        DensityUtil.bindHighlightText(chipMessage, verse, false, mT, null, 15f)

        // ------------------------

        val builder = b.a.a.l.a_2(ContextThemeWrapper(MainActivity@ this, if (App.theme().isDarkTheme()) R.style.Theme_Dialog_Dark else R.style.Theme_Dialog))
        builder.a(chipView, false)
        builder.k(R.string.title_change_color)
        builder.a(BibleUtils.themeColor(App.theme(), 10))

        builder.c(HighlightSaveCallback(verse, adapter))

        builder.g(R.string.clear_selection)
        builder.a(HighlightDismissCallback(verse, selected, highlightColor))

        builder.a(false)
        builder.d()

        chipMessage.requestFocus()

        // Chips are filled in off the main thread after the dialog is already showing.
        doAsync(task = HighlightChipsTask(MainActivity@ this, verse, chipList, chipMessage, mT, verseNumberPlusText, cViewB))
    }

    private fun showVerseOptionsDialog(verse: Verse) {
        val bookIndex = verse.bookIndex
        val partIndex = verse.partIndex
        // Packs the book number, chapter and verse number into one ari value used to find this
        // verse in other translations.
        val ari = Ari.encode(VerseIndex.bookNumber(bookIndex, partIndex, navigator.bible()), verse.chapter, VerseIndex.verseNumber(verse.verseNum))

        val inflater = LayoutInflater.from(if (App.theme().isDarkTheme()) MainActivity@ this else ContextThemeWrapper(MainActivity@ this, R.style.Theme_Dialog))
        val scrollView = inflater.inflate(R.layout.dialog_option_verse, null)
        val listContainer = inflater.inflate(R.layout.voiceverses, null)

        val voiceContainer = scrollView.findViewById<View>(R.id.fancyVoiceView) as LinearLayout
        voiceContainer.addView(listContainer)

        val adapter = primaryVerseAdapter
        // Falls back to 16f when no primary adapter is set.
        DensityUtil.bindVerseView(verse, listContainer, verse.ISyesBible, adapter?.fontSize() ?: 16f, null, false)
        (listContainer.findViewById<View>(R.id.verseListHead) as View).visibility = View.GONE

        // prefs is created on first use and is non-null from here on.
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(App.instance())

        val translationList = mutableListOf<String>()
        // Translations are stored as one string joined by "@@". A missing preference leaves the
        // list empty.
        prefs!!.getString(App.translationsPrefKey(), null)?.let {
            translationList.addAll(it.split("@@"))
        }

        // Splitting "A@@@@B" yields ["A", "", "B"], so blank entries are dropped here. The result
        // is ["A", "B"].
        translationList.removeAll { it.isEmpty() }
        // With no saved translations, the list falls back to at most the first 10 loaded Bibles,
        // skipping the verse's own. That can leave 9 entries.
        if (translationList.isEmpty()) {
            val plans = PlanRepository.loadBibles(true)
            for (i in 0 until min(10, plans.size)) {
                if (plans[i].name() != verse.bibleName) translationList.add(plans[i].name())
            }
        }

        val fmbRecycler = scrollView.findViewById<View>(R.id.fmb_recycler) as ImageView
        fmbRecycler.setOnClickListener(TranslationPickerClickListener(this, translationList, voiceContainer, ari, inflater))

        val dlg = b.a.a.l.a_2(if (App.theme().isDarkTheme()) MainActivity@ this else ContextThemeWrapper(MainActivity@ this, R.style.Theme_Dialog))
        dlg.a(getColorCompat(if (App.theme().isDarkTheme()) R.color.bg_window_dark else R.color.bg_window_light))
        dlg.d(App.theme().textColor())
        dlg.a(scrollView, false)
        dlg.a(false)
        dlg.k(R.string.menu_kuis)
        dlg.c(CloseDialogCallback)
        dlg.d()

        // The click listener and this task get the same list instance, so a change made through
        // one is seen by the other.
        doAsync(task = ParallelVersesTask(this, translationList, voiceContainer, ari, inflater))
    }

    private fun resolveStrongs(verse: Verse): Verse {
        // Acts as a toggle. If Strong's data is already attached it is cleared; otherwise it is
        // looked up by the same ari in the first Bible from bibleNames(). The same verse object is
        // changed and returned. If no matching verse is found, kjvStrongs stays empty.
        if (verse.kjvStrongs.length != 0) {
            verse.kjvStrongs = ""
            verse.dismissStrongs = false
        } else {
            val bookIndex = verse.bookIndex
            val partIndex = verse.partIndex
            val ari = Ari.encode(VerseIndex.bookNumber(bookIndex, partIndex, navigator.bible()), verse.chapter, VerseIndex.verseNumber(verse.verseNum))
            // Throws if the first listed Bible name cannot be resolved.
            val strongsBible = App.instance().findBible(App.instance().bibleNames()[0] as String)!!
            val strongsVerse = BibleUtils.findVerse(strongsBible, ari, navigator, false, false)

            if (strongsVerse != null) {
                verse.kjvStrongs = strongsVerse.kjvStrongs
            }
        }

        return verse
    }

    private fun handleIntent(intent: Intent): Boolean {
        // The start-from flag takes precedence over any ACTION_VIEW data on the same intent.
        if (intent.getBooleanExtra(extraKeyStartFromIntent, false)) {
            restoreFromIntent()
            return true
        }

        val action_T = intent.action
        val actionXR = intent.data

        if (Intent.ACTION_VIEW == action_T && actionXR != null) {
            val action_B = actionXR.lastPathSegment

            if (action_B != null) {
                // VerseLink.parse returns -1 when the last path segment is not a verse reference,
                // and the intent is then reported as unhandled.
                val v_E = VerseLink.parse(action_B, navigator)

                if (v_E == -1) {
                    return false
                }

                // The scroll runs 200 ms later rather than right away.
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
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // true shows the system keyboard and hides the custom one; false does the reverse. The
        // system keyboard is touched only when some view has focus, but the custom keyboard's
        // visibility changes either way.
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
        if (s1 == null || s1.length == 0) {
            val toast = Toast.makeText(MainActivity@ this, "empty keyword", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        // Only one search runs at a time. isBusy is set from outside through setSearchInProgress.
        if (isBusy) {
            val toast = Toast.makeText(MainActivity@ this, "Wait...", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        clearResults()
        dividerView?.visibility = View.VISIBLE

        val tv = findViewById<View>(R.id.tv_status) as TextView
        tv.text = "Searching..."

        // The plain search and the optional smart search both use the normalized query, not the
        // raw input.
        val query = ImageCreaterActivity.normalizeQuery(s1)
        val handler = SearchResultHandler(this, query, tv)
        bibleState?.clear()
        val checkBox = findViewById<Chip>(R.id.smart_search)
        // Smart search runs in addition to the plain search, not instead of it.
        if (checkBox.isChecked) launchSearchJob(query)

        doAsync(task = SearchTask(this, query, handler, tv))
    }

    private fun refreshContent(z: Boolean = false, z1: Boolean = false) {
        updateTitles()

        // Titles are still refreshed before this early return when z1 is set and no Bible has been
        // chosen.
        if (z1 && currentBible == null) return

        val b = navigator.bible() ?: return

        bookNavigator?.bindBible(b)
        verseAdapter?.notifyDataSetChanged()
        bookAdapter?.notifyDataSetChanged()

        // Each tab title is set only when its part exists. The third tab is shown only if part 2
        // exists and has at least one book.
        newTestamentTab?.let {
            if (b.parts().size > 1) it.text = b.parts()[1].title()
        }

        firstPartTitle?.let {
            if (b.parts().size > 0) it.text = b.parts()[0].title()
        }

        footerText?.let {
            if (b.parts().size > 2 && b.parts()[2].books().size > 0) {
                it.text = b.parts()[2].title()
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        navigator.refresh()
        if (updateAudioVisibility()) {
            audioPlayer?.let {
                it.p()
                it.a(false, false)
                it.b(navigator.audioSource())
                it.b(navigator.audioSource())
                // Chapters are 1-based, while this player position is 0-based. Chapter 3 seeks to
                // index 2.
                it.a(navigator.chapter() - 1, false)
            }
        } else {
            // Without audio for this Bible, the player is stopped either way.
            audioPlayer?.let {
                it.p()
                it.a(false, true)
            }
        }

        keyboard?.let { keyboardRef ->
            if (KeyboardRules.needsCustomKeyboard(b)) {
                keyboardRef.attach(findViewById<EditText>(R.id.search_ET), getString(R.string.sb_search_placeholder), true)
                toggleKeyboard(false)
            } else {
                keyboardRef.attach(null, null, false)
                toggleKeyboard(true)
            }
        }
    }
}
