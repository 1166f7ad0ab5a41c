/*
 * Drives the CustomerDevice plugin through the page's side of the bridge and checks the answers
 * the page would get. Each test starts a fresh Host and changes the device through Robolectric
 * shadows: permissions, the app's notification switch and whether activities resolve. It then
 * reads back what the plugin reports. A permission request is finished by replaying the dialog's
 * result on the activity, and its answer is read from the original callback id.
 */
package cz.garrania.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4 to 8: notification permission, push support, alert sound, app settings and print. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

  /**
   * Reads data.state from the single answer of a call with empty options. Host.call fails the test
   * if the method answers more or less than once.
   */
  private static String state(Host host, String method) {
    return host.call(method, "{}").getJSObject("data").getString("state");
  }

  @Test
  public void notificationStateFollowsThePermissionAndTheAppSwitch() {
    Host host = Host.start();
    // The states are checked in this order: no grant gives prompt, a grant gives granted, and a
    // grant with the app's notifications switched off gives denied. So the switch is checked on
    // top of the permission.
    assertEquals("prompt", state(host, "notifications"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("granted", state(host, "notifications"));
    shadowOf(host.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertEquals("denied", state(host, "notifications"));
  }

  @Test
  public void requestNotificationsAnswersAfterTheDialog() {
    Host host = Host.start();
    String callback = host.send("CustomerDevice", "requestNotifications", "{}");
    // The request is made asynchronously, so the main looper is run until the activity has
    // recorded it.
    Host.until(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
    // The permission is granted on the application before the dialog's result is replayed, so any
    // check of the permission made after the result also sees it granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
      new int[] {PackageManager.PERMISSION_GRANTED});
    // The answer comes on the callback id of the first send, after the replayed result, not on a
    // new call.
    assertEquals("granted", host.answers(callback, 1).get(0).getJSObject("data").getString("state"));
  }

  @Test
  public void pushSupportAlertAndPrint() throws Exception {
    Host host = Host.start();
    JSObject push = host.call("pushSupport", "{}").getJSObject("data");
    // The Robolectric device reports both push backends as unavailable.
    assertFalse(push.getBoolean("firebase"));
    assertFalse(push.getBoolean("playServices"));

    assertTrue(host.call("playAlert", "{}").getBoolean("success"));

    assertTrue(host.call("print", "{}").getBoolean("success"));
    // Host.Printing keeps only the names of jobs handed over with an adapter, so this checks that
    // one job with that name reached the print service.
    assertEquals(List.of("Just Like Taxi!"), Host.Printing.jobs);
  }

  @Test
  public void appSettingsOpenOrAnswerNoSettings() throws Exception {
    Host host = Host.start();
    assertTrue(host.call("openAppSettings", "{}").getBoolean("success"));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    // The settings screen is addressed by a package: URI made from the app's own id.
    assertEquals("package:cz.garrania.customer", started.getDataString());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // With checkActivities on, starting an intent that nothing resolves throws, and the plugin
    // answers that with NO_SETTINGS.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals("NO_SETTINGS", host.error("openAppSettings", "{}"));
  }
}
