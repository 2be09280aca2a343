package ca.pelberex.app.queue

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueRulesTest {
  @Test
  fun onlyPassingTroubleIsRetried() {
    for (signal in listOf(
      FailureSignal("io", null, "timeout"),
      FailureSignal("firestore", "UNAVAILABLE", "down"),
      FailureSignal("storage", "ERROR_RETRY_LIMIT_EXCEEDED", "slow"),
    )) assertTrue(signal.toString(), ErrorClassifier.toOutcome(signal) is UploadOutcome.Transient)
    for (signal in listOf(
      FailureSignal("firestore", "NOT_FOUND", "gone"),
      FailureSignal("firestore", "PERMISSION_DENIED", "no"),
      FailureSignal("local", "MALFORMED_PAYLOAD", "bad"),
    )) assertTrue(signal.toString(), ErrorClassifier.toOutcome(signal) is UploadOutcome.Permanent)
  }

  @Test
  fun unknownKindsAndMissingRequiredFieldsAreMalformed() {
    assertEquals(OpKind.PROOF_PHOTO, OpKind.fromWire("proofPhoto"))
    assertThrows(MalformedOpException::class.java) { OpKind.fromWire("parcel") }
    assertThrows(MalformedOpException::class.java) {
      OpShapes.parseHouseDelivery(JSONObject("""{"streetId":"s","houseId":"1","at":1}"""))
    }
    assertThrows(MalformedOpException::class.java) {
      OpShapes.parseLocationPing(JSONObject("""{"courierId":"c","at":1,"location":{"lat":1}}"""))
    }
    assertEquals("", OpShapes.parseStreetCompletion(JSONObject("""{"courierId":"c","at":1}""")).campaignId)
  }

  @Test
  fun docIdsAreFirestoreSafeAndDistinct() {
    assertEquals("op-1_a", IdempotentIds.docId("op-1_a"))
    val slashed = IdempotentIds.docId("a/b")
    assertTrue(slashed.matches(Regex("[A-Za-z0-9_-]+")))
    assertNotEquals(IdempotentIds.docId("a_b"), slashed)
    assertNotEquals("__x__", IdempotentIds.docId("__x__"))
  }
}
