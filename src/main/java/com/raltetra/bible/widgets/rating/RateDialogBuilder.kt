package com.raltetra.bible.widgets.rating

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog

class RateDialogBuilder(private val context: Context) {

    interface Listener {
        fun onRateResult(result: Int)
    }

    private var daysBeforePrompt = 0f
    private var timesOpenedBeforePrompt = 0
    private var forcePrompt = false
    private var listener: Listener? = null

    fun setDaysBeforePrompt(days: Float): RateDialogBuilder {
        daysBeforePrompt = days
        return this
    }

    fun setTimesOpenedBeforePrompt(times: Int): RateDialogBuilder {
        timesOpenedBeforePrompt = times
        return this
    }

    fun setForcePrompt(force: Boolean): RateDialogBuilder {
        forcePrompt = force
        return this
    }

    fun setListener(listener: Listener?): RateDialogBuilder {
        this.listener = listener
        return this
    }

    fun build(): RateDialog {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        if (prefs.getLong(KEY_INSTALL_DATE, 0L) == 0L) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        }
        if (!forcePrompt) {
            editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1)
        }
        editor.apply()
        return RateDialog(context, prefs, shouldShow(prefs), listener)
    }

    private fun shouldShow(prefs: SharedPreferences): Boolean {
        if (forcePrompt) return true
        val result = prefs.getInt(KEY_RESULT, 0)
        if (result == RESULT_RATE || result == RESULT_NEVER) return false
        val installed = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        val days = (System.currentTimeMillis() - installed) / (24f * 60 * 60 * 1000)
        return days >= daysBeforePrompt && prefs.getInt(KEY_LAUNCH_COUNT, 0) >= timesOpenedBeforePrompt
    }

    class RateDialog internal constructor(
        private val context: Context,
        private val prefs: SharedPreferences,
        private val allowed: Boolean,
        private val listener: Listener?
    ) {
        fun show() {
            if (!allowed) return
            prefs.edit().putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply()
            AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy reading with this app, please take a moment to rate it. Thank you for your support!")
                .setPositiveButton("Rate now") { _, _ ->
                    answer(RESULT_RATE)
                    openStore()
                }
                .setNeutralButton("Later") { _, _ -> answer(RESULT_LATER) }
                .setNegativeButton("Never") { _, _ -> answer(RESULT_NEVER) }
                .show()
        }

        private fun answer(result: Int) {
            prefs.edit().putInt(KEY_RESULT, result).apply()
            listener?.onRateResult(result)
        }

        private fun openStore() {
            val pkg = context.packageName
            val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(market)
            } catch (e: ActivityNotFoundException) {
                val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(web)
                } catch (e2: ActivityNotFoundException) {
                    e2.printStackTrace()
                }
            }
        }
    }

    companion object {
        const val KEY_INSTALL_DATE = "install_date"
        const val KEY_LAUNCH_COUNT = "rate_launch_count"
        const val KEY_LAST_SHOWN = "last_rate_shown"
        const val KEY_RESULT = "rate_dialog_result"
        const val RESULT_RATE = 1
        const val RESULT_LATER = 2
        const val RESULT_NEVER = 3
    }
}
