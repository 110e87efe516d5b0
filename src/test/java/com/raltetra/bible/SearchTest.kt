/*
 * Checks the search screen inside MainActivity: word search over the test Bibles, the scope and
 * mode choices, regex and tolerant matching, smart search, and the Ethiopic keyboard. openReader
 * can store a primary Bible key before the Bibles are reloaded, so the new activity starts with
 * that Bible. search types the query, presses the button, settles, and returns the results as
 * sorted "Book chapter:verse" strings, so assertions do not depend on result order. choose picks a
 * row in a chip's dialog and returns the row checked before, so each call also checks the earlier
 * selection was kept.
 */
package com.raltetra.bible

import android.support.design.chip.Chip
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.util.CustomKeyboardView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun openReader(bibleKey: String? = null): MainActivity {
        // The key must be committed before loadBibles, or the reload would not see it.
        if (bibleKey != null) App.instance.preferences.edit().putString(App.primaryBibleKey(), bibleKey).commit()
        App.instance.loadBibles()
        return Starts.open(MainActivity::class.java, MainActivity.createIntent(App.instance)).get()
    }

    private fun MainActivity.search(text: String): List<String> {
        findViewById<EditText>(R.id.search_input_field).setText(text)
        findViewById<View>(R.id.go_search_btn).performClick()
        Starts.settle()
        return (findViewById<RecyclerView>(R.id.search_recycler).adapter as SearchResultAdapter).verses
            .map { "${it.bookName} ${it.chapter}:${it.verseNum}" }.sorted()
    }

    /** Picks [row] in the dialog the chip [id] opens; returns the row checked before. */
    private fun MainActivity.choose(id: Int, row: Int): Int {
        findViewById<View>(id).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val checked = dialog.selectedIndex
        // The dialog's list is measured and laid out by hand so its view holders exist to be
        // clicked.
        dialog.recyclerView.apply { measure(0, 0); layout(0, 0, 1000, 2000) }.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        Starts.settle(300)
        return checked
    }

    @Test
    fun wordInWholeBibleListsItsVersesAndTappedResultOpensIt() {
        val reader = openReader()
        assertEquals(listOf("Genesis 1:2", "Genesis 1:4", "Genesis 1:5", "John 1:5"), reader.search("Darkness"))
        val list = reader.findViewById<RecyclerView>(R.id.search_recycler)
        // Adapter position 3 is the John result; tapping it moves the reader to that chapter.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        Starts.settle()
        val navigator = MainActivity.navigatorFor(reader)
        assertEquals("John" to 1, navigator.book!!.name to navigator.chapter)
        assertTrue(reader.primaryVerseAdapter!!.verses[5].verse.startsWith("And the light shineth"))
    }

    @Test
    fun eachScopeAndModeFindsOnlyItsVersesAndBadRegexFindsNothing() {
        val reader = openReader()
        val scope = R.id.search_location_fake_spinner
        // The default scope is row 3. Rows 0, 1 and 2 each find only part of the "night" verses,
        // and row 3 finds the verses from both Testaments.
        assertEquals(3, reader.choose(scope, 0))
        assertEquals(listOf("Genesis 1:5"), reader.search("night"))
        assertEquals(0, reader.choose(scope, 1))
        assertEquals(listOf("Genesis 1:5", "Psalms 1:2"), reader.search("night"))
        assertEquals(1, reader.choose(scope, 2))
        assertEquals(listOf("John 3:2"), reader.search("night"))
        reader.choose(scope, 3)
        val light = listOf("Genesis 1:3", "Genesis 1:4", "Genesis 1:5", "John 1:4", "John 1:5")
        assertEquals(light + "Psalms 1:2", reader.search("light"))
        // Row 1 of the mode chip treats the query as a regex. The word-boundary pattern drops
        // Psalms 1:2, which plain search and ligh\S both find, so that verse matches only inside a
        // longer word.
        assertEquals(0, reader.choose(R.id.search_view_mode_chip, 1))
        assertEquals(light, reader.search("\\blig.t\\b"))
        assertEquals(light + "Psalms 1:2", reader.search("ligh\\S"))
        // An invalid pattern yields an empty list and a status message instead of an error.
        assertEquals(emptyList<String>(), reader.search("(["))
        assertEquals("No results for \"([\"", reader.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals(1, reader.choose(R.id.search_view_mode_chip, 2))
        // Row 2 accepts transposed letters and finds the same five verses as the whole-word
        // pattern.
        assertEquals(light, reader.search("lihgt"))
    }

    @Test
    fun emptyKeywordToastsAndSmartSearchAddsReferenceAndAnyOrderWords() {
        val reader = openReader()
        reader.search("light")
        // An empty query keeps the six earlier results and only shows a toast.
        assertEquals(6, reader.search("").size)
        assertEquals("empty keyword", ShadowToast.getTextOfLatestToast())
        // Without smart search the two words must appear together as typed. With it, they may
        // appear in any order, and a reference such as "Jn 3:3-5" expands to its three verses.
        assertEquals(emptyList<String>(), reader.search("light god"))
        reader.findViewById<Chip>(R.id.smart_search).isChecked = true
        assertEquals("Smart Search is ON", reader.findViewById<TextView>(R.id.search_empty_view).text.toString())
        assertEquals(listOf("Genesis 1:3", "Genesis 1:4", "Genesis 1:5"), reader.search("light god"))
        assertEquals(listOf("John 3:3", "John 3:4", "John 3:5"), reader.search("Jn 3:3-5"))
        assertEquals("3 results for \"Jn 3:3-5\"", reader.findViewById<TextView>(R.id.tv_status).text.toString())
    }

    @Test
    fun ethiopicKeyboardOnlyForEthiopicTitleBible() {
        val reader = openReader("ets")
        val keyboard = reader.findViewById<FrameLayout>(R.id.customKeyboardContainer).getChildAt(0) as CustomKeyboardView
        val field = reader.findViewById<EditText>(R.id.search_input_field)
        // For the Ethiopic-title Bible, the custom keyboard replaces the soft keyboard. Its first
        // key types only Ethiopic characters, searching hides it, and tapping the field shows it
        // again.
        assertFalse(field.showSoftInputOnFocus)
        (keyboard.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertTrue(field.text.isNotEmpty() && field.text.all { it in '\u1200'..'\u137F' })
        reader.findViewById<View>(R.id.go_search_btn).performClick()
        assertEquals(View.GONE, keyboard.visibility)
        field.performClick()
        assertEquals(View.VISIBLE, keyboard.visibility)
        val kjv = App.instance.getBible("kjv")!!
        assertFalse(KeyboardRules.needsCustomKeyboard(kjv))
        // Showing info for a Bible that needs no custom keyboard hides it and re-enables the soft
        // keyboard.
        BibleInfoDialogCallback(reader).invoke(kjv)
        Starts.settle()
        assertEquals(View.GONE, keyboard.visibility)
        assertTrue(field.showSoftInputOnFocus)
    }
}
