/*
 * Checks two ways in from outside the page. View intents with the app's own scheme reach link
 * listeners, and OpenFile hands a web file to an app that can view it. Links are delivered through
 * newIntent on the running activity. File opens go through the bridge, and the package manager
 * shadow decides which activities resolve.
 */
package cz.garrania.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14 and 15: links handed to the running app, and files opened for the page. */
@RunWith(RobolectricTestRunner.class)
public class LinkAndFileTest {

  /**
   * A plain view intent with no type, like the one the system delivers for a tapped link.
   */
  private static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  @Test
  public void aLinkIsKeptForTheListenerAndOneFromHistoryIsNot() throws Exception {
    Host host = Host.start();
    // The manifest sends links of the app's scheme to MainActivity.
    assertEquals(MainActivity.class.getName(), host.activity.getPackageManager()
      .resolveActivity(view("cz.garrania.customer://order/41"), 0).activityInfo.name);
    // The link arrives before any listener exists, yet the listener gets it as its first event. So
    // a link that arrives early is held until a listener is added.
    host.controller.newIntent(view("cz.garrania.customer://order/41"));
    String listener = host.listen("link");
    assertEquals("cz.garrania.customer://order/41", host.events(listener, 1).get(0).getString("url"));

    host.controller.newIntent(view("cz.garrania.customer://order/42"));
    assertEquals("cz.garrania.customer://order/42", host.events(listener, 2).get(1).getString("url"));

    // An intent marked as launched from history is not passed on. The count stays at 2, checked
    // with a wait for 0 that returns after one looper run.
    host.controller.newIntent(view("cz.garrania.customer://order/43").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    assertEquals(2, host.events(listener, 0).size());
  }

  @Test
  public void openHandsTheFileToTheAppForItsType() throws Exception {
    Host host = Host.start();
    // An empty url is rejected before any intent is started.
    assertEquals("NO_URL", host.call("OpenFile", "open", "{url: ''}").getJSObject("error").getString("code"));
    String pdf = "https://example.org/ride-41.pdf";
    String options = "{url: '" + pdf + "', type: 'application/pdf'}";
    // With checkActivities on, nothing resolves the pdf intent yet, so the start throws and the
    // plugin answers NO_APP.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals("NO_APP", host.call("OpenFile", "open", options).getJSObject("error").getString("code"));

    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new android.content.pm.ActivityInfo();
    viewer.activityInfo.packageName = "org.example.pdf";
    viewer.activityInfo.name = "org.example.pdf.View";
    // The viewer is registered for an intent with the same data and type, so the typed intent the
    // plugin builds resolves to it.
    shadowOf(host.activity.getPackageManager())
      .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(pdf), "application/pdf"), viewer);
    assertTrue(host.call("OpenFile", "open", options).getBoolean("success"));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(pdf, started.getDataString());
    assertEquals("application/pdf", started.getType());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
