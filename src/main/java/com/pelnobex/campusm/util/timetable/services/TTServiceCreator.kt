/*
 * Builds a TTService on the URL from the tt_service_url resource and turns its JSON answers into
 * TTResponse values. Both calls go through call, which blocks on the HTTP read, parses the body
 * and maps each object of the data array. Any exception, such as a failed connection or malformed
 * JSON, becomes a response that carries only its text as the error.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.stoke.R
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar

object TTServiceCreator {
    fun getTTService(context: Context) = TTService(context.getString(R.string.tt_service_url))
}

/** Each call is an HTTP GET on the calling thread, answered by JSON: data, error, redirect, oAuthRequired. */
class TTService(private val baseUrl: String) {
    fun callGetCalendarViews(type: String): TTResponse<Collection<CalendarCache>> = call("calendarViews?type=$type") { views ->
        views.map { CalendarCache(it.getString("calType")) }
    }

    fun callRetrieveCalendarOnThread(calType: String, start: Calendar, end: Calendar, page: Int): TTResponse<Collection<CalendarItem>> = call(
        "calendar?calType=${URLEncoder.encode(calType, "UTF-8")}&start=${start.timeInMillis}&end=${end.timeInMillis}&page=$page"
    ) { events ->
        events.map { CalendarItem(it.getString("id"), calType, it.getString("title"), it.getLong("start"), it.getLong("end")) }
    }

    private fun <T> call(path: String, read: (List<JSONObject>) -> T): TTResponse<T> = try {
        val json = JSONObject(URL(baseUrl + path).readText())
        // A missing data array gives null data, not an empty list. A missing error or redirect
        // gives null, and a missing oAuthRequired gives false.
        TTResponse(
            json.optJSONArray("data")?.let { data -> read((0 until data.length()).map { data.getJSONObject(it) }) },
            json.optString("error", null),
            json.optString("redirect", null),
            json.optBoolean("oAuthRequired")
        )
    } catch (e: Exception) {
        TTResponse(error = e.toString())
    }
}
