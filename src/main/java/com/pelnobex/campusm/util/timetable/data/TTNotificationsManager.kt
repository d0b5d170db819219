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

/** Each notification is an alarm that TTNotificationReceiver posts when it goes off. */
object TTNotificationsManager {
    private const val ATTENDANCE = "Attendance"
    private const val REMINDER = "Reminder"
    private const val REMINDER_MINUTES = 15

    private fun pendingIntent(context: Context, event: CalendarItem, kind: String) = PendingIntent.getBroadcast(
        context, (event.id + kind).hashCode(),
        Intent(context, TTNotificationReceiver::class.java).putExtra("title", event.title).putExtra("text", kind),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun cancelNotificationsForGivenRange(context: Context, events: Collection<CalendarItem>) {
        events.forEach { event ->
            listOf(ATTENDANCE, REMINDER).forEach { alarmManager(context).cancel(pendingIntent(context, event, it)) }
        }
    }

    /** A notification at the start of each event of this type in the bucket that has not begun. */
    fun updateAttendanceNotifications(context: Context, bucket: CalendarBucket, calType: String, events: Collection<CalendarItem>) {
        events.filter { it.calType == calType && it.start > System.currentTimeMillis() }.forEach {
            alarmManager(context).set(AlarmManager.RTC_WAKEUP, it.start, pendingIntent(context, it, ATTENDANCE))
        }
    }

    /** A reminder some minutes before each event of this type from now to the end of the week. */
    fun createV1NotificationsThroughEndOfWeek(context: Context, calType: String) {
        val now = Calendar.getInstance()
        val endOfWeek = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.WEEK_OF_YEAR, 1)
        }
        TTDataSelector.getEventsInRangeForCalType(TTDataRange(calType, now, endOfWeek)).filter { it.start > now.timeInMillis }.forEach {
            val time = it.start - REMINDER_MINUTES * 60_000
            alarmManager(context).set(AlarmManager.RTC_WAKEUP, time, pendingIntent(context, it, REMINDER))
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
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
