/*
 * Starts MainActivity under Robolectric and plays the page's side of the Capacitor bridge against
 * it. send posts a message to the androidBridge JavaScript interface as the page's script would.
 * The Web shadow keeps every script the bridge evaluates back into a static list, where answers
 * finds the fromNative messages for a callback id. until pumps the main looper so that
 * asynchronous answers, events and permission results land. start must come first in each test,
 * because it clears the static lists and sets up the key store, the WebView package and the
 * position service before the activity is built.
 */
package cz.garrania.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.equimaps.capacitor_background_geolocation.BackgroundGeolocationService;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as a phone runs it: MainActivity started under Robolectric, with what the device
 * brings (its WebView provider, key store and print service), and the page's side of the bridge,
 * which calls the plugins as `window.Capacitor.Plugins` does and reads their answers.
 */
final class Host {

  /**
   * Kept so tests can drive the lifecycle of the same activity, such as newIntent, pause, stop and
   * destroy.
   */
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final MessageHandler bridge;
  /**
   * Source of callback ids. Within one Host they go 1, 2, 3, and each new Host starts again at 1.
   */
  private int nextCallback;

  private Host(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    // The bridge registers its message handler on the WebView under androidBridge. The shadow
    // keeps it, so postMessage can be called directly without running any page script.
    this.bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
  }

  /** Starts MainActivity on a device that has a key store and the position service. */
  static Host start() {
    // Both lists are static, so without clearing them, answers and print jobs of an earlier test
    // would match this test's callback ids and job checks.
    Web.scripts.clear();
    Printing.jobs.clear();
    // Security.addProvider ignores a provider whose name is already installed, so the old one is
    // removed first. Otherwise the stub would not take its place.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new stubs.AndroidKeyStore());
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    // Gives the shadow a current WebView package, which it otherwise lacks, for code that asks for
    // it while the activity starts.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Android binds the position plugin's service to the plugin that asks for it.
    BackgroundGeolocationService service = Robolectric.setupService(BackgroundGeolocationService.class);
    // Registering the binder makes a bindService to that component connect to this service
    // instance instead of finding nothing to bind.
    shadowOf(RuntimeEnvironment.getApplication())
      .setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class),
        service.onBind(new Intent()));
    // setup runs create, start, resume and visible, so the bridge and its WebView exist when the
    // constructor looks up the interface.
    return new Host(Robolectric.buildActivity(MainActivity.class).setup());
  }

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Sends a call as the page does, and gives its callback id. */
  String send(String plugin, String method, String options) {
    // Pre-increment, so the first id is "1".
    String id = String.valueOf(++nextCallback);
    try {
      // The message has the shape the page's script posts. options is parsed from the given text,
      // so malformed JSON fails here rather than in the plugin.
      bridge.postMessage(new JSObject()
        .put("callbackId", id)
        .put("pluginId", plugin)
        .put("methodName", method)
        .put("options", new JSObject(options))
        .toString());
    } catch (JSONException exception) {
      // Malformed options are a mistake in the test, reported together with the text that failed
      // to parse.
      throw new IllegalArgumentException(options, exception);
    }
    return id;
  }

  /** Calls a method of CustomerDevice and gives its one answer. */
  JSObject call(String method, String options) {
    return call("CustomerDevice", method, options);
  }

  JSObject call(String plugin, String method, String options) {
    // Waits for one answer. If none comes within the wait, the list is empty and the assertion
    // fails with the plugin and method name.
    List<JSObject> answers = answers(send(plugin, method, options), 1);
    // This also catches a method that answered twice before the wait ended, since answers returns
    // every match.
    assertEquals(plugin + "." + method + " answers once", 1, answers.size());
    return answers.get(0);
  }

  /** The data that a call resolves with. */
  JSObject data(String method, String options) {
    return call(method, options).getJSObject("data");
  }

  /** Adds a listener for an event of CustomerDevice, as the page does, and gives its callback id. */
  String listen(String event) {
    // The event name is put into the options text as it is, so it must not contain a quote.
    String id = send("CustomerDevice", "addListener", "{eventName: '" + event + "'}");
    // addListener keeps its call saved instead of resolving it. Waiting for the saved call makes
    // sure the listener is in place before the test triggers events.
    until(() -> activity.getBridge().getSavedCall(id) != null);
    return id;
  }

  /** The data of the events that reached a listener, once there are `count` of them. */
  List<JSObject> events(String listener, int count) {
    List<JSObject> events = new ArrayList<>();
    // Each event arrives as a fromNative message on the listener's callback id, with its payload
    // under data.
    for (JSObject answer : answers(listener, count)) events.add(answer.getJSObject("data"));
    return events;
  }

  /** The code of a rejected call. */
  String error(String method, String options) {
    return call(method, options).getJSObject("error").getString("code");
  }

  /** What reached the page for a callback id, once there are `count` of them or 5 s have passed. */
  List<JSObject> answers(String callbackId, int count) {
    // Returns as soon as count answers are found, and may return more than count. A count of 0
    // returns after a single looper run, which lets a test check that nothing more has arrived.
    until(() -> answers(callbackId).size() >= count);
    return answers(callbackId);
  }

  /**
   * Rebuilds the list from every captured script on each poll, so it returns all answers so far in
   * the order they were evaluated.
   */
  private static List<JSObject> answers(String callbackId) {
    List<JSObject> found = new ArrayList<>();
    for (String script : Web.scripts) {
      // Events of the app itself, such as pause, are triggered by other scripts.
      if (!script.startsWith("window.Capacitor.fromNative(")) continue;
      try {
        // The message is the JSON between the first '(' and the last ')';
        // window.Capacitor.fromNative({...}) yields {...}.
        JSObject answer = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
      } catch (JSONException exception) {
        // A fromNative script that is not JSON fails the test and shows the script.
        throw new AssertionError(script, exception);
      }
    }
    return found;
  }

  /** Runs the main looper, as the device does, until the condition holds or about 5 s have passed. */
  static void until(BooleanSupplier condition) {
    // Robolectric's clock stands still, so the wait is counted in rounds.
    shadowOf(Looper.getMainLooper()).idle();
    // 500 rounds with a 10 ms sleep give about 5 s of wall time. The sleep lets work on other
    // threads finish between looper runs.
    for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException exception) {
        throw new AssertionError(exception);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The device's WebView service workers: Robolectric has no WebView provider for them. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    /**
     * Returns a controller that does nothing and has null settings, so code that configures
     * service workers at start runs without a provider.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Robolectric's WebView, keeping every script the bridge runs and making print adapters. */
  @Implements(WebView.class)
  public static class Web extends ShadowWebView {
    /**
     * A copy-on-write list, so scripts can be added from other threads while a poll iterates over
     * it.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Each script is recorded and then passed on, so the shadow's own handling still takes
      // place.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
      // The adapter never lays out or writes anything. It exists so a print call gets a non-null
      // adapter, which Printing needs in order to record the job.
      return new PrintDocumentAdapter() {
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
          CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {}

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
          CancellationSignal cancel, WriteResultCallback callback) {}
      };
    }
  }

  /** The device's print service, keeping the jobs handed to it. */
  @Implements(PrintManager.class)
  public static class Printing {
    static final List<String> jobs = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      // Only the job name is kept, a null adapter records nothing, and the returned job is always
      // null.
      if (adapter != null) jobs.add(name);
      return null;
    }
  }
}
