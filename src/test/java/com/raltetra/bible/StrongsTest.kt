/*
 * Checks StrongsActivity, which shows one Strong's number with its definition and the verses where
 * it occurs. open prepares App and passes the number as an extra; null starts with only the search
 * field. The first test walks the whole path: definition, occurrence panel, a linked number, copy,
 * share, and back through the numbers visited. The second checks how a typed query becomes a
 * number. The third calls buildSpannedDescription directly.
 */
package com.raltetra.bible

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StrongsTest {

    private fun open(number: String?): StrongsActivity {
        App.instance.prepare()
        return Starts.open(StrongsActivity::class.java, Intent().putExtra(StrongsActivity.extraKey, number)).get()
    }

    private fun StrongsActivity.title() = findViewById<TextView>(R.id.verse_title).text.toString()
    private fun StrongsActivity.occurrences() = findViewById<RecyclerView>(R.id.strongs_occurance_rv)

    @Test
    fun numberShowsDefinitionOccurrencesLinkedNumberCopyShareAndBack() {
        val activity = open("G25")
        // The title is the number followed by its digits in brackets.
        assertEquals("G25 (25)", activity.title())
        val definition = activity.verseText!!.text as Spanned
        assertTrue(definition.contains("agapao"))
        assertTrue(activity.occurrences().adapter!!.itemCount > 0)
        // Tapping an occurrence opens a panel with that verse; back closes the panel before
        // anything else.
        activity.occurrences().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.occ_panel).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.strongs_description).text.contains("loved"))
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.occ_panel).visibility)

        // Clicking the G26 span opens that number. Back returns to G25, and a second back finishes
        // the activity.
        definition.getSpans(0, definition.length, StrongSpan::class.java).first { it.text == "G26" }.onClick(activity.verseText!!)
        Starts.settle()
        assertEquals("G26 (26)", activity.title())
        shadowOf(activity).clickMenuItem(R.id.action_copy)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("G26") && clip.contains("agape;"))
        shadowOf(activity).clickMenuItem(R.id.action_share)
        // Share starts a chooser, so the text sits in the intent wrapped under EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("agape;"))

        activity.onBackPressed()
        Starts.settle()
        assertEquals("G25 (25)", activity.title())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchReadsLetterAndFirstDigitRunAndKeepsTextForUnknownNumber() {
        val activity = open(null)
        fun search(text: String) {
            activity.findViewById<EditText>(R.id.search).setText(text)
            activity.findViewById<View>(R.id.searchBtn).performClick()
            Starts.settle()
        }
        // The letter may be lowercase and leading zeros stay in the title. With no letter the
        // result is a G number made from the first digit run, 25. An unknown number keeps the
        // shown title but empties the occurrence list.
        search("g26")
        assertEquals("G26 (26)", activity.title())
        search("h0430")
        assertEquals("H0430 (0430)", activity.title())
        assertTrue(activity.verseText!!.text.contains("elohim"))
        assertTrue(activity.occurrences().adapter!!.itemCount > 0)
        search("see 25, 26")
        assertEquals("G25 (25)", activity.title())
        search("G99999")
        assertEquals("G25 (25)", activity.title())
        assertEquals(0, activity.occurrences().adapter!!.itemCount)
    }

    @Test
    fun descriptionLinksEachNumberAndIsNullWhenBlank() {
        // The plain "G25" in the text gets a span as well as the two tagged numbers, and each span
        // covers exactly its number's text.
        val text = StrongsActivity.buildSpannedDescription(
                "from <strong>G25</strong> and <strong>H430</strong>; as G25. KJV Usage:: love --love", "#000000", null)!!
        val spans = text.getSpans(0, text.length, StrongSpan::class.java)
        assertEquals(listOf("G25", "G25", "H430"), spans.map { it.text }.sorted())
        spans.forEach { assertEquals(it.text, text.substring(text.getSpanStart(it), text.getSpanEnd(it))) }
        var one: Spanned? = null
        // Called on a separate thread with a ten-second join, so the result does not depend on
        // running on the main thread.
        Thread { one = StrongsActivity.buildSpannedDescription("<strong>a</strong>", "#000000", null) }.apply { isDaemon = true; start(); join(10000) }
        assertEquals(1, one!!.getSpans(0, one!!.length, StrongSpan::class.java).size)
        // Null or blank input gives null rather than an empty Spanned.
        assertNull(StrongsActivity.buildSpannedDescription(null, "#000000", null))
        assertNull(StrongsActivity.buildSpannedDescription(" ", "#000000", null))
    }
}
