/*
 * Robolectric tests that open the reader (MainActivity) on the loaded Bibles, tap verses in its
 * lists and drive the action sheet, the colour bar and the dialogs that follow. They then check
 * clipboard text, started intents, saved titles and highlights, and preference values. The private
 * helpers tap a verse by number, press a sheet button, read the clipboard and fetch the latest
 * MaterialDialog, and most end with Starts.settle so queued UI work runs before the next
 * assertion. Steps inside a test depend on the state the previous step left, such as the current
 * selection or whether the sheet is showing.
 */
package com.raltetra.bible

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.design.chip.*
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.text.*
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VerseActionsTest {

    /**
     * Expected copy and share text for the first verse: the reference line, then the verse number
     * and text; copying adds "\nBible" after it (see the first two tests).
     */
    private val genesis1v1 = "Genesis 1:1\n1 In the beginning God created the heaven and the earth."

    private fun openReader(): MainActivity {
        // Bibles are loaded before the activity starts, so the reader has verses to bind.
        App.instance.loadBibles()
        return Starts.open(MainActivity::class.java, MainActivity.createIntent(App.instance)).get()
    }

    /**
     * Finds the adapter position by verse number and scrolls there first, because
     * findViewHolderForAdapterPosition only returns bound rows and the !! would throw on an
     * off-screen verse.
     */
    private fun RecyclerView.tap(verseNum: String) {
        val at = (adapter as HighlightListAdapter).verses.indexOfFirst { it.verseNum == verseNum }
        scrollToPosition(at)
        Starts.settle(300)
        findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        Starts.settle(300)
    }

    /**
     * The id is looked up inside action_sheet only, so a view with the same id elsewhere in the
     * layout is not pressed.
     */
    private fun MainActivity.press(id: Int) = findViewById<View>(R.id.action_sheet).findViewById<View>(id).performClick().also { Starts.settle(300) }
    private fun MainActivity.bar(index: Int) = findViewById<LinearLayout>(R.id.color_bar).getChildAt(index)
    /**
     * Throws if nothing has been copied yet, since primaryClip is forced non-null.
     */
    private fun MainActivity.clip() = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Skips any child of cViewB that is not a CircleView, so list indexes count circles only.
     */
    private fun View.circles() = findViewById<LinearLayout>(R.id.cViewB).let { b -> (0 until b.childCount).mapNotNull { b.getChildAt(it) as? CircleView } }
    private fun MainActivity.verse(num: String) = primaryVerseAdapter!!.verses.first { it.verseNum == num }
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun selectedVerseShowsSheetCopiesSharesAndOpensNoteTitleImage() {
        App.instance.saveTitle(Title("Kept"), null, true)
        val reader = openReader()
        val sheet = reader.getBottomSheet()!!
        reader.recycler.tap("1")
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        reader.press(R.id.copy)
        assertEquals("$genesis1v1\nBible", reader.clip())
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)

        reader.recycler.tap("1")
        reader.press(R.id.share)
        // Sharing starts a chooser, so the text is read from the intent wrapped in its
        // EXTRA_INTENT.
        assertEquals(genesis1v1, shadowOf(reader).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Each pass selects verse 3 again and checks that it is still the selected verse once the
        // note or image screen has started.
        for ((id, screen) in listOf(R.id.note to NoteActivity::class.java, R.id.image to ImageCreaterActivity::class.java)) {
            reader.recycler.tap("3")
            reader.press(id)
            assertEquals(screen.name, shadowOf(reader).nextStartedActivity.component!!.className)
            assertEquals("3", App.instance.selectedVerse()!!.verseNum)
        }
        // Verse 3 is not tapped again here; the selection from the last loop pass is used.
        reader.press(R.id.add_to_title)
        val title = shadowOf(reader).nextStartedActivity
        assertEquals(TitleActivity.selectAction, title.action)
        // Plays the title picker returning RESULT_OK with index 0, as if the first title had been
        // chosen.
        shadowOf(reader).receiveResult(title, Activity.RESULT_OK, Intent().putExtra(TitleActivity.extraIndexKey(), 0))
        // Titles are reloaded from storage so the assertion checks what was saved, not only what
        // is in memory.
        App.instance.loadTitles()
        assertEquals(listOf("3"), App.instance.titles.single().verses.map { it!!.verseNum })
        // A second tap on the same verse deselects it, and with nothing selected the sheet is
        // hidden.
        reader.recycler.tap("2")
        reader.recycler.tap("2")
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
    }

    @Test
    fun copyTextHasTheSelectedListsThenTheAppName() {
        val reader = openReader()
        // Shows the "pes" Bible in the second list (recycler2), whose first verse has different
        // wording.
        BibleInfoCallback(reader).invoke(App.instance.getBible("pes")!!)
        Starts.settle()
        val pes = "Genesis 1:1\n1 In the beginning God made the sky and the earth."
        reader.recycler2.tap("1")
        reader.press(R.id.copy)
        assertEquals("$pes\nBible", reader.clip())
        // With a verse selected in both lists, the copy lists the primary verse first, then the
        // second list's verse, then "Bible".
        reader.recycler.tap("1")
        reader.recycler2.tap("1")
        reader.press(R.id.copy)
        assertEquals("$genesis1v1\n$pes\nBible", reader.clip())
        Starts.settle(300)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, reader.getBottomSheet()!!.state)
    }

    @Test
    fun swatchColoursVerseAndHighlightDialogAddsSavesAndListsRanges() {
        val reader = openReader()
        reader.recycler.tap("2")
        // Clicking the fifth bar child, a colour circle, colours the whole verse at once; the
        // colour must match both on the verse object and in the highlights store.
        val swatch = (reader.bar(4) as CircleView).apply { performClick() }.getMainColor()
        val verse = reader.verse("2")
        assertEquals(swatch to swatch, verse.highlightColor to App.instance.highlights().colorOf(verse))

        reader.recycler.tap("2")
        // Bar child 1 opens the highlight dialog; its one "Whole verse" chip comes from the colour
        // set just before.
        reader.bar(1).performClick()
        Starts.settle()
        val view = dialog().customView!!
        val chips = view.findViewById<ChipGroup>(R.id.chipList)
        val circles = view.circles()
        assertEquals(listOf("Whole verse"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        assertEquals(reader.colors.map { reader.getColor(it) }, circles.map { it.getMainColor() })
        val text = view.findViewById<TextView>(R.id.chip_dialog_message)
        // Characters 4 to 13 of the dialog text select the nine letters "the earth", which become
        // the label of the second chip.
        Selection.setSelection(text.text as Spannable, 4, 13)
        circles[0].performClick()
        Starts.settle(300)
        assertEquals("the earth", (chips.getChildAt(1) as Chip).text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        // Each range is listed as start, end, colour; the whole-verse colour is stored as 0 to -1
        // and comes after the new range.
        assertEquals(listOf(listOf(4, 13, circles[0].getMainColor()), listOf(0, -1, swatch)), App.instance.highlights().rangesOf(verse).map { it.toList() })

        reader.recycler.tap("2")
        // Bar child 2 lists the references of the selected verses.
        reader.bar(2).performClick()
        assertEquals(listOf("Genesis 1:2"), dialog().items!!.map { it.toString() })
    }

    @Test
    fun highlightDialogNeedsSelectionHoldsFourRangesAndClampsEndAndPaintsTheMarkedWords() {
        // Makes "pes" the primary Bible before opening, so the dialog shows that translation's
        // verse 3.
        App.instance.preferences.edit().putString(App.primaryBibleKey(), "pes").commit()
        val reader = openReader()
        reader.recycler.tap("3")
        reader.bar(1).performClick()
        Starts.settle()
        val view = dialog().customView!!
        val text = view.findViewById<TextView>(R.id.chip_dialog_message)
        val circle = view.circles()[1]
        val verse = reader.verse("3")
        val length = text.text.length
        fun add(start: Int, end: Int) {
            Selection.setSelection(text.text as Spannable, start, end)
            circle.performClick()
            Starts.settle(300)
        }
        // An empty selection (start equals end) only shows the select_text_first toast and adds no
        // range.
        add(2, 2)
        assertEquals(reader.getString(R.string.select_text_first), ShadowToast.getTextOfLatestToast())
        val light = text.text.indexOf("Let there be light")
        add(light, light + 18)
        // Adds the overlapping ranges 0 to 2 and 1 to 3, which are both accepted, making three
        // ranges.
        for (start in 0..1) add(start, start + 2)
        // The shown text is lengthened so the selection can run past the verse; with an original
        // length of 60, selecting 56 to 65 must be stored as 56 to 60.
        text.setText(text.text.toString() + " and more", TextView.BufferType.SPANNABLE)
        add(length - 4, length + 5)
        assertEquals(length, verse.highlights.last().end)
        // The fifth range is refused with the highlight_limit toast, leaving four ranges and four
        // chips.
        add(5, 9)
        assertEquals(reader.getString(R.string.highlight_limit), ShadowToast.getTextOfLatestToast())
        assertEquals(4, verse.highlights.size)
        assertEquals(4, view.findViewById<ChipGroup>(R.id.chipList).childCount)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        Starts.settle(300)
        val shown = reader.recycler.findViewHolderForAdapterPosition(reader.primaryVerseAdapter!!.verses.indexOf(verse))!!.itemView.findViewById<TextView>(R.id.verse_text).text as Spanned
        // The first background span the saved verse row returns must cover exactly "Let there be
        // light", the first range added.
        val painted = shown.getSpans(0, shown.length, android.text.style.BackgroundColorSpan::class.java).first()
        assertEquals("Let there be light", shown.substring(shown.getSpanStart(painted), shown.getSpanEnd(painted)))
    }

    /**
     * Long-pressing verse 1 opens the other-translations dialog; its rows from index 1 on are
     * read, each reduced to the text before the first space of its heading.
     */
    private fun MainActivity.translationsShown(): List<String> {
        recycler.findViewHolderForAdapterPosition(primaryVerseAdapter!!.verses.indexOf(verse("1")))!!.itemView.performLongClick()
        Starts.settle()
        val list = dialog().customView!!.findViewById<LinearLayout>(R.id.fancyVoiceView)
        return (1 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.verseListHead).text.toString().substringBefore(' ') }
    }

    @Test
    fun verseInOtherTranslationsPickerAndStrongsToggle() {
        val reader = openReader()
        // With nothing set, the other translations are PES and ETS.
        assertEquals(listOf("PES", "ETS"), reader.translationsShown())
        // The first dialog's block list is kept, because pressing fmb_recycler opens the picker as
        // the latest dialog.
        val blocks = dialog().customView!!.apply { findViewById<View>(R.id.fmb_recycler).performClick() }.findViewById<LinearLayout>(R.id.fancyVoiceView)
        val picker = dialog()
        assertEquals(listOf("KJV"), picker.items!!.map { it.toString() })
        // The picker's RecyclerView is measured and laid out by hand; until then it has no view
        // holder for position 0 to click.
        picker.recyclerView.apply { measure(0, 0); layout(0, 0, 1000, 1000) }.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Starts.settle()
        // The chosen translations are saved as their abbreviations joined by "@@".
        assertEquals("PES@@ETS@@KJV", App.instance.preferences.getString(App.translationsPrefKey(), null))
        // Child 3 is the new KJV block after PES and ETS, showing the verse text without its
        // number.
        assertEquals(genesis1v1.substringAfter("1 "), blocks.getChildAt(3).findViewById<TextView>(R.id.verseText).text.toString())

        reader.recycler.tap("1")
        val verse = reader.verse("1")
        // Bar child 0 turns Strong's numbers on, filling kjvStrongs with tagged words; the second
        // click clears it to an empty string.
        reader.bar(0).performClick()
        Starts.settle()
        assertTrue(verse.kjvStrongs.startsWith("In the beginning <H7225> God <H430>"))
        reader.bar(0).performClick()
        Starts.settle()
        assertEquals("", verse.kjvStrongs)
    }

    @Test
    fun translationsFallBackToTenLoadedBiblesWithoutTheVersesOwn() {
        // Builds ten extra Bible files from the KJV asset, with the "#order\t1\n" line removed and
        // the ids and names changed to x0 to x9 and X0 to X9.
        val kjv = App.instance.assets.open("bibles/kjv.txt").reader().readText().replace("#order\t1\n", "")
        val dir = BibleStore.dir(App.instance).apply { mkdirs() }
        for (i in 0..9) File(dir, "x$i.txt").writeText(kjv.replace("\tkjv", "\tx$i").replace("\tKJV", "\tX$i"))
        val reader = openReader()
        // With no saved choice the list holds nine entries: PES, ETS and X0 to X6.
        assertEquals(listOf("PES", "ETS") + (0..6).map { "X$it" }, reader.translationsShown())
        // The previous dialog is dismissed so that the next long press opens a new dialog, and
        // dialog() then returns that one.
        ShadowDialog.getLatestDialog().dismiss()
        // A saved value with an empty piece between two separators still shows only X9 and ETS.
        App.instance.preferences.edit().putString(App.translationsPrefKey(), "X9@@@@ETS").commit()
        assertEquals(listOf("X9", "ETS"), reader.translationsShown())
    }
}
