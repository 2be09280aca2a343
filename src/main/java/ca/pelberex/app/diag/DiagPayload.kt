/*
 * Assembles the upload body for diagnostic events. eventsFromLines turns stored lines into a diary
 * array. event wraps one incident in an envelope with a fixed source and null courier and session
 * ids. body batches the events under version 1. Text fields are truncated to fixed lengths and the
 * diary to its newest 50 events.
 */
package ca.pelberex.app.diag

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Pure builders for the diagnostics-v1 body: envelope fields, "android-native"
 * source, `extra.eventId`, and the length and diary caps.
 */
object DiagPayload {
    /** Cap the diary to the newest N events. */
    const val MAX_DIARY_EVENTS = 50

    /** Newest-[max] DiaryEvents parsed from raw log [lines] (unparseable ones dropped). */
    fun eventsFromLines(lines: List<String>, max: Int = MAX_DIARY_EVENTS): JSONArray {
        // Bad lines are dropped before taking the newest, so 60 lines with 5 bad ones yield 55
        // events, of which the last 50 are kept.
        val events = lines.mapNotNull { DiagEvent.fromJson(it) }
        val arr = JSONArray()
        events.takeLast(max).forEach { arr.put(it.toJson()) }
        return arr
    }

    /**
     * One diagnostics-v1 event object. [diary] is the already-built diary
     * object with an "events" array. [extra] gets a random `eventId` unless it
     * already has one.
     */
    fun event(
        kind: String,
        at: Long,
        deviceId: String?,
        app: JSONObject,
        device: JSONObject,
        route: String?,
        message: String?,
        diary: JSONObject?,
        extra: JSONObject,
    ): JSONObject {
        val o = JSONObject()
        o.put("kind", kind)
        o.put("at", at)
        o.put("source", "android-native")
        // deviceId is capped to 64 characters.
        o.put("deviceId", deviceId?.take(64) ?: JSONObject.NULL)
        o.put("courierId", JSONObject.NULL)
        o.put("sessionId", JSONObject.NULL)
        o.put("app", app)
        o.put("device", device)
        // Unlike deviceId, a null route or message is omitted entirely rather than written as
        // null.
        if (route != null) o.put("route", route.take(200))
        if (message != null) o.put("message", message.take(1000))
        // The caller's diary object is modified in place: the trimmed array replaces its "events"
        // entry.
        if (diary != null) {
            // Keep only the newest MAX_DIARY_EVENTS diary events.
            val events = diary.optJSONArray("events")
            if (events != null && events.length() > MAX_DIARY_EVENTS) {
                val newest = JSONArray()
                // With 70 events, start is 20 and indices 20 through 69 are copied, preserving
                // order.
                val start = events.length() - MAX_DIARY_EVENTS
                for (i in start until events.length()) newest.put(events.get(i))
                diary.put("events", newest)
            }
            o.put("diary", diary)
        }
        if (!extra.has("eventId")) {
            // Fresh random id per event, without dashes.
            extra.put("eventId", UUID.randomUUID().toString().replace("-", ""))
        }
        o.put("extra", extra)
        return o
    }

    /** The POST body: version stamp + the batch. */
    fun body(events: List<JSONObject>): String {
        val arr = JSONArray()
        events.forEach { arr.put(it) }
        return JSONObject().put("v", 1).put("events", arr).toString()
    }

    /**
     * (sourceCommit, bundleEnv) for an event's extra block from a bundle-info
     * object — null when absent/empty.
     */
    fun bundleFields(info: JSONObject): Pair<String?, String?> {
        // Using "" as the default and mapping empty to null means a missing key and an empty value
        // both give null.
        val commit = info.optString("sourceCommit", "").takeIf { it.isNotEmpty() }
        val env = info.optString("bundleEnv", "").takeIf { it.isNotEmpty() }
        return commit to env
    }
}
