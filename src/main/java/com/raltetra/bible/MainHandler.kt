/*
 * Runs messages on the main thread through MainActivity.handleMessageFor. The activity is held
 * only weakly, so queued messages don't keep it alive. A message is dropped once the activity is
 * gone or finishing.
 */
package com.raltetra.bible

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

class MainHandler(activity: MainActivity) : Handler(Looper.getMainLooper()) {

    private val ref = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        val activity = ref.get() ?: return
        if (activity.isFinishing) return
        MainActivity.handleMessageFor(activity, msg.what)
    }
}
