package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

class NoteVieweActivity : BaseActivity() {

    private var records: List<NoteRecord> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_view)
        title = "Notes"
        findViewById<ListView>(R.id.notes_list).setOnItemClickListener { _, _, position, _ ->
            App.instance.selectVerse(records[position].verse)
            startActivity(Intent(this, NoteActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        records = App.instance.notes().all()
        val rows = records.map {
            mapOf("ref" to VerseTexts.reference(it.verse), "note" to it.text)
        }
        findViewById<ListView>(R.id.notes_list).adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                arrayOf("ref", "note"), intArrayOf(android.R.id.text1, android.R.id.text2))
        findViewById<TextView>(R.id.notes_empty).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
    }
}
