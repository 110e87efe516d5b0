/*
 * Developer screen that scans the loaded Bible for verses that begin a paragraph and saves their
 * encoded positions. onCreate wires the export button to exportParagraphs, which walks 66 books
 * and every chapter, collects a value from a_2.a for each verse whose text has the "@^" marker
 * within its first five characters, writes the list to para_ari.txt in the app's files directory
 * and shows a toast. When the Bible reports no paragraphs, only a toast is shown.
 */
package com.raltetra.bible.dev

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast
import com.raltetra.bible.App
import com.raltetra.bible.Navigator
import com.raltetra.bible.R
import yuku.alkitab.util.IntArrayList
import yuku.alkitab.util.a_2
import java.io.File
import java.util.Arrays

class DeveloperTools : AppCompatActivity() {

    private val paraAris:IntArrayList = IntArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer_tools)
        val exportParagraph = findViewById<View>(R.id.exportParagraph)
        val printEverything = findViewById<View>(R.id.printEverything)
        findViewById<View>(R.id.addCustomPassage)
        exportParagraph.setOnClickListener { exportParagraphs() }
        printEverything.setOnClickListener { }
    }

    private fun exportParagraphs() {
        paraAris.x()
        if(App.instance.bibleSource.bible != null && App.instance.bibleSource.bible!!.hasParagraphs())
        {
            val n = Navigator.create(App.instance.bibleSource)
            n.move(0,0,1)
            val bible = n.bible
            val src = bible!!.chapterSource
            // Index i runs 0 to 65 over src.bookIds, so 66 book ids must be present; the same i is
            // passed to a_2.a as the book.
            for (i in 0..65)
            {
                // Chapters run 1 through chapterCount inclusive; a book not found by number gives
                // a count of 0, so the loop is empty.
                for (chapter in 1 until (bible.bookByNumber(src!!.bookIds[i])?.chapterCount ?: 0) + 1) {
                    val _chapter = src!!.loadChapter(src.bookIds[i], chapter)
                    // Chapters that fail to load are skipped rather than ending the scan.
                    if(_chapter == null)
                        continue
                    for (vnum in (0.._chapter!!.a()-1))
                    {
                        val item = _chapter!!.a(vnum)
                        if(item != null)
                        {
                            // a "@^" marker near the start of a verse begins a paragraph
                            if(item!!.indexOf("@^") > -1 && item.indexOf("@^") < 5) {
                                // vnum is zero-based, so vnum + 1 gives the one-based verse
                                // number.
                                paraAris.a( a_2.a(i, chapter, vnum + 1))
                            }
                        }
                    }

                }
            }
            val dest = File(filesDir, "para_ari.txt")
            val toCopyToClip = paraAris.toString()
            TextFileWriter.write(toCopyToClip, dest)
            Toast.makeText(this, "Paragraphes found : " + paraAris.y(), Toast.LENGTH_SHORT)
                .show()
            Log.d("DevTools", "paraAris: \n" + Arrays.toString(paraAris.b()))
        }
        else
        {
            Toast.makeText(this, "NOT ZBL Bible...", Toast.LENGTH_SHORT)
                .show()
        }
    }


}
