package com.pelnobex.campusm.calendar

/** One event; start and end are in milliseconds since the epoch. */
data class CalendarItem(val id: String, val calType: String, val title: String, val start: Long, val end: Long)
