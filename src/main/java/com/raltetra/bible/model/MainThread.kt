/*
 * Posts Runnables to a Handler on the main looper, created on first use, so they run on the UI
 * thread.
 */
package com.raltetra.bible.model

import android.os.Handler
import android.os.Looper

object MainThread {

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun execute(task: Runnable) {
        handler.post(task)
    }
}
