/*
 * Schedules and cancels timetable alarms through AlarmManager. When an alarm fires,
 * TTNotificationReceiver posts a notification whose title is the event title and whose text is the
 * alarm kind. Each event and kind pair maps to one PendingIntent, so setting it again moves the
 * alarm and a null time cancels it. Attendance alarms fire at the event start, and Reminder alarms
 * fire 15 minutes earlier.
 */
package com.pelnobex.campusm.util.timetable.data

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import java.util.Calendar

/** Each notification is an alarm whose intent TTNotificationReceiver posts. */
object TTNotificationsManager {
    private const val REMINDER_MINUTES = 15
    private val kinds = listOf("Attendance", "Reminder")

    private fun setAlarm(context: Context, event: CalendarItem, kind: String, time: Long?) {
        val intent = Intent(context, TTNotificationReceiver::class.java).putExtra("title", event.title).putExtra("text", kind)
        // The request code is the hash of the id joined to the kind, for example
        // "3Reminder".hashCode(). FLAG_UPDATE_CURRENT refreshes the extras of a matching pending
        // intent.
        val pendingIntent = PendingIntent.getBroadcast(
            context, (event.id + kind).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (time == null) alarmManager.cancel(pendingIntent) else alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }

    fun cancelNotificationsForGivenRange(context: Context, events: Collection<CalendarItem>) {
        events.forEach { event -> kinds.forEach { setAlarm(context, event, it, null) } }
    }

    fun updateAttendanceNotifications(context: Context, bucket: CalendarBucket, calType: String, events: Collection<CalendarItem>) {
        // Events that have already started or that belong to another calType are skipped, and
        // their existing alarms are left as they are.
        events.filter { it.calType == calType && it.start > System.currentTimeMillis() }.forEach {
            setAlarm(context, it, kinds[0], it.start)
        }
    }

    fun createV1NotificationsThroughEndOfWeek(context: Context, calType: String) {
        val now = Calendar.getInstance()
        // Finds the start of next week: go to the locale's first day of the current week at
        // midnight, then add one week. With Monday as the first day, a Wednesday gives the
        // following Monday at 00:00.
        val endOfWeek = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.WEEK_OF_YEAR, 1)
        }
        TTDataSelector.getEventsInRangeForCalType(TTDataRange(calType, now, endOfWeek)).filter { it.start > now.timeInMillis }.forEach {
            // The trigger time is the start minus 900,000 ms. For an event that starts 10 minutes
            // from now, this time is already past, and AlarmManager fires such an alarm at once.
            setAlarm(context, it, kinds[1], it.start - REMINDER_MINUTES * 60_000)
        }
    }
}

class TTNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("timetable", "Timetable", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(context, "timetable")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .build()
        // The current time cut to an Int serves as the notification id, so alarms that fire apart
        // each get their own notification.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
