/*
 * Runs as a one-shot service that refreshes App.instance, picks a random verse and pushes one
 * RemoteViews to every instance of Widget at once through its ComponentName, then stops itself.
 * Its refresh view points back to this service, so each tap starts another run. The companion's
 * forLocale maps a locale to a Joda Chronology, Ethiopic for om, am and ti, and is also used by
 * Widget; chronologyFor gives the same mapping as a static method for Java callers.
 */
package com.raltetra.bible.appwidget

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.RemoteViews
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.R
import com.raltetra.bible.textFormatter
import com.raltetra.bible.util.DensityUtil
import com.raltetra.bible.verseLabel
import org.joda.time.Chronology
import org.joda.time.DateTime
import org.joda.time.chrono.EthiopicChronology
import org.joda.time.format.DateTimeFormat
import java.util.Locale
import java.util.Random

/**
 * Updates the [Widget] with a random verse.
 */
class WidgetUpdateService() : Service() {

    /**
     * Binding is not supported; the service works only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private var labels = arrayOf("ሰኞ", "ማክሰኞ", "ረቡዕ", "ሀሙስ", "ዓርብ", "ቅዳሜ", "እሁድ")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        App.instance.refresh()

        startForeground(0, null)
        val v = App.instance.randomVerse(true)
        // With no verse the service stops at once and the widgets keep their previous content.
        if (v == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val today = DateTime()
        val views = RemoteViews(packageName, R.layout.widget)


        val loc = Locale(getString(R.string.language), getString(R.string.locale_country))
        // Unlike Widget, the current instant is printed rather than the start of day, though style
        // F- shows only the date.
        views.setTextViewText(R.id.dateLabel, DateTimeFormat.forStyle("F-")
            .withLocale(loc)
            .withChronology(forLocale(loc))
            .print(today))

        val intent = Intent(this, WidgetUpdateService::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every run replaces the same PendingIntent.
        views.setOnClickPendingIntent(R.id.withenya, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

        val icons = arrayOf(R.drawable.tab_bg, R.drawable.daily_art3, R.drawable.daily_art4, R.drawable.daily_art5, R.drawable.daily_art6, R.drawable.daily_art7, R.drawable.daily_art8, R.drawable.daily_art9, R.drawable.daily_art10, R.drawable.daily_art11)

        // One of the ten drawables is picked uniformly; nextInt(10) returns 0 to 9.
        views.setImageViewResource(R.id.widget_art, icons[Random().nextInt(icons.size)])

        val startActivity = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes activities above an existing MainActivity so that instance receives
        // the verse.
        startActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val bundle = Bundle()
        bundle.putIntArray(MainActivity.bundleKey, intArrayOf(v.partIndex, v.bookIndex, v.chapter, v.verseNum.toIntOrNull() ?: 0))
        startActivity.putExtra(MainActivity.verseExtraKey, true)
        startActivity.putExtra("bundle", bundle)
        startActivity.putExtra(MainActivity.textExtraKey, v.verseNum);

        val pendingIntent = PendingIntent.getActivity(this, 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.card, pendingIntent)
        views.setTextViewText(R.id.todayText, DensityUtil.formatText(textFormatter().format(v.verse, "")))
        views.setTextViewText(R.id.widgetLabel,  verseLabel(v))
        Intent()
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, Widget::class.java)
        // Updating by ComponentName sets the same views on every placed widget of this provider.
        appWidgetManager.updateAppWidget(componentName, views)
        stopSelf()
        return START_NOT_STICKY
    }

    companion object Companion {
        private val actionRandomVerse = "com.fynsystem.amharic_bible.DailyBibleWidget.ACTION_RANDOM_VERSE"

        // only these languages get a specific chronology; others use the default
        public fun forLocale(loc: Locale): Chronology? {
            // Matching uses only the language code, so am with any country gets the Ethiopic
            // chronology.
            val lc = loc.language
            when(lc) {
                "om", "am", "ti" -> {
                    return EthiopicChronology.getInstance()}

                else -> {
                    // With null, withChronology falls back to the printed date's own chronology.
                    return null
                }
            }
        }

        /** ReadingPlanFragment's name for [forLocale]. */
        @JvmStatic
        fun chronologyFor(loc: Locale): Chronology? = forLocale(loc)

    }
}
