package com.raltetra.bible.util

import android.view.View

class ViewHelper(private val root: View) {

    private val views = HashMap<Int, View?>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> find(id: Int): T? = views.getOrPut(id) { root.findViewById(id) } as T?

    fun show(id: Int, visible: Boolean) {
        find<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
