/*
 * One timetable event, with start and end given as epoch milliseconds.
 */
package com.pelnobex.campusm.calendar

data class CalendarItem(val id: String, val calType: String, val title: String, val start: Long, val end: Long)
