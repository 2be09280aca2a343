package ca.pelberex.app.shift

import ca.pelberex.app.movement.MovementDetector
import ca.pelberex.app.movement.MovementState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShiftModelTest {
  @Test
  fun aRecordRoundTripsThroughMiniJsonAndBrokenTextGivesNull() {
    val record = ShiftRecord(
      shiftId = "s \"1\" \\ é\n", courierId = "c1", campaignId = null, active = true, startedAtEpochMs = 1_700_000_000_000,
      accruedMs = 5, breakAccumMs = 6, onManualBreak = true, ckElapsedMs = 7, ckEpochMs = 8, endedAtEpochMs = null,
      anomalies = listOf(ShiftAnomaly.EPOCH_CLOCK_AFTER_REBOOT), ckBootCount = 12,
    )
    assertEquals(record, ShiftRecord.fromJson(record.toJson()))
    assertEquals(2.5, MiniJson.decode("""{"d":2.5}""")["d"])
    assertNull(ShiftRecord.fromJson("""{"startedAtEpochMs":1}"""))
    assertNull(ShiftRecord.fromJson("""{"shiftId":"s","startedAtEpochMs":1,"x":{"nested":true}}"""))
    assertNull(ShiftRecord.fromJson("""{"shiftId":"s","startedAtEpochMs":1} trailing"""))
  }

  @Test
  fun haversineGivesMetresOnTheEarth() {
    assertEquals(111_195.0, Geo.haversineM(45.0, -75.0, 46.0, -75.0), 5.0)
    assertEquals(0.0, Geo.haversineM(NativePosition(1.0, 2.0, 5.0, 0), NativePosition(1.0, 2.0, 5.0, 9)), 0.0)
  }

  @Test
  fun jitterInsideTheAccuracyIsNotMovement() {
    val detector = MovementDetector(startedAtMs = 0)
    for (i in 0 until 40) {
      val north = if (i % 2 == 0) 3 / 111_195.0 else -3 / 111_195.0
      detector.onSample(NativePosition(45.0 + north, -75.0, 8.0, i * 5_000L, 0.1))
    }
    assertEquals(0.0, detector.distanceM, 0.0)
    assertNotEquals(MovementState.MOVING, detector.state)
  }
}
