/*
 * Imports the file picked in the file chooser as a Bible, adds it to App's list and reports the
 * result on the UI thread. Any exception from the import counts as a failure. The first loaded
 * Bible with the same key is removed before the new one is appended.
 */
package com.raltetra.bible

import android.app.Activity
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.filechooser.FileChooserActivity
import java.io.File

class ImportBibleTask(private val activity: Activity,
                      private val result: FileChooserActivity.Result,
                      private val progressDialog: MaterialDialog) : Runnable {

    override fun run() {
        val bible = try {
            BibleStore.importFile(activity, File(result.path))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (bible != null) {
            val bibles = App.instance.bibles
            bibles.firstOrNull { it.key == bible.key }?.let { bibles.remove(it) }
            bibles.add(bible)
        }
        // The progress dialog is dismissed and the toast shown on the UI thread, since both are
        // view work.
        activity.runOnUiThread {
            progressDialog.dismiss()
            val message = if (bible != null) "Imported: " + bible.title() else "Not a Bible file: " + result.firstFilename
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
