/*
 * Represents one diagnostic incident and converts it to and from a flat JSON object in which kind
 * and at sit beside the fact fields. toJson writes kind and at first and then every field.
 * fromJson reads back every key except those two into fields. The companion's constants are the
 * values stored under kind.
 */
package ca.pelberex.app.diag

import org.json.JSONObject

/**
 * One incident record: a stable kind, an epoch-ms timestamp, and a free-form
 * facts bag.
 */
data class DiagEvent(
    val kind: String,
    val at: Long,
    val fields: Map<String, Any?> = emptyMap(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        put("at", at)
        // Null facts become JSONObject.NULL so the key is still written; because fields are put
        // after kind and at, a field keyed "kind" or "at" takes their place in the output.
        fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
    }

    companion object {
        // Incident kinds.
        const val SERVICE_DISCONNECTED = "serviceDisconnected"
        const val SERVICE_RESTORED = "serviceRestored"
        const val RENDERER_GONE = "rendererGone"
        const val BIND_TIMEOUT = "bindTimeout"
        const val FOREGROUND_REFUSED = "foregroundRefused"
        const val STICKY_RESTART = "stickyRestart"
        const val BINDING_DIED = "bindingDied"
        const val SHIFT_CAPPED = "shiftCapped"
        const val SHIFT_SUPERSEDED = "shiftSuperseded"
        const val WEB_STORAGE = "webStorage"
        const val LOCATION_PROVIDERS_CHANGED = "locationProvidersChanged"
        const val TRACKING_REARMED = "trackingRearmed"
        const val PERMISSION_CHANGED = "permissionChanged"
        const val UNCAUGHT = "uncaught"
        const val EXIT = "exit"
        // Boot attribution.
        const val BOOT_TIMEOUT = "bootTimeout"
        const val BOOT_READY_LATE = "bootReadyLate"

        /** Parses one stored line; null when it is not a valid event. */
        fun fromJson(line: String): DiagEvent? = try {
            val o = JSONObject(line)
            val fields = linkedMapOf<String, Any?>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k == "kind" || k == "at") continue
                // A JSON null comes back as Kotlin null, mirroring toJson, so a null fact
                // round-trips.
                fields[k] = if (o.isNull(k)) null else o.get(k)
            }
            // A missing or unreadable kind or at throws, and the catch turns the whole line into
            // null for callers to skip.
            DiagEvent(o.getString("kind"), o.getLong("at"), fields)
        } catch (e: Exception) {
            null
        }
    }
}
