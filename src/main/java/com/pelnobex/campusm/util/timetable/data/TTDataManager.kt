package com.pelnobex.campusm.util.timetable.data

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarState
import com.pelnobex.campusm.util.timetable.bucket.CalendarStateError
import com.pelnobex.campusm.util.timetable.bucket.rangeEnd
import com.pelnobex.campusm.util.timetable.bucket.rangeStart
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.main.CalendarViewsCacheError
import com.pelnobex.campusm.util.timetable.main.TTStateManager
import com.pelnobex.campusm.util.timetable.services.TTServiceCreator
import java.util.Calendar

/**
 * TTDataManager is the point of interaction with the timetable data layer. It fetches calendar views and events
 * from the web service, stores the events, updates the state of the calendar buckets and sets up the notifications.
 * The stored events are then accessed through TTDataSelector.
 */
object TTDataManager {
    val TAG = TTDataManager::class.java.simpleName

    suspend fun fetchCalendarViews(context: Context): TTResponse<Collection<CalendarCache>> {
        val methodTag = Dbg.getMethodTag(TAG, "fetchCalendarViews")

        Dbg.i(methodTag, "fetching calendar views")

        val service = TTServiceCreator.getTTService(context)
        val response = service.callGetCalendarViews("CAL")

        // Data and error are handled independently, so one response can update the cache and also
        // record an error.
        response.data?.let {
            TTStateManager.updateState(it, context)
        }

        response.error?.let {
            TTStateManager.updateState(
                CalendarViewsCacheError(
                    Calendar.getInstance().timeInMillis, "unkown", it
                )
            )
        }

        Dbg.d(methodTag, "calendar views results: ${response.data?.map { it.calType }}")
        Dbg.e(methodTag, "calendar views error: ${response.error}")
        return response
    }
    /**
     *  this returns a set of event that belong to all buckets.
     */
    suspend fun fetchEventsInBuckets(
        context: Context,
        buckets: Collection<CalendarBucket>
    ): TTResponse<Collection<CalendarItem>> {

        val calendarService = TTServiceCreator.getTTService(context)
        val methodTag = Dbg.getMethodTag(TAG, "fetchEventsInBuckets")

        var error: String? = null
        var redirect: String? = null
        var oauthRequired: Boolean = false

        // Buckets must be non-empty, since first() throws otherwise. They must also be in
        // ascending order, because one range from the first start to the last end covers them all.
        val start = buckets.first().rangeStart
        val end = buckets.last().rangeEnd

        Dbg.d(methodTag, "date range for buckets: $start - $end")
        Dbg.d(methodTag, "Current cal types: ${TTStateManager.calendarTypes}")

        //Go through each type, request the data requested for that type and then store it updating buckets to reflect.
        TTStateManager.calendarTypes.forEach { calType ->
            //Mark all buckets requesting data as fetching.

            buckets.forEach {
                TTStateManager.markBucketFetching(it, calType)
            }


            // There is one request per calendar type for the whole range, not one per bucket.
            val response = calendarService.callRetrieveCalendarOnThread(calType, start, end, 0)
            val requestDate = Calendar.getInstance().timeInMillis
            val inputCalendarItems = response.data
            // Across types, the last non-null error and redirect win, and oauthRequired stays true
            // once any response needs it.
            error = response.error ?: error

            response.redirect?.let {
                redirect = it
            }

            if (response.oAuthRequired) {
                oauthRequired = response.oAuthRequired
            }


            // Stored events are replaced only when data arrives, so a failed type keeps its old
            // events. Their notifications are cancelled before replacement so no stale alerts
            // remain.
            inputCalendarItems?.let {
                //Cancel the notifications of the events being replaced in this range.
                val eventsInRange = TTDataSelector.getEventsInRangeForCalType(TTDataRange(calType, start, end))
                TTNotificationsManager.cancelNotificationsForGivenRange(context, eventsInRange)
                Dbg.d(TAG, "Got data for $calType start:  ${start.time} end: ${end.time}. ${it.size}")
                TTDataSelector.addEventsForCalTypeAndRange(it, calType, start, end)

            }

            //Mark the bucket state now that it has been fetched.
            buckets.forEach{bucket ->
                val calendarStateError = if (response.error == null) null else
                    CalendarStateError(requestDate, response.error)

                // Each bucket is stamped with this type's request time and carries an error only
                // if this type's response failed.
                TTStateManager.updateState(
                    bucket,
                    calType,
                    CalendarState(calendarStateError, requestDate, false)
                )

                //Update attendance notifications for CalendarBucket
                TTNotificationsManager.updateAttendanceNotifications(context, bucket, calType, TTDataSelector.getEventsInBucket(bucket))

            }
            // This runs once per type, after all buckets of that type are updated.
            TTNotificationsManager.createV1NotificationsThroughEndOfWeek(context, calType)
        }

        //Save to backup
        TTDataSelector.saveCalItemsToDatabase(context, TTStateManager.calendarTypes, start, end)

        // Once all the data has been fetched for all the calendar types, and that data has been added to the database, mark the buckets as ready for viewing.
        TTStateManager.markBucketsNotStale(buckets)

        //Without posting the results. Return the events in the range.
        return TTResponse(TTDataSelector.getEventsInRange(start, end), error, redirect, oauthRequired)
    }


    fun shouldUpdateCalendarViews(): Boolean{
        return TTStateManager.getIsCalendarViewsStale()
    }

}
