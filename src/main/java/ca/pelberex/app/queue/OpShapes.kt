/*
 * The shapes of the queue's ops: parsers from the web's JSON payloads, where a missing required
 * field throws MalformedOpException, and the Firestore field maps FirebaseUploader writes, as Fv
 * values so they stay free of Firebase types.
 */
package ca.pelberex.app.queue

import org.json.JSONObject

/**
 * Parsers share the private helpers below. A field read through text or time is required and
 * throws MalformedOpException, while optText, latLng and optDouble yield null for absent or
 * JSON-null values. The update builders take now separately from the op's own at, so updatedAt
 * records the write and the other time fields record the event.
 */
object OpShapes {
    /** A fix time inside a plain value; written as a Firestore timestamp. */
    data class FixTime(val epochMs: Long)

    // ── parsing ─────────────────────────────────────────────────────────

    fun parseStreetCompletion(o: JSONObject) = StreetCompletionOp(
        completionId = optText(o, "completionId"),
        courierId = text(o, "courierId"),
        sessionId = optText(o, "sessionId"),
        streetId = optText(o, "streetId"),
        streetName = optText(o, "streetName").orEmpty(),
        campaignId = optText(o, "campaignId").orEmpty(),
        at = time(o),
    )

    /**
     * Unlike a street completion, a house delivery requires streetId; a blank streetId or houseId
     * throws before anything is written.
     */
    fun parseHouseDelivery(o: JSONObject) = HouseDeliveryOp(
        courierId = text(o, "courierId"),
        streetId = text(o, "streetId"),
        houseId = text(o, "houseId"),
        at = time(o),
    )

    /**
     * location must be an object with numeric lat and lng, or the op is rejected. A missing or
     * non-numeric accuracyM reads as NaN from optDouble and is stored as null.
     */
    fun parseLocationPing(o: JSONObject) = LocationPingOp(
        courierId = text(o, "courierId"),
        sessionId = optText(o, "sessionId"),
        location = latLng(o.optJSONObject("location")) ?: throw MalformedOpException("location is required"),
        accuracyM = o.optDouble("accuracyM").takeUnless { it.isNaN() },
        at = time(o),
    )

    /**
     * Here location is optional, so a missing or partial one leaves it null; filename is required
     * alongside courierId and at.
     */
    fun parseProofPhoto(o: JSONObject) = ProofPhotoOp(
        courierId = text(o, "courierId"),
        courierName = optText(o, "courierName").orEmpty(),
        sessionId = optText(o, "sessionId"),
        streetName = optText(o, "streetName").orEmpty(),
        filename = text(o, "filename"),
        location = latLng(o.optJSONObject("location")),
        completionId = optText(o, "completionId"),
        streetId = optText(o, "streetId"),
        at = time(o),
    )

    /**
     * A JSON null, a missing key, and a blank or whitespace-only string all read as null. A
     * non-string value comes back in its string form through optString, so 42 becomes "42".
     */
    private fun optText(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }

    private fun text(o: JSONObject, key: String): String =
        optText(o, key) ?: throw MalformedOpException("$key is required")

    /**
     * Only a JSON number counts, so the string "123" is rejected. getLong truncates a fractional
     * number, so 12.9 becomes 12.
     */
    private fun time(o: JSONObject): Long =
        if (o.opt("at") is Number) o.getLong("at") else throw MalformedOpException("at is required")

    /**
     * Both coordinates must be numbers; a string coordinate or a missing key yields null, which
     * each caller treats as absent or rejects.
     */
    private fun latLng(o: JSONObject?): LatLng? {
        if (o == null || o.opt("lat") !is Number || o.opt("lng") !is Number) return null
        return LatLng(o.getDouble("lat"), o.getDouble("lng"))
    }

    /**
     * The nested map goes out as one plain value, with its at wrapped as FixTime so it is still
     * written as a timestamp.
     */
    private fun place(location: LatLng, accuracyM: Double?, at: Long): Map<String, Any?> =
        linkedMapOf("lat" to location.lat, "lng" to location.lng, "accuracyM" to accuracyM, "at" to FixTime(at))

    // ── street completion ───────────────────────────────────────────────

    /** `completionApplied` marks the counters as counted; a replay reads it and stops. */
    fun completionDoc(op: StreetCompletionOp, idempotencyKey: String, now: Long): Map<String, Fv> = linkedMapOf(
        "courierId" to Fv.Plain(op.courierId),
        "sessionId" to Fv.Plain(op.sessionId),
        "streetId" to Fv.Plain(op.streetId),
        "streetName" to Fv.Plain(op.streetName),
        "campaignId" to Fv.Plain(op.campaignId.ifBlank { null }),
        "completedAt" to Fv.Time(op.at),
        "idempotencyKey" to Fv.Plain(idempotencyKey),
        "completionApplied" to Fv.Plain(true),
        "updatedAt" to Fv.Time(now),
    )

    /**
     * Every field here is an overwrite, so replaying the same op writes the same values again.
     */
    fun streetCompletionUpdate(op: StreetCompletionOp, now: Long): Map<String, Fv> = linkedMapOf(
        "status" to Fv.Plain("completed"),
        "completedBy" to Fv.Plain(op.courierId),
        "completedAt" to Fv.Time(op.at),
        "updatedAt" to Fv.Time(now),
    )

    /**
     * The increment has no guard of its own; a replay would add again unless completionApplied on
     * the completion doc is checked first.
     */
    fun courierCompletionUpdate(op: StreetCompletionOp, now: Long): Map<String, Fv> = linkedMapOf(
        "streetsCompleted" to Fv.Increment(1),
        "lastCompletionAt" to Fv.Time(op.at),
        "updatedAt" to Fv.Time(now),
    )

    fun campaignRollupUpdate(op: StreetCompletionOp): Map<String, Fv> = linkedMapOf(
        "completedStreets" to Fv.Increment(1),
        "completedStreetIds" to Fv.ArrayUnion(listOf(op.streetId)),
    )

    /**
     * The create form puts campaignId in front of the update fields, so a new rollup doc carries
     * its id while an existing one gets only the increment and the union.
     */
    fun campaignRollupCreate(op: StreetCompletionOp): Map<String, Fv> =
        linkedMapOf<String, Fv>("campaignId" to Fv.Plain(op.campaignId)) + campaignRollupUpdate(op)

    // ── house delivery and location ping ────────────────────────────────

    /** A union, so a replayed delivery leaves the street as it was. */
    fun houseDeliveryUpdate(op: HouseDeliveryOp, now: Long): Map<String, Fv> = linkedMapOf(
        "deliveredHouses" to Fv.ArrayUnion(listOf(op.houseId)),
        "lastDeliveryAt" to Fv.Time(op.at),
        "updatedAt" to Fv.Time(now),
    )

    /**
     * Session and courier get the same lastLocation map; only the session gets updatedAt, and only
     * the courier gets lastSeenAt, taken from the fix time.
     */
    fun sessionPingUpdate(op: LocationPingOp, now: Long): Map<String, Fv> = linkedMapOf(
        "lastLocation" to Fv.Plain(place(op.location, op.accuracyM, op.at)),
        "updatedAt" to Fv.Time(now),
    )

    fun courierPingUpdate(op: LocationPingOp): Map<String, Fv> = linkedMapOf(
        "lastLocation" to Fv.Plain(place(op.location, op.accuracyM, op.at)),
        "lastSeenAt" to Fv.Time(op.at),
    )

    // ── proof photo ─────────────────────────────────────────────────────

    fun deliveryPhotoIndexDoc(op: ProofPhotoOp, url: String, idempotencyKey: String, now: Long): Map<String, Fv> =
        linkedMapOf(
            "courierId" to Fv.Plain(op.courierId),
            "courierName" to Fv.Plain(op.courierName),
            "sessionId" to Fv.Plain(op.sessionId),
            "streetId" to Fv.Plain(op.streetId),
            "streetName" to Fv.Plain(op.streetName),
            "completionId" to Fv.Plain(op.completionId),
            "filename" to Fv.Plain(op.filename),
            "url" to Fv.Plain(url),
            "location" to Fv.Plain(op.location?.let { linkedMapOf("lat" to it.lat, "lng" to it.lng) }),
            "takenAt" to Fv.Time(op.at),
            "uploadedAt" to Fv.Time(now),
            "idempotencyKey" to Fv.Plain(idempotencyKey),
        )

    /**
     * These are array unions, so reconciling the same URL twice leaves one copy.
     */
    fun completionPhotoReconcile(url: String): Map<String, Fv> = linkedMapOf(
        "photoUrls" to Fv.ArrayUnion(listOf(url)),
    )

    fun streetPhotoReconcile(url: String, now: Long): Map<String, Fv> = linkedMapOf(
        "photoUrls" to Fv.ArrayUnion(listOf(url)),
        "updatedAt" to Fv.Time(now),
    )
}
