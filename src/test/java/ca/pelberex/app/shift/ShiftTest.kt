/*
 * Shifts as the web runs them through the plugin, with the location service fed by simulated GPS.
 */
package ca.pelberex.app.shift

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import ca.pelberex.app.Host
import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.diag.GpsStats
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShiftTest {
  private val app = RuntimeEnvironment.getApplication()
  private val looper get() = shadowOf(Looper.getMainLooper())

  private fun state(activity: android.app.Activity): JSONObject = Host.call(activity, "getShiftState").resolved!!

  @Test
  fun aWalkedShiftCountsTimeDistanceAndFixesAndOutlivesTheProcess() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val activity = Host.start().get()

    assertNotNull(Host.call(activity, "startShift", """{"shiftId":"s1"}""").rejected)
    assertNotNull(Host.call(activity, "startShift", """{"shiftId":"s1","courierId":"c1"}""").resolved)
    val service = Robolectric.buildService(ShiftLocationService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    assertTrue(ShiftLocationService.instance === service)

    // Sixty fixes, five seconds and five metres apart, walking north.
    val t0 = System.currentTimeMillis()
    for (i in 0 until 60) {
      looper.idleFor(Duration.ofSeconds(5))
      shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 45.0 + i * 5 / 111_195.0
        longitude = -75.0
        accuracy = 5f
        speed = 1f
        time = t0 + i * 5_000L
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
      })
      looper.idle()
    }
    val walking = state(activity)
    assertTrue(walking.getBoolean("active"))
    assertTrue(walking.getLong("wallClockMs") >= 300_000)
    assertTrue(walking.getDouble("distanceM") > 100)
    assertEquals(60L, GpsStats.fixes)
    assertTrue(Diagnostics.snapshot(app).getJSONObject("shift").getBoolean("active"))

    Host.call(activity, "setManualBreak", """{"onBreak":true}""")
    looper.idleFor(Duration.ofMinutes(2))
    val onBreak = state(activity)
    assertTrue(onBreak.getBoolean("paused"))
    assertEquals(walking.getLong("wallClockMs").toDouble(), onBreak.getLong("wallClockMs").toDouble(), 1_000.0)

    val ended = Host.call(activity, "endShift").resolved!!
    assertFalse(ended.getBoolean("active"))
    assertFalse(ended.isNull("endedAt"))

    // A new process: only what was saved is left.
    val saved = app.getSharedPreferences("pelberex_shift", Context.MODE_PRIVATE).getString("record", null)!!
    assertEquals(ended.getLong("endedAt"), ShiftRecord.fromJson(saved)!!.endedAtEpochMs)
    GpsStats.reset()
    assertEquals(60L, Diagnostics.snapshot(app).getJSONObject("gps").getLong("fixes"))
  }

  @Test
  fun aRecordAnchoredOnAnotherBootKeepsTimeFromTheEpochClockAndASecondStartSupersedesIt() {
    val now = System.currentTimeMillis()
    val record = ShiftRecord(
      shiftId = "old", courierId = "c1", campaignId = null, active = true, startedAtEpochMs = now - 600_000,
      accruedMs = 540_000, breakAccumMs = 0, onManualBreak = false, ckElapsedMs = 9_999_999_999,
      ckEpochMs = now - 60_000, endedAtEpochMs = null, anomalies = emptyList(), ckBootCount = 41,
    )
    app.getSharedPreferences("pelberex_shift", Context.MODE_PRIVATE).edit().putString("record", record.toJson()).commit()
    val activity = Host.start().get()

    val state = state(activity)
    assertTrue(state.getLong("wallClockMs") >= 600_000)
    assertEquals("EPOCH_CLOCK_AFTER_REBOOT", state.getJSONArray("anomalies").getString(0))

    Host.call(activity, "startShift", """{"shiftId":"new","courierId":"c1"}""")
    assertEquals("new", state(activity).getString("shiftId"))
    val superseded = Diagnostics.log(app).events().last { it.kind == "shiftSuperseded" }
    assertEquals("old", superseded.fields["shiftId"])
  }
}
