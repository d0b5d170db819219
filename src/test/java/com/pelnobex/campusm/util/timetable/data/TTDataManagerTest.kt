/*
 * Robolectric tests of TTDataManager against TTServiceStub, an HTTP server on the port of the
 * tt_service_url resource. The first test checks that a views fetch records the types and clears
 * staleness, and that after the server stops, the error is kept and the views are stale again. The
 * second test fetches two buckets and checks the events, bucket states, alarms and database rows,
 * then refetches with changed data.
 */
package com.pelnobex.campusm.util.timetable.data

import android.app.AlarmManager
import android.database.DatabaseUtils
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.stoke.R
import com.pelnobex.campusm.stubs.TTServiceStub
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.main.TTStateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TTDataManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis()
    /**
     * These are two back-to-back 24-hour buckets: begun and soon fall in the first, and tomorrow,
     * at 24 hours, falls in the second.
     */
    private val buckets = listOf(CalendarBucket(now - hour, now + 23 * hour), CalendarBucket(now + 23 * hour, now + 47 * hour))
    private val begun = CalendarItem("1", "A", "Begun", now - hour / 2, now + hour / 2)
    private val tomorrow = CalendarItem("2", "A", "Tomorrow", now + 24 * hour, now + 25 * hour)
    private val soon = CalendarItem("3", "B", "Soon", now + 60_000, now + hour)
    private val stub = TTServiceStub(URL(context.getString(R.string.tt_service_url)).port)

    @Test
    fun calendarViewsAreRecordedOrTheirError() = runBlocking {
        stub.events["A"] = listOf()
        TTDataManager.fetchCalendarViews(context)
        stub.stop()
        assertEquals(listOf("A"), TTStateManager.calendarTypes)
        assertFalse(TTDataManager.shouldUpdateCalendarViews())

        assertNotNull(TTDataManager.fetchCalendarViews(context).error)
        assertNotNull(TTStateManager.calendarViewsError)
        assertTrue(TTDataManager.shouldUpdateCalendarViews())
    }

    @Test
    fun eventsInBucketsAreStoredNotifiedAndBackedUp() = runBlocking {
        stub.events += mapOf("A" to listOf(begun, tomorrow), "B" to listOf(soon))
        TTDataManager.fetchCalendarViews(context)
        val response = TTDataManager.fetchEventsInBuckets(context, buckets)
        assertEquals(setOf(begun, tomorrow, soon), response.data!!.toSet())
        assertEquals(null, response.error)
        assertTrue(TTStateManager.bucketStates.values.all { it.error == null && !it.fetching && it.time > 0 })
        assertTrue(TTStateManager.freshBuckets.containsAll(buckets))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        fun alarmTimes() = alarms.scheduledAlarms.map { it.triggerAtMs }
        // The expected alarms are the starts of tomorrow and soon, plus soon's reminder.
        // Tomorrow's reminder is removed before comparing because it depends on the weekday. begun
        // has already started, so it has no alarm.
        assertEquals(setOf(tomorrow.start, soon.start, soon.start - 15 * 60_000), alarmTimes().toSet() - (tomorrow.start - 15 * 60_000))
        val database = context.openOrCreateDatabase("timetable.db", 0, null)
        assertEquals(3, DatabaseUtils.queryNumEntries(database, "events"))

        stub.events.remove("B")
        stub.events["A"] = listOf(begun)
        // The server now answers B with an error, and A without tomorrow.
        val refused = TTDataManager.fetchEventsInBuckets(context, buckets)
        stub.stop()
        assertNotNull(refused.error)
        // soon survives from the first fetch, so a failing type keeps its old events, while A's
        // refetch drops tomorrow.
        assertEquals(setOf(begun, soon), refused.data!!.toSet())
        assertTrue(buckets.all { TTStateManager.bucketStates[it to "B"]!!.error != null })
        // Only soon's two alarms remain, so tomorrow's alarms were cancelled along with it,
        // leaving two rows.
        assertEquals(listOf(soon.start - 15 * 60_000, soon.start), alarmTimes().sorted())
        assertEquals(2, DatabaseUtils.queryNumEntries(database, "events"))
    }
}
