/*
 * Applies the app's dark-theme setting as this activity's local night mode before super.onCreate
 * runs, so the activity is created with that mode.
 */
package com.raltetra.bible

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.setLocalNightMode(
                if (App.settings.isDarkTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
    }
}
