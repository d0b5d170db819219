// Stand-in for the timetable web service, which can't be had here: it serves its calendar types and events.
package com.pelnobex.campusm.stubs

import com.pelnobex.campusm.calendar.CalendarItem
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

class TTServiceStub(port: Int) {
    val events = LinkedHashMap<String, List<CalendarItem>>()
    private val server = HttpServer.create(InetSocketAddress(port), 0)

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val answer = if (exchange.requestURI.path.endsWith("calendarViews")) {
                JSONObject().put("data", JSONArray(events.keys.map { JSONObject().put("calType", it) }))
            } else events[query["calType"]]?.let { items ->
                JSONObject().put("data", JSONArray(items.filter { it.start < query["end"]!!.toLong() && it.end > query["start"]!!.toLong() }
                    .map { JSONObject().put("id", it.id).put("title", it.title).put("start", it.start).put("end", it.end) }))
            } ?: JSONObject().put("error", "unknown calendar type ${query["calType"]}")
            val body = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
