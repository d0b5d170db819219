/*
 * Keeps a process-wide in-memory list of timetable events and copies parts of it into the SQLite
 * table events in timetable.db. Every query narrows getEventsInRange. addEventsForCalTypeAndRange
 * replaces what one calendar type holds in a window, and saveCalItemsToDatabase then writes the
 * same window and types from memory to disk. The list has no synchronization.
 */
package com.pelnobex.campusm.util.timetable.data

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.rangeEnd
import com.pelnobex.campusm.util.timetable.bucket.rangeStart
import java.util.Calendar

data class TTDataRange(val calType: String, val start: Calendar, val end: Calendar)

/** Holds the stored events; an event is in a range when it overlaps it. */
object TTDataSelector {
    private val events = ArrayList<CalendarItem>()

    /**
     * Overlap uses strict bounds, so edges that only touch don't count. An event from 9:00 to
     * 10:00 is outside a range that starts at 10:00, because 10:00 > 10:00 is false.
     */
    fun getEventsInRange(start: Calendar, end: Calendar) =
        events.filter { it.start < end.timeInMillis && it.end > start.timeInMillis }

    fun getEventsInRangeForCalType(range: TTDataRange) =
        getEventsInRange(range.start, range.end).filter { it.calType == range.calType }

    fun getEventsInBucket(bucket: CalendarBucket) = getEventsInRange(bucket.rangeStart, bucket.rangeEnd)

    fun addEventsForCalTypeAndRange(items: Collection<CalendarItem>, calType: String, start: Calendar, end: Calendar) {
        // The overlapping events of this calType are removed first, so fetching a window again
        // replaces them instead of doubling them. The new items are then appended as given,
        // without any check on their window or type.
        events.removeAll(getEventsInRangeForCalType(TTDataRange(calType, start, end)).toSet())
        events += items
    }

    fun saveCalItemsToDatabase(context: Context, calTypes: Collection<String>, start: Calendar, end: Calendar) {
        context.openOrCreateDatabase("timetable.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS events (id TEXT, calType TEXT, title TEXT, startTime INTEGER, endTime INTEGER)")
            // For each type, the rows are deleted with the same overlap test that memory uses, and
            // then the overlapping events in memory are inserted, so the table matches memory for
            // that window.
            calTypes.forEach { calType ->
                db.delete(
                    "events", "calType = ? AND startTime < ? AND endTime > ?",
                    arrayOf(calType, "${end.timeInMillis}", "${start.timeInMillis}")
                )
                getEventsInRangeForCalType(TTDataRange(calType, start, end)).forEach {
                    db.execSQL("INSERT INTO events VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(it.id, it.calType, it.title, it.start, it.end))
                }
            }
        }
    }
}
