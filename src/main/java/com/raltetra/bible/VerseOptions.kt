/*
 * Callbacks for the parallel-translations view and for navigation. Each one holds the MainActivity
 * and hands work to its static helpers. The picker, the remove listener and the background loader
 * share one list of translation names. Every change to that list is saved to preferences, and each
 * name in it gets a verse view in the layout. The navigation listeners refresh content and request
 * a save when the book, chapter or verse changes. The two Bible callbacks set the second Bible or
 * the primary Bible.
 */
package com.raltetra.bible

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.model.Background
import com.raltetra.bible.util.PlanRepository
import i.b.a.ga

internal fun saveTranslations(activity: MainActivity, list: List<String>) {
    // Nothing is saved when the activity has no preferences. Example: ["KJV", "ASV"] is stored as
    // "KJV@@ASV".
    val prefs = activity.getPreferences() ?: return
    prefs.edit().putString(App.translationsPrefKey(), list.joinToString("@@")).apply()
}

class ParallelVersesTask(private val activity: MainActivity,
                         private val list: MutableList<String>,
                         private val layout: LinearLayout,
                         private val ari: Int,
                         private val inflater: LayoutInflater) : Function1<ga<MainActivity>, Unit> {
    override fun invoke(context: ga<MainActivity>) {
        // The loop runs over a copy, so the shared list can change during the loop without
        // disturbing it.
        for (name in ArrayList(list)) {
            MainActivity.addVerseViewFor(activity, App.instance.findBible(name), list, layout, ari, inflater)
        }
    }
}

class TranslationPickerClickListener(private val activity: MainActivity,
                                     private val list: MutableList<String>,
                                     private val layout: LinearLayout,
                                     private val ari: Int,
                                     private val inflater: LayoutInflater) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Offers only the names from PlanRepository that are not already in the list. When none
        // remain, no dialog opens.
        val names = PlanRepository.loadBibles(true).map { it.name() }.filter { it !in list }
        if (names.isEmpty()) return
        MaterialDialog.Builder(activity)
            .items(names)
            .itemsCallback { _, _, position, _ ->
                val name = names[position]
                // The name is added and saved before its view is built in the background, so the
                // list already holds it when addVerseViewFor runs.
                list.add(name)
                saveTranslations(activity, list)
                Background.execute(Runnable {
                    MainActivity.addVerseViewFor(activity, App.instance.findBible(name), list, layout, ari, inflater)
                })
            }
            .show()
    }
}

class VerseViewClickListener(private val view: View,
                             private val verse: Verse,
                             private val activity: MainActivity,
                             private val ari: Int,
                             private val inflater: LayoutInflater,
                             private val layout: LinearLayout,
                             private val list: List<String>) : View.OnClickListener {
    override fun onClick(v: View?) {
        layout.removeView(view)
        // Removes the verse's Bible name from the shared list and saves it, so the removal
        // persists.
        if (list is MutableList<String>) {
            list.remove(verse.bibleName)
            saveTranslations(activity, list)
        }
    }
}

class BookChangeListener(private val activity: MainActivity) : Navigator.BookChangeListener {
    override fun onBookChanged(navigator: Navigator) {
        MainActivity.refreshContentFor(activity, false, false)
    }
}

class ChapterChangeListener(private val activity: MainActivity) : Navigator.ChapterChangeListener {
    override fun onChapterChanged(navigator: Navigator, highlight: Boolean, reload: Boolean, verse: Int) {
        // Runs in this order: redraw the chapter, update the titles, then request that state be
        // saved.
        activity.refreshChapter(highlight, reload, verse)
        activity.updateTitles()
        MainActivity.requestSaveFor(activity)
    }
}

class VerseChangeListener(private val activity: MainActivity) : Navigator.VerseChangeListener {
    override fun onVerseChanged(navigator: Navigator, verse: Int) {
        MainActivity.requestSaveFor(activity)
    }
}

class BibleInfoCallback(private val activity: MainActivity) : Function1<Bible, Unit> {
    override fun invoke(bible: Bible) {
        MainActivity.setSecondBibleFor(activity, bible)
    }
}

class BibleInfoDialogCallback(private val activity: MainActivity) : Function1<Bible, Unit> {
    override fun invoke(bible: Bible) {
        MainActivity.setPrimaryBibleFor(activity, bible)
    }
}
