package cz.garrania.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the start of the app and its back key. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startMakesTheChannelsAndTheBridgeWithItsPlugins() {
    Host host = Host.start();
    NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
    NotificationChannel ride = manager.getNotificationChannel("ride");
    assertEquals(host.activity.getString(R.string.channel_ride), ride.getName());
    assertEquals(host.activity.getString(R.string.channel_ride_about), ride.getDescription());
    NotificationChannel chat = manager.getNotificationChannel("chat");
    assertEquals(host.activity.getString(R.string.channel_chat), chat.getName());
    assertEquals(host.activity.getString(R.string.channel_chat_about), chat.getDescription());
    for (String plugin : new String[] {"CustomerDevice", "OpenFile", "BackgroundGeolocation"}) {
      assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
    }
    assertEquals("https://localhost", shadowOf(host.webView()).getLastLoadedUrl());
  }

  @Test
  public void backGoesBackInTheHistoryAndElseMovesTheTaskBack() {
    Host host = Host.start();
    Host.Web web = (Host.Web) shadowOf(host.webView());
    web.pushEntryToHistory("https://localhost/");
    web.pushEntryToHistory("https://localhost/order");
    host.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, web.getGoBackInvocations());

    // Once going back is off, the count must stay at 1, which shows goBack was skipped.
    // isFinishing must stay false, which shows the press did not finish the activity.
    web.setCanGoBack(false);
    host.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(host.activity.isFinishing());
  }
}
