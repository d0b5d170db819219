/*
 * Process-wide state for the timetable. It holds the calendar types from the last successful views
 * fetch, the last views error, a fetch state per bucket and type, and the buckets marked fresh. A
 * views error keeps the old types and marks the views stale. A success clears the stale flag but
 * leaves the old error in place.
 */
package com.pelnobex.campusm.util.timetable.main

import android.content.Context
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarState

data class CalendarCache(val calType: String)

data class CalendarViewsCacheError(val time: Long, val code: String, val message: String)

object TTStateManager {
    var calendarTypes: Collection<String> = emptyList()
        private set
    var calendarViewsError: CalendarViewsCacheError? = null
        private set
    val bucketStates = HashMap<Pair<CalendarBucket, String>, CalendarState>()
    val freshBuckets = HashSet<CalendarBucket>()
    private var isCalendarViewsStale = true

    fun updateState(calendarViews: Collection<CalendarCache>, context: Context) {
        calendarTypes = calendarViews.map { it.calType }
        isCalendarViewsStale = false
    }

    fun updateState(error: CalendarViewsCacheError) {
        calendarViewsError = error
        isCalendarViewsStale = true
    }

    fun updateState(bucket: CalendarBucket, calType: String, state: CalendarState) {
        bucketStates[bucket to calType] = state
    }

    /** The bucket keeps its last error and time while it is fetched again. */
    fun markBucketFetching(bucket: CalendarBucket, calType: String) {
        val state = bucketStates[bucket to calType]
        // When there is no earlier state, the result is no error, time 0 and fetching true.
        bucketStates[bucket to calType] = CalendarState(state?.error, state?.time ?: 0, true)
    }

    fun markBucketsNotStale(buckets: Collection<CalendarBucket>) {
        freshBuckets += buckets
    }

    fun getIsCalendarViewsStale() = isCalendarViewsStale
}
