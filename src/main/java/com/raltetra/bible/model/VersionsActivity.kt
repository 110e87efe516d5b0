/*
 * Lists the loaded Bibles as a single-choice list, with the navigator's current Bible checked.
 * Tapping a row saves that Bible's key as the primary-Bible preference, switches the navigator to
 * it and closes the screen. The import button closes with RESULT_OK instead.
 */
package com.raltetra.bible.model

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.R

class VersionsActivity : AppCompatActivity() {

    /**
     * A copy of App.instance.bibles taken in showBibles, whose order matches the adapter rows so
     * click positions index it directly.
     */
    private val bibles = ArrayList<Bible>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_versions)
        findViewById<ListView>(R.id.versions_list).setOnItemClickListener { _, _, position, _ ->
            choose(bibles[position])
        }
        findViewById<View>(R.id.versions_import).setOnClickListener { openImport() }
        showBibles()
    }

    fun showBibles() {
        bibles.clear()
        bibles.addAll(App.instance.bibles)
        val list = findViewById<ListView>(R.id.versions_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, bibles.map { it.title() })
        val current = App.instance.getNavigator().bible
        val index = bibles.indexOfFirst { it.key == current?.key }
        // No row is checked when the current Bible isn't in the list.
        if (index >= 0) list.setItemChecked(index, true)
    }

    private fun choose(bible: Bible) {
        // apply writes the preference asynchronously; the navigator switch right after it doesn't
        // wait for the write.
        App.instance.preferences.edit().putString(App.primaryBibleKey(), bible.key).apply()
        App.instance.getNavigator().choose(bible)
        finish()
    }

    /** The reader chooses the Bible file and imports it (MainActivity.onActivityResult). */
    private fun openImport() {
        // choose finishes without setting a result, so only this path returns RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        fun createIntent(): Intent = Intent(App.instance, VersionsActivity::class.java)
    }
}
