package com.raltetra.bible

import android.view.View

internal class NoticeClickListener
internal constructor(private val activity: MainActivity) : View.OnClickListener {

    // Each click builds a new dialog from misc_message and apk_name.
    override fun onClick(view: View?) {

        val md = b.a.a.l.a_2(activity)
        md.a(R.string.misc_message, true)
        md.k(R.string.apk_name)
        md.d()
    }
}
