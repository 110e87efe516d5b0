package com.raltetra.bible

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class NoteActivity : BaseActivity() {

    private var verse: Verse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)
        title = "Note"

        val verse = App.instance.selectedVerse()
        if (verse == null) {
            finish()
            return
        }
        this.verse = verse

        findViewById<TextView>(R.id.note_reference).text = VerseTexts.reference(verse)
        findViewById<TextView>(R.id.note_verse).text = VerseTexts.plain(verse.verse ?: "")
        val edit = findViewById<EditText>(R.id.note_edit)
        if (savedInstanceState == null) {
            edit.setText(App.instance.notes().get(verse) ?: verse.note ?: "")
        }
        findViewById<Button>(R.id.note_save).setOnClickListener {
            val text = edit.text.toString().trim()
            if (text.isEmpty()) {
                App.instance.notes().remove(verse)
                verse.note = null
            } else {
                App.instance.notes().put(verse, text)
                verse.note = text
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
