package com.pelnobex.campusm.util.timetable.data

import android.content.ContentValues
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

    fun getEventsInRange(start: Calendar, end: Calendar) =
        events.filter { it.start < end.timeInMillis && it.end > start.timeInMillis }

    fun getEventsInRangeForCalType(range: TTDataRange) =
        getEventsInRange(range.start, range.end).filter { it.calType == range.calType }

    fun getEventsInBucket(bucket: CalendarBucket) = getEventsInRange(bucket.rangeStart, bucket.rangeEnd)

    fun addEventsForCalTypeAndRange(items: Collection<CalendarItem>, calType: String, start: Calendar, end: Calendar) {
        events.removeAll(getEventsInRangeForCalType(TTDataRange(calType, start, end)).toSet())
        events += items
    }

    /** Backs up the events of these types in the range to the table events, replacing the rows it held there. */
    fun saveCalItemsToDatabase(context: Context, calTypes: Collection<String>, start: Calendar, end: Calendar) {
        context.openOrCreateDatabase("timetable.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS events (id TEXT, calType TEXT, title TEXT, startTime INTEGER, endTime INTEGER)")
            db.beginTransaction()
            calTypes.forEach { calType ->
                db.delete(
                    "events", "calType = ? AND startTime < ? AND endTime > ?",
                    arrayOf(calType, "${end.timeInMillis}", "${start.timeInMillis}")
                )
                getEventsInRangeForCalType(TTDataRange(calType, start, end)).forEach {
                    db.insert("events", null, ContentValues().apply {
                        put("id", it.id)
                        put("calType", it.calType)
                        put("title", it.title)
                        put("startTime", it.start)
                        put("endTime", it.end)
                    })
                }
            }
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }
}
