package com.raltetra.bible

import android.widget.PopupWindow

/** The verse-selection popup window while one is shown; dismiss() closes it. */
class SelectionPopup {

    private var window: PopupWindow? = null

    fun dismiss() {
        window?.dismiss()
        window = null
    }
}
