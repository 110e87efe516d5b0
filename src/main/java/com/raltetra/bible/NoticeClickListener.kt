/*
 * On click, shows a MaterialDialog on the given MainActivity with the misc_message string rendered
 * as HTML and a positive button labelled with apk_name.
 */
package com.raltetra.bible

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class NoticeClickListener
internal constructor(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View?) {

        val md = MaterialDialog.Builder(activity)
        md.content(R.string.misc_message, true)
        md.positiveText(R.string.apk_name)
        md.show()
    }
}
