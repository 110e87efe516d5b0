/*
 * Lists the app's titles with their verse counts and lets the user add new titles with unique
 * names. When started with selectAction, a tap returns the tapped position under extraIndexKey()
 * and finishes the screen. Otherwise a tap opens a dialog showing that title's verses. Rows match
 * App.instance.titles by index, so refresh must run after every change to that list.
 */
package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog

class TitleActivity : BaseActivity() {

    companion object {
        const val selectAction = "com.raltetra.bible.action.SELECT_TITLE"
        private const val extraIndex = "title.index"

        @JvmStatic
        fun extraIndexKey(): String = extraIndex
    }

    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_title)
        // A null intent or any other action opens the screen in browsing mode.
        val selecting = intent?.action == selectAction
        title = if (selecting) "Add to title" else "Titles"

        val list = findViewById<ListView>(R.id.titles_list)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        refresh()

        list.setOnItemClickListener { _, _, position, _ ->
            if (selecting) {
                // The position equals the index in App.instance.titles, because refresh adds the
                // titles in list order.
                setResult(Activity.RESULT_OK, Intent().putExtra(extraIndexKey(), position))
                finish()
            } else {
                showVerses(App.instance.titles[position])
            }
        }

        val name = findViewById<EditText>(R.id.title_name)
        findViewById<Button>(R.id.title_add).setOnClickListener {
            val text = name.text.toString().trim()
            // Blank names and names that already exist are ignored. The comparison is exact and
            // case-sensitive.
            if (text.isNotEmpty() && App.instance.titles.none { it.name == text }) {
                val title = Title(text, mutableListOf())
                App.instance.titles.add(title)
                App.instance.saveTitle(title, null, true)
                name.setText("")
                refresh()
            }
        }
    }

    private fun refresh() {
        adapter.clear()
        adapter.addAll(App.instance.titles.map { "${it.name} (${it.verses.size})" })
        adapter.notifyDataSetChanged()
    }

    private fun showVerses(title: Title) {
        // Null verse slots are skipped. Each line is the reference, two spaces, then the verse
        // text with markup removed.
        val items = title.verses.filterNotNull().map { VerseTexts.reference(it) + "  " + VerseTexts.plain(it.verse) }
        MaterialDialog.Builder(this)
                .title(title.name)
                .items(items)
                .positiveText(R.string.ok)
                .show()
    }
}
