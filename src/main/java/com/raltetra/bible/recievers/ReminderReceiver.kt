/*
 * Schedules a daily repeating alarm for each reading plan and, when the alarm fires, posts a
 * notification that opens ReadingPlanActivity. schedule and cancel both build the broadcast
 * PendingIntent through alarmIntent, with the plan's id as request code, so cancel matches what
 * schedule set. onReceive reads the id and title extras back and uses the id as the notification
 * id. Each plan therefore keeps a single notification that is replaced on every firing.
 */
package com.raltetra.bible.recievers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.raltetra.bible.App
import com.raltetra.bible.R
import com.raltetra.bible.ReadingPlanActivity
import com.raltetra.bible.model.ReadingPlan

class ReminderReceiver : BroadcastReceiver() {

    companion object {
        const val extraPlanId = "reminder.plan.id"
        const val extraPlanTitle = "reminder.plan.title"
        private const val channelId = "reading_plan_reminder"

        @JvmStatic
        fun schedule(entry: ReadingPlan.PlanEntry) {
            val context = App.instance.applicationContext
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP reads reminderTime as wall-clock milliseconds and wakes the device; the
            // alarm then repeats every INTERVAL_DAY.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, entry.reminderTime, AlarmManager.INTERVAL_DAY, alarmIntent(context, entry))
        }

        @JvmStatic
        fun cancel(entry: ReadingPlan.PlanEntry) {
            val context = App.instance.applicationContext
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pending = alarmIntent(context, entry)
            alarmManager.cancel(pending)
            // The PendingIntent itself is cancelled as well as the alarm, so the system drops the
            // token too.
            pending.cancel()
        }

        private fun alarmIntent(context: Context, entry: ReadingPlan.PlanEntry): PendingIntent {
            val intent = Intent(context, ReminderReceiver::class.java)
            intent.putExtra(extraPlanId, entry.id)
            intent.putExtra(extraPlanTitle, entry.title)
            // FLAG_UPDATE_CURRENT refreshes the extras, such as a changed title, on an existing
            // PendingIntent with the same id; FLAG_IMMUTABLE stops other parties from changing it.
            return PendingIntent.getBroadcast(context, entry.id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating a channel with an existing id
        // again doesn't add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(channelId, "Reading plans", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Falls back to 0 when the extra is missing, so all such notifications share id 0.
        val id = intent.getIntExtra(extraPlanId, 0)
        val open = Intent(context, ReadingPlanActivity::class.java)
        // NEW_TASK is required when starting an activity from a receiver context; CLEAR_TOP
        // removes activities stacked above an existing ReadingPlanActivity.
        open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
                .setContentTitle(intent.getStringExtra(extraPlanTitle) ?: "Reading plan")
                .setContentText("Time for today's reading")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
        manager.notify(id, notification)
    }
}
