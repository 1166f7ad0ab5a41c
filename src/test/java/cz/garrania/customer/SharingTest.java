/*
 * Drives the sharing guard end to end through the bridge. sharingArm stores a session and posts an
 * ongoing notification and an alarm. The alarm and sharingCheck then decide between waiting,
 * halting and expiring. The stop paths remove the position watcher, post a stop to the server and
 * clear the stored session and sender key. A local HttpServer receives the stops and replies with
 * the status field. The guard's clock is moved by rewriting lastSuccess in the st_sharing_guard
 * preferences, and the state is read back with sharingState or SharingGuard.snapshot.
 */
package cz.garrania.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 9 to 13: the guard of the sharing of the position, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

  /**
   * The notification ids under which the test finds the ongoing notification and the notification
   * of an ended session.
   */
  private static final int RUNNING = 28351;
  private static final int ENDED = 28352;

  private Host host;
  private HttpServer server;
  /** What the server answers, and the stops that reached it: method, token and body */
  private volatile int status = 204;
  /**
   * The server's handler runs on its own thread. So this list is copy-on-write, and status is
   * volatile so the test's changes are seen there.
   */
  private final List<String> stops = new CopyOnWriteArrayList<>();

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, which session reads back for the stop address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/stop", exchange -> {
      stops.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Order-Token") + " "
        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Length -1 sends the headers with no response body; the exchange is recorded before the
      // reply.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    // A debug build, which may send the stop over http to this machine.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // The flag is set before the host starts, so the app is a debug build from its first call.
    host = Host.start();
  }

  @After
  public void stopServer() {
    // stop(0) closes the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  /**
   * Builds the options of sharingArm: the stop address on the local server, the ids and keys that
   * the stop and the storage use, the end in milliseconds, and the texts of both notifications.
   */
  private String session(String watcherId, long endsAt) {
    return "{stopUrl: 'http://127.0.0.1:" + server.getAddress().getPort() + "/stop', watcherId: '" + watcherId + "', token: 't0k', sessionId: 's1',"
      + " senderKey: 'k1', storageKey: 'order-1', endsAt: " + endsAt + ", title: 'Sdílíte polohu',"
      + " text: 'Řidič vidí, kde jste', stopLabel: 'Zastavit sdílení', endedTitle: 'Sdílení skončilo',"
      + " endedText: 'Poloha se už neposílá'}";
  }

  /** Arms a session that ends in an hour, with no watcher of positions. */
  private long arm() throws Exception {
    long endsAt = System.currentTimeMillis() + Duration.ofHours(1).toMillis();
    assertTrue(host.call("sharingArm", session("w0", endsAt)).getBoolean("success"));
    return endsAt;
  }

  /** Lets the app see the position and adds a watcher of it, as the page does; gives its id. */
  private String watch() {
    shadowOf(RuntimeEnvironment.getApplication())
      .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(host.activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
    // The watcher is added as the page does, through the geolocation plugin. Its call stays saved
    // while it watches, so waiting for the saved call means the watcher is live.
    String watcher = host.send("BackgroundGeolocation", "addWatcher", "{}");
    Host.until(() -> host.activity.getBridge().getSavedCall(watcher) != null);
    return watcher;
  }

  private String phase() {
    // Reads the phase as sharingState reports it, for example running, halted, stopping or none.
    return host.data("sharingState", "{}").getString("phase");
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(host.activity.getSystemService(NotificationManager.class));
  }

  private ShadowAlarmManager alarms() {
    return shadowOf(host.activity.getSystemService(AlarmManager.class));
  }

  private void lastReportMinutesAgo(int minutes) {
    // Writes the guard's stored time of the last successful report directly, moving it back by the
    // given minutes.
    host.activity.getSharedPreferences("st_sharing_guard", Context.MODE_PRIVATE).edit()
      .putLong("lastSuccess", System.currentTimeMillis() - Duration.ofMinutes(minutes).toMillis()).commit();
  }

  @Test
  public void armPostsTheOngoingNotificationAndSetsTheAlarm() throws Exception {
    // Options without the stop address and the texts are rejected with BAD_SESSION.
    assertEquals("BAD_SESSION", host.error("sharingArm", "{watcherId: 'w0', token: 't0k', sessionId: 's1',"
      + " senderKey: 'k1', storageKey: 'order-1', endsAt: 1900000000000}"));
    long before = System.currentTimeMillis();
    long endsAt = arm();

    JSObject state = host.data("sharingState", "{}");
    assertEquals("running", state.getString("phase"));
    assertEquals("s1", state.getString("sessionId"));
    assertEquals("w0", state.getString("watcherId"));
    assertEquals(endsAt, state.getLong("endsAt"));
    assertEquals("cs", state.getString("locale"));
    assertEquals("t0k", state.getString("token"));
    assertEquals("k1", state.getString("senderKey"));
    assertEquals("order-1", state.getString("storageKey"));

    Notification running = notifications().getNotification(RUNNING);
    // The ongoing notification uses the geolocation plugin's channel.
    assertEquals("com.equimaps.capacitor_background_geolocation", running.getChannelId());
    assertEquals("Sdílíte polohu", running.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Řidič vidí, kde jste", running.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Zastavit sdílení", running.actions[0].title);
    assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The next look is ALARM_STEP_MS after arming: sooner than the silence limit and the end.
    long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
    // The exact arming moment is not known, so the alarm time is bracketed by the step added to
    // the time before and after arming.
    assertTrue(at >= before + SharingRules.ALARM_STEP_MS && at <= System.currentTimeMillis() + SharingRules.ALARM_STEP_MS);

    // Dismissed, it comes back; sharingShow shows it too.
    host.activity.getSystemService(NotificationManager.class).cancel(RUNNING);
    // Sending the delete intent plays out the user's dismissal. The app posts the notification
    // again, which the wait below checks.
    running.deleteIntent.send();
    Host.until(() -> notifications().getNotification(RUNNING) != null);
    assertEquals("Sdílíte polohu", notifications().getNotification(RUNNING).extras.getString(Notification.EXTRA_TITLE));
    host.activity.getSystemService(NotificationManager.class).cancel(RUNNING);
    host.call("sharingShow", "{}");
    assertEquals("Sdílíte polohu", notifications().getNotification(RUNNING).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void theWatchdogHaltsASilentSessionAndTheAlarmExpiresItsEnd() throws Exception {
    String listener = host.listen("sharingEnded");
    arm();
    // The alarm of a session that waits sets the next one.
    ShadowAlarmManager.ScheduledAlarm first = alarms().peekNextScheduledAlarm();
    // fireAlarm runs the alarm's action, and the next alarm is set asynchronously, hence the wait.
    alarms().fireAlarm(first);
    Host.until(() -> alarms().peekNextScheduledAlarm() != null);
    assertTrue(alarms().peekNextScheduledAlarm().getTriggerAtMs() >= first.getTriggerAtMs());

    // The clock of the guard as it stands 11 minutes after the last report; a report restarts it.
    lastReportMinutesAgo(11);
    // sharingReported marks a report now, so the check that follows finds a fresh report and the
    // session stays running.
    host.call("sharingReported", "{}");
    host.call("sharingCheck", "{}");
    assertEquals("running", phase());
    lastReportMinutesAgo(11);
    // With no new report, 11 minutes of silence pass the limit. The check halts the session, posts
    // the ended notification and sends a sharingEnded event with reason silent.
    host.call("sharingCheck", "{}");
    assertEquals("Sdílení skončilo",
      notifications().getNotification(ENDED).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("halted", phase());
    assertEquals("silent", host.events(listener, 1).get(0).getString("reason"));

    long endsAt = System.currentTimeMillis() + Duration.ofMinutes(30).toMillis();
    // Moving the end of a halted session moves its alarm to that moment, as nextAlarm gives the
    // end for HALTED.
    host.call("sharingEndsAt", "{at: " + endsAt + "}");
    assertEquals(endsAt, host.data("sharingState", "{}").getLong("endsAt"));
    assertEquals(endsAt, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    // Without at, sharingEndsAt still answers with success.
    assertTrue(host.call("sharingEndsAt", "{}").getBoolean("success"));

    // The end moved to a moment ago, and its alarm goes off.
    host.call("sharingEndsAt", "{at: " + (System.currentTimeMillis() - 1) + "}");
    // Firing the alarm after the end expires the session. The event carries sessionId and
    // storageKey, and the state drops to none with the token gone and no alarm left.
    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    JSObject expired = host.events(listener, 2).get(1);
    assertEquals("expired", expired.getString("reason"));
    assertEquals("s1", expired.getString("sessionId"));
    assertEquals("order-1", expired.getString("storageKey"));
    JSObject state = host.data("sharingState", "{}");
    assertEquals("none", state.getString("phase"));
    assertFalse(state.has("token"));
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void stopRemovesTheWatcherAndTellsTheServerUntilItAnswers() throws Exception {
    // The watcher is added before arming so that its callback id can go into the session as
    // watcherId.
    String watcher = watch();
    assertNotNull(host.activity.getBridge().getSavedCall(watcher));
    String listener = host.listen("sharingEnded");
    // The sender key is stored under the session's storageKey so the test can see the stop clear
    // it.
    host.call("writeProtected", "{key: 'order-1', value: 'k1'}");
    host.call("sharingArm", session(watcher, System.currentTimeMillis() + 3_600_000));

    // 503 does not count as answered, so the stop stays pending.
    status = 503;
    host.call("sharingStop", "{}");
    // Removing the watcher happens asynchronously, hence the wait before the check.
    Host.until(() -> host.activity.getBridge().getSavedCall(watcher) == null);
    assertNull(host.activity.getBridge().getSavedCall(watcher));
    assertEquals("stopped", host.events(listener, 1).get(0).getString("reason"));
    assertNull(notifications().getNotification(RUNNING));
    assertFalse(host.data("readProtected", "{}").getJSObject("values").has("order-1"));
    // The stop is a POST with the token in X-Order-Token and a JSON body of sessionId and
    // senderKey.
    assertEquals(List.of("POST t0k {\"sessionId\":\"s1\",\"senderKey\":\"k1\"}"), stops);
    // After an unanswered stop the phase is stopping, while the watcher, the notification and the
    // key are already gone.
    assertEquals("stopping", phase());

    status = 204;
    // stops is checked right after this call, so the retry's request reaches the server before
    // sharingRetryStop answers. 204 counts as answered, so the session ends.
    host.call("sharingRetryStop", "{}");
    assertEquals(2, stops.size());
    assertEquals("none", phase());
  }

  @Test
  public void theStopButtonStopsAndAnAddressNotAllowedClearsWithoutARequest() throws Exception {
    arm();
    // The first action of the notification is the stop button. Sending its intent stops the
    // session outside the bridge, so the state is read directly with SharingGuard.snapshot.
    notifications().getNotification(RUNNING).actions[0].actionIntent.send();
    Host.until(() -> SharingGuard.snapshot(host.activity).phase() == SharingRules.Phase.NONE);
    assertEquals(1, stops.size());

    // A release build sends the stop over https only.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    arm();
    host.call("sharingStop", "{}");
    assertEquals("none", phase());
    assertEquals(1, stops.size());
  }

  @Test
  public void endKeepsTheSenderKeyOnlyWhenAskedAndReleaseHalts() throws Exception {
    host.call("writeProtected", "{key: 'order-1', value: 'k1'}");
    arm();
    // keepKey true leaves the sender key stored under the storage key. Without it, the key is
    // removed.
    host.call("sharingEnd", "{keepKey: true}");
    assertEquals("none", phase());
    assertEquals("k1", host.data("readProtected", "{}").getJSObject("values").getString("order-1"));
    arm();
    host.call("sharingEnd", "{}");
    assertFalse(host.data("readProtected", "{}").getJSObject("values").has("order-1"));

    arm();
    // sharingRelease halts the session instead of clearing it.
    host.call("sharingRelease", "{}");
    assertEquals("halted", phase());
  }

  @Test
  public void comingBackShowsTheNotificationAndLeavingHaltsOrClears() throws Exception {
    String listener = host.listen("sharingResume");
    arm();
    // The notification is cancelled so the check can see the resume post it again and send one
    // sharingResume event.
    host.activity.getSystemService(NotificationManager.class).cancel(RUNNING);
    host.controller.pause().resume();
    assertEquals("Sdílíte polohu", notifications().getNotification(RUNNING).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, host.events(listener, 1).size());

    // Destroying the screen of a running session halts the session rather than ending it.
    host.controller.pause().stop().destroy();
    assertEquals(SharingRules.Phase.HALTED, SharingGuard.snapshot(host.activity).phase());

    // A session that is over is cleared.
    host = Host.start();
    // A session armed with an end already past is cleared when the screen goes away.
    host.call("sharingArm", session("w0", System.currentTimeMillis() - 1));
    host.controller.pause().stop().destroy();
    assertEquals(SharingRules.Phase.NONE, SharingGuard.snapshot(host.activity).phase());

    // An older screen that goes away after a newer one started clears a session that is over,
    // and its watcher goes too.
    Host older = Host.start();
    host = Host.start();
    String watcher = watch();
    host.call("sharingArm", session(watcher, System.currentTimeMillis() - 1));
    // The older screen's teardown acts on the shared guard state: it clears the expired session
    // and removes the watcher held by the newer screen's bridge.
    older.controller.pause().stop().destroy();
    assertEquals(SharingRules.Phase.NONE, SharingGuard.snapshot(host.activity).phase());
    Host.until(() -> host.activity.getBridge().getSavedCall(watcher) == null);
    assertNull(host.activity.getBridge().getSavedCall(watcher));
  }
}
