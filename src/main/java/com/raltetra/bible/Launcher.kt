/*
 * Startup screen that applies the night launcher theme when day mode is off, shows the title in an
 * asset font and posts a StartupRunnable 100 ms later; loadBibleData runs BibleLoadTask on
 * TaskRunner.
 */
package com.raltetra.bible

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.raltetra.bible.model.TaskRunner

class Launcher : AppCompatActivity() {

    internal fun loadBibleData() {
        TaskRunner.execute(BibleLoadTask(this))
    }

    internal fun requestPermissions() {

        val callback = LauncherPermissionCallback(this)

        val builder = b.c.a.a.b.c_2

                .a(this, arrayOf<String>(), callback)

        val handler = builder.a()

        handler.a( PermissionCheckCallback(this))

        handler.a( PermissionResultCallback(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // setTheme has to run before super.onCreate and setContentView for the layout to be
        // inflated with the night style.
        if (!App.themeSettings.isDayMode) {
            setTheme(R.style.Theme_NIGHT_DarkHusk_Launcher)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.launcher)

        val textView = findViewById<TextView>(R.id.bible_title)

        // createFromAsset throws a RuntimeException for a missing or unreadable font; catching it
        // leaves the title in its default typeface.
        try {
            textView.typeface = Typeface.createFromAsset(assets, "fonts/" + App.titleFont)
        } catch (e:RuntimeException) { e.printStackTrace() }

        textView.postDelayed(StartupRunnable(this), 100)
    }
}
