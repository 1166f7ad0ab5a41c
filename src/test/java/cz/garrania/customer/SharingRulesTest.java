/*
 * Checks the pure rules behind the sharing guard, with no device. decide picks an action from the
 * phase and four more values; nextAlarm picks when to look again; addressAllowed limits where a
 * stop may be sent; and stopAnswered tells which HTTP statuses count as answered. Times are
 * milliseconds, and the cases set the current time, the end and the last report to 0, HOUR or
 * values near the limits.
 */
package cz.garrania.customer;

import static cz.garrania.customer.SharingRules.ALARM_STEP_MS;
import static cz.garrania.customer.SharingRules.Decision.EXPIRE;
import static cz.garrania.customer.SharingRules.Decision.HALT;
import static cz.garrania.customer.SharingRules.Decision.NOTHING;
import static cz.garrania.customer.SharingRules.Decision.WAIT;
import static cz.garrania.customer.SharingRules.Phase.HALTED;
import static cz.garrania.customer.SharingRules.Phase.NONE;
import static cz.garrania.customer.SharingRules.Phase.RUNNING;
import static cz.garrania.customer.SharingRules.Phase.STOPPING;
import static cz.garrania.customer.SharingRules.SILENT_LIMIT_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the guard of the sharing rests on. */
public class SharingRulesTest {

  /**
   * One hour in milliseconds. It lies after both the silence limit and the alarm step, as the
   * running cases show.
   */
  private static final long HOUR = 3_600_000;

  @Test
  public void decideExpiresAtTheEndInEveryPhaseAndHaltsOnlyASilentRunningSession() {
    assertEquals(NOTHING, SharingRules.decide(NONE, HOUR, 0, 0, false));
    for (SharingRules.Phase phase : new SharingRules.Phase[] {RUNNING, HALTED, STOPPING}) {
      // With the time equal to the end, every phase but NONE expires, so the end is inclusive.
      assertEquals(EXPIRE, SharingRules.decide(phase, HOUR, HOUR, HOUR, true));
    }
    // One millisecond before the end, a halted or stopping session waits. Only a running one is
    // halted.
    assertEquals(WAIT, SharingRules.decide(HALTED, HOUR - 1, HOUR, 0, false));
    assertEquals(WAIT, SharingRules.decide(STOPPING, HOUR - 1, HOUR, 0, false));
    // A running session whose last argument is false halts even though its last report is at the
    // current time.
    assertEquals(HALT, SharingRules.decide(RUNNING, 1000, HOUR, 1000, false));
    // The silence limit is inclusive: a last report at 0 with the time at SILENT_LIMIT_MS halts,
    // and one millisecond less waits.
    assertEquals(HALT, SharingRules.decide(RUNNING, SILENT_LIMIT_MS, HOUR, 0, true));
    assertEquals(WAIT, SharingRules.decide(RUNNING, SILENT_LIMIT_MS - 1, HOUR, 0, true));
  }

  @Test
  public void nextAlarmIsTheEarliestDueMomentWhileRunningAndElseTheEnd() {
    assertEquals(ALARM_STEP_MS, SharingRules.nextAlarm(RUNNING, 0, HOUR, 0));
    // The earliest due moment wins. Here the silence deadline, the last report -1000 plus
    // SILENT_LIMIT_MS, comes before the step after 9 minutes and before the end.
    assertEquals(SILENT_LIMIT_MS - 1000, SharingRules.nextAlarm(RUNNING, 9 * 60_000, HOUR, -1000));
    // An end one minute away comes before the step, so the end is the alarm.
    assertEquals(60_000, SharingRules.nextAlarm(RUNNING, 0, 60_000, 0));
    // Halted and stopping sessions only wait for their end.
    assertEquals(HOUR, SharingRules.nextAlarm(HALTED, 0, HOUR, 0));
    assertEquals(HOUR, SharingRules.nextAlarm(STOPPING, 0, HOUR, 0));
  }

  @Test
  public void onlyHttpsIsAllowedOutsidePairing() {
    assertTrue(SharingRules.addressAllowed("https://api.example.org/stop", false));
    // Plain http passes only when the second argument is true. ftp and null are refused either
    // way.
    assertFalse(SharingRules.addressAllowed("http://127.0.0.1/stop", false));
    assertTrue(SharingRules.addressAllowed("http://127.0.0.1/stop", true));
    assertFalse(SharingRules.addressAllowed("ftp://example.org/stop", true));
    assertFalse(SharingRules.addressAllowed(null, true));
  }

  @Test
  public void aStopIsAnsweredByAnyStatusFrom200To499ButTimeoutAndTooManyRequests() {
    // Statuses from 200 to 499 count as answered except 408 and 429. Those two, 0, anything under
    // 200 and 500 or above leave the stop unanswered.
    for (int status : new int[] {200, 204, 404, 499}) assertTrue(String.valueOf(status), SharingRules.stopAnswered(status));
    for (int status : new int[] {0, 199, 408, 429, 500, 503}) assertFalse(String.valueOf(status), SharingRules.stopAnswered(status));
  }
}
