/*
 * Fills each home-screen widget with a random verse, today's date and a random background.
 * onUpdate moves the work onto Background.runAsync and calls updateViews once per widget id.
 * updateViews refreshes App.instance, asks for a random verse up to five times, then builds
 * RemoteViews whose refresh view rebroadcasts an update for that one widget and whose card opens
 * MainActivity at the verse. If no verse is found the widget is left as it was.
 */
package com.raltetra.bible.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.R
import com.raltetra.bible.model.Background
import com.raltetra.bible.textFormatter
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.verseLabel
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * Implementation of App Widget functionality.
 */
class Widget : AppWidgetProvider() {

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The update runs off the caller's thread; a null id array updates nothing.
        Background.runAsync {
            appWidgetIds?.forEach { updateViews(context, appWidgetManager, it) }
        }
    }

    private fun updateViews(context:Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int) {
        context?.let { context ->
            val labels = arrayOf("ሰኞ", "ማክሰኞ", "ረቡዕ", "ሀሙስ", "ዓርብ", "ቅዳሜ", "እሁድ")


            App.instance.refresh()

            // a lookup may fail, so retry a few times
            var v = App.instance.randomVerse(true)

            // Five calls are made in total; if all return null the method returns without touching
            // the widget.
            if (v == null) {
                v = App.instance.randomVerse(true)
                if (v == null) {
                    v = App.instance.randomVerse(true)
                    if (v == null) {
                        v = App.instance.randomVerse(true)
                        if (v == null) {
                            v = App.instance.randomVerse(true)
                            if (v == null) {
                                return
                            }
                        }
                    }
                }
            }


            val today = DateTime()

            val views = RemoteViews(context.packageName, R.layout.widget).apply {

                // The locale comes from string resources, not the device; forLocale picks the
                // Ethiopic calendar for om, am and ti and returns null otherwise.
                val loc = Locale(context.getString(R.string.language), context.getString(R.string.locale_country))
                // Style F- gives a full date with no time part, printed for the start of today.
                setTextViewText(R.id.dateLabel, DateTimeFormat.forStyle("F-")
                    .withLocale(loc)
                    .withChronology(WidgetUpdateService.forLocale( loc))
                    .print(today.withTimeAtStartOfDay()))
            }

            // Tapping the refresh view broadcasts ACTION_APPWIDGET_UPDATE for this widget only,
            // back to this package, which runs onUpdate again; using the widget id as request code
            // keeps each widget's PendingIntent separate.
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            intent.setPackage(context.packageName)
            views.setOnClickPendingIntent(R.id.withenya, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            views.setImageViewResource(R.id.widget_art, DensityUtil.randomBackground())

                // Create an Intent to launch MainActivity
            val startActivity = Intent(context, MainActivity::class.java)
            // Single-top lets a MainActivity already at the top receive the intent instead of a
            // new instance starting.
            startActivity.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP



            val bundle = Bundle()
            // Location is packed as part, book, chapter, verse; a verse number that is not a plain
            // integer, such as "3-4", becomes 0, while the raw text also goes under textExtraKey.
            bundle.putIntArray(MainActivity.bundleKey, intArrayOf(v.partIndex, v.bookIndex, v.chapter, v.verseNum.toIntOrNull() ?: 0))
            startActivity.putExtra(MainActivity.verseExtraKey, true)
            startActivity.putExtra("bundle", bundle)
            startActivity.putExtra(MainActivity.textExtraKey, v.verseNum)

            // The widget's id is the request code, so each widget keeps its own verse.
            val pendingIntent = PendingIntent.getActivity(context, appWidgetId, startActivity, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.card, pendingIntent)
            views.setTextViewText(R.id.todayText, DensityUtil.formatText(textFormatter().format(v.verse, "")))
            views.setTextViewText(R.id.widgetLabel, verseLabel(v))
            appWidgetManager?.updateAppWidget(appWidgetId, views)

        }
    }
}
