/*
 * Shows a list dialog of the loaded Bibles and passes the one the user taps to callback. When
 * includeSelected is false, the Bible whose key equals selectedKey is left out; otherwise it stays
 * in the list and is marked with a check. No dialog appears when the filtered list is empty.
 */
package com.raltetra.bible.model

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.R

fun showBibleDialog(context: Context, includeSelected: Boolean, selectedKey: String?, callback: (Bible) -> Unit) {
    val bibles = App.instance.bibles.filter { includeSelected || it.key != selectedKey }
    if (bibles.isEmpty()) return
    val names = bibles.map { (if (it.key == selectedKey) "✓ " else "") + it.title() + " (" + it.name + ")" }
    MaterialDialog.Builder(context)
            .title(R.string.app_name)
            .items(names)
            .itemsCallback { dialog, _, which, _ ->
                dialog.dismiss()
                // which indexes the filtered list, and names lines up with that list one to one.
                bibles.getOrNull(which)?.let { callback(it) }
            }
            .show()
}
