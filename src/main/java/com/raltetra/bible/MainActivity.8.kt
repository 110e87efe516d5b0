package com.raltetra.bible

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.raltetra.bible.model.Background
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.util.FontChangerView
import com.raltetra.bible.widgets.rating.RateDialogBuilder
import i.b.a.ta
import yuku.alkitab.model.c_2
import yuku.alkitab.util.a_2
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private var currentBible: Bible? = null

    lateinit var recycler2: RecyclerView
    private var secondaryVerseAdapter: HighlightListAdapter? = null

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    private fun setupSettingsView(configView: View) {


        val bg = App.getCurrentTheme()

        configView.setBackgroundColor(VerseUtils.withAlpha(bg, 40))

        val sizeChangerView = FontChangerView(this)
        // Inserting at index 0 places the font chooser above the rest of the settings.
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

        // Saved states are applied before the listeners are attached, so restoring them does not
        // fire the listeners. With null prefs, the layout defaults remain.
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
            // View foreground is only available from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                preset.foreground = ContextCompat.getDrawable(this, R.drawable.list_selector_holo_light)
            }
            preset.apply {

                textSize = 13.0f
                // Preset labels shrink from 13 sp down to 7 sp in 1 sp steps to fit the 80x40 dp
                // box.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 7,13,1,TypedValue.COMPLEX_UNIT_SP)
                ta.a(this, defaultPreset.getBackgroundColor())
                gravity = Gravity.CENTER
                ta.b(this, defaultPreset.getBackgroundStyle())
                setTextColor(defaultPreset.getTextColor())
                isClickable = true

            }

            preset.setOnClickListener(ThemeClickListener(this, defaultPreset, configView))
            // All previews share one LayoutParams instance, so they all get the same size and
            // margins.
            presetFrame.addView(preset, presetParams)

        }


        sizeChangerView.setOnActionListner(FontChangeListener(this))
        sizeChangerView.select(App.getSettings().lookup(App.getFontKey()))
        sizeChangerView.setExpanded(false)

        // Seek bar progress is font size minus 10, so the default 18 gives progress 8. The !!
        // throws if prefs is null.
        fontSizeSeek.progress = prefs?.getInt(App.getFontSizeKey(), 18)!! - 10
        fontSizeSeek.setOnSeekBarChangeListener(FontSizeSeekListener(this))

        // Line spacing maps to tenths above 1.0: a spacing of 1.5 gives progress 5, and the
        // default 1.0 (also used when prefs is null) gives 0.
        lineSpaceSeek.progress = (((prefs?.getFloat(App.getLineSpaceKey(), 1.0f) ?: 1.0f) - 1) * 10).toInt()
        lineSpaceSeek.setOnSeekBarChangeListener(LineSpaceSeekListener(this))
    }

    private fun scrollToVerse(z: Boolean = true, z1: Boolean = true, i1: Int = 0) {

        if (currentBible == null) {
            return
        }

        // The bounds check comes first so that indexing getParts() cannot go out of range.
        if (currentBible!!.getParts().size > navigator.getVerseNumber()
                && currentBible!!.getParts()[navigator.getVerseNumber()].getBooks().size != 0) {
            // Verses are already shown: only scroll, unless a reload is requested
            if (!z1 && (secondaryVerseAdapter?.itemCount ?: 0) > 1) {
                if (i1 > 0) {
                    // A scroll is posted 150 ms later only when a positive target is given.
                    // Otherwise nothing is scrolled.
                    recycler2.postDelayed(ScrollRunnable(this, i1), 150L)
                }
                return
            }
            Background.execute(ScrollBackgroundTask(this@MainActivity, z))
            return
        }

        // Reached when the part index is out of range or that part has no books. The list is then
        // replaced with a single message row.
        val message = "\uD83D\uDCD6 \"" + currentBible!!.getName() + "\" doesn't contain \"" + navigator.getPart()?.getName() + "\""
        secondaryVerseAdapter?.setVerses(arrayListOf(Verse("", message, 1, false, 0, navigator.getVerseNumber(), "", "")))

    }

    private fun showRateDialog(force: Boolean) {
        if (prefs != null) {
            val millis = prefs!!.getLong("install_date", 0)
            val last = prefs!!.getLong("last_rate_shown", 0)
            val result = prefs!!.getInt("rate_dialog_result", 0)

            // The dialog is built only if it was never shown or the stored result is 2. Any other
            // result suppresses it.
            if (last == 0L || result == 2) {

                val themeRes = if (App.getCurrentTheme().isDark()) R.style.dialog else R.style.dialogLight
                val builder = RateDialogBuilder(ContextThemeWrapper(this, themeRes))
                builder.setDaysBeforePrompt(3.0f)
                builder.setTimesOpenedBeforePrompt(5)
                builder.setForcePrompt(force)
                builder.setListener(RateDialogListener(this, force))
                builder.build().show()
            }
        }
    }

    fun navigateToAri(ari: Int) {
        val bookNumber = a_2.a(ari)
        val chapterIndex = ChapterIndexer.toIndex(bookNumber, navigator.getBible())
        val chapterIndexB = ChapterIndexer.toIndexB(bookNumber, navigator.getBible())
        navigator.setPosition(chapterIndex, chapterIndexB, a_2.c(ari), a_2.d(ari))
    }


    companion object {

         var bibleName: String? = null
         var lastBookName: String? = null


    }


    /**
     * A single thread runs submitted tasks one at a time, in order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var navigator: Navigator

    private lateinit var titleView2: TextView


    fun collectVerses(bible: Bible?): ArrayList<Verse> {
        // Locks on the activity so that concurrent callers cannot build verse lists or the
        // pericope index at the same time.
        synchronized(this) {
            val verses = ArrayList<Verse>()

            if (bible == null || !bible.isAvailable()) {
                return verses
            }

            // The pericope index is built once, on first use. The !! throws if the bible has no
            // pericope data.
            if (bible.getPericopeIndex() == null) {
                val data = bible.getPericopeData()!!
                bible.setPericopeIndex(DensityUtil.read(data))
            }

            val book = navigator.getBookFor(bible)

            // The first entry is a header row with empty number and text. It is added even when no
            // verse source is found below.
            verses.add(Verse("",
                    "",
                    navigator.getBookNumber(),
                    false,
                    navigator.getChapter(),
                    navigator.getVerseNumber(),
                    bible.getName(),
                    book?.b))


            // Both buffers hold 30 entries, and the same 30 is passed to findPericopes as its
            // capacity, so the three values must change together.
            val aris = IntArray(30)
            val pris = arrayOfNulls<c_2>(30)
            val ba = bible.getPericopeIndex()!!

            val found = ba.findPericopes(navigator.getChapterFor(bible), navigator.getBookNumber(), aris, pris, 30)


            // Without a verse source, only the header row is returned.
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

                    v.setAri(a_2.a(ari,
                            navigator.getBookNumber(),
                            Integer.parseInt(v.getVerseNum())))

                    verses.add(v)

                } else {
                    // Negative entries map to pericope slots as -it - 1, so -1 is pris[0] and -3
                    // is pris[2]. An empty slot is skipped rather than added.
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

            VerseUtils.sort(verses, App.getSettings())
            return verses
        }
    }

    fun setEditor(editor: SharedPreferences.Editor?) {
        this.prefsEditor = editor
    }


}
