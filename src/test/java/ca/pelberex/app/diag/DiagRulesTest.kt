package ca.pelberex.app.diag

import android.app.ApplicationExitInfo
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagRulesTest {
  private val dir = Files.createTempDirectory("diag").toFile()

  @Test
  fun aFileLineStoreKeepsLinesInOrderAndReplacesThemWhole() {
    val store = FileLineStore(dir.resolve("d/events.jsonl"))
    assertEquals(emptyList<String>(), store.readAll())
    store.append("a")
    store.append("b")
    store.replaceAll(listOf("c"))
    store.append("d")
    assertEquals(listOf("c", "d"), store.readAll())
    assertEquals(listOf("events.jsonl"), dir.resolve("d").list()!!.toList())
  }

  @Test
  fun theDiaryKeepsTheNewestAndRemovesOnlyWhatWasSent() {
    val log = DiagLog(FileLineStore(dir.resolve("events.jsonl")), cap = 3)
    (1..4).forEach { log.record(DiagEvent("k$it", it.toLong())) }
    assertEquals(listOf("k2", "k3", "k4"), log.events().map { it.kind })
    val sent = log.lines().takeLast(1)
    log.record(DiagEvent("k4", 4))
    log.removeSent(sent)
    assertEquals(listOf("k3", "k4"), log.events().map { it.kind })
  }

  @Test
  fun exitRecordsAreTakenOnceOldestFirstWithTheReasonByName() {
    fun exit(at: Long, reason: Int) = ExitRecord(at, reason, 0, 100, 1, 2, "killed at 45.123456,-75.654321")
    val unseen = ExitReasons.unseen(listOf(exit(30, ApplicationExitInfo.REASON_ANR), exit(10, 1), exit(20, 99)), 10)
    assertEquals(listOf(20L, 30L), unseen.map { it.timestamp })
    val event = ExitReasons.toEvent(unseen.last())
    assertEquals("exit", event.kind)
    assertEquals("ANR", event.fields["reason"])
    assertEquals("killed at <n>,<n>", event.fields["description"])
    assertEquals("UNKNOWN_99", ExitReasons.toEvent(unseen.first()).fields["reason"])
    assertEquals("UNKNOWN_9", LocationPowerSave.name(9))
  }

  @Test
  fun aWebStoreCountsAsLostOnlyWhenItHadContent() {
    fun stat(exists: Boolean, bytes: Long) = WebStorageWatch.DirStat(exists, bytes, 1, null)
    val idb = stat(true, 64)
    assertFalse(WebStorageWatch.shouldRecord(stat(true, 0), stat(false, 0), idb, idb))
    assertTrue(WebStorageWatch.shouldRecord(stat(true, 0), stat(true, 0), idb, stat(false, 0)))
  }
}
