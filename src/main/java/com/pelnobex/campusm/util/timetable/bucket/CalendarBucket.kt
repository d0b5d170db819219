/*
 * A half-open time window plus the fetch-state types kept for it. rangeStart and rangeEnd build a
 * new Calendar in the default time zone on every read, so changing one never moves the bucket.
 */
package com.pelnobex.campusm.util.timetable.bucket

import java.util.Calendar

/** [start, end) in milliseconds. */
data class CalendarBucket(val start: Long, val end: Long)

val CalendarBucket.rangeStart: Calendar
    get() = Calendar.getInstance().apply { timeInMillis = start }

val CalendarBucket.rangeEnd: Calendar
    get() = Calendar.getInstance().apply { timeInMillis = end }

data class CalendarState(val error: CalendarStateError?, val time: Long, val fetching: Boolean)

data class CalendarStateError(val time: Long, val message: String)
