/*
 * Checks the renderer death policy against a sequence of death times in milliseconds.
 */
package ca.pelberex.app

import ca.pelberex.app.RendererRecoveryPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class RendererRecoveryPolicyTest {
  @Test
  fun deathsBackOffGiveUpAtTheCapAndAreForgottenOutsideTheWindow() {
    val policy = RendererRecoveryPolicy()
    assertEquals(Decision.Recreate(0), policy.onDeath(0))
    assertEquals(Decision.Recreate(1_000), policy.onDeath(30_000))
    // The third death inside the window gives up.
    assertEquals(Decision.GiveUp(3), policy.onDeath(60_000))
    // Just over five minutes later the count starts over.
    assertEquals(Decision.Recreate(0), policy.onDeath(60_000 + 5 * 60_000 + 1))
  }
}
