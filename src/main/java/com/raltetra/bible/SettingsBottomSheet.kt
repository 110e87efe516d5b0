/*
 * Inflates the settings bottom-sheet layout and passes this sheet and its new view to a listener,
 * which fills the view in. The listener has to be set before the view is created. If none is set,
 * the sheet closes itself.
 */
package com.raltetra.bible

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class SettingsBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onSettingsViewCreated(sheet: SettingsBottomSheet, view: View)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copied into a local so the null check and the call both use the same value.
        val l = listener
        if (l != null) {
            l.onSettingsViewCreated(this, view)
        } else {
            dismissAllowingStateLoss()
        }
    }
}
