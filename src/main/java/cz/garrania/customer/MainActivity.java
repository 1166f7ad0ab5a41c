/*
 * Makes the notification channels, registers both plugins before the bridge starts in
 * super.onCreate, and maps the back action to web history.
 */
package cz.garrania.customer;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import cz.garrania.common.OpenFilePlugin;

/**
 * The activity of the customer.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The channels must stand before the first notification is posted.
    CustomerChannels.ensure(this);
    registerPlugin(CustomerDevicePlugin.class);
    registerPlugin(OpenFilePlugin.class);
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(
      this,
      new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          if (getBridge() != null && getBridge().getWebView().canGoBack()) {
            getBridge().getWebView().goBack();
          } else {
            // With no page left to go back to, the task goes to the background instead of
            // finishing, so the activity is not destroyed and the sharing is not told the app
            // closed.
            moveTaskToBack(true);
          }
        }
      });
  }

}
