package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the app as a user starts it: the launcher, its start-up, then the activity it opens. */
object Starts {

    /** Lets the main looper and the background tasks run for about [millis] of app time. */
    fun settle(millis: Long = 3000) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            left -= 100
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the launcher and follows the activities it opens until [target] is in front. */
    fun <T : Activity> launch(target: Class<T>, timeoutMillis: Long = 20000): ActivityController<T> {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup()
        val intent = nextStarted(launcher.get(), timeoutMillis)
            ?: throw AssertionError("the launcher opened no activity")
        return open(target, intent)
    }

    fun <T : Activity> open(target: Class<T>, intent: Intent): ActivityController<T> {
        val controller = Robolectric.buildActivity(target, intent).setup()
        settle()
        return controller
    }

    fun nextStarted(from: Activity, timeoutMillis: Long = 10000): Intent? {
        var waited = 0L
        while (waited < timeoutMillis) {
            shadowOf(from).nextStartedActivity?.let { return it }
            settle(200)
            waited += 200
        }
        return null
    }

    /** The text of every shown TextView under [view], in layout order. */
    fun visibleText(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val out = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(visibleText(view.getChildAt(i)))
        return out
    }
}
