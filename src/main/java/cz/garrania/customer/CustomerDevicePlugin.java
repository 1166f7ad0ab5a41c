package cz.garrania.customer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;

import java.security.GeneralSecurityException;

/**
 * The bridge to the protected storage, to the notifications of the device
 * and to the guard of the sharing of the location.
 *
 * The plugin is available to the site as `window.Capacitor.Plugins.CustomerDevice`.
 */
@CapacitorPlugin(
  name = "CustomerDevice",
  permissions = {
    @Permission(alias = CustomerDevicePlugin.NOTIFICATIONS,
      strings = {Manifest.permission.POST_NOTIFICATIONS}),
  }
)
public class CustomerDevicePlugin extends Plugin {

  private static final String TAG = "CustomerDevice";
  static final String NOTIFICATIONS = "notifications";

  /** Which instance is alive */
  private static volatile CustomerDevicePlugin current;


  /**
   * Which instance is alive.
   *
   * @return The plugin, or null if none is alive.
   */
  static CustomerDevicePlugin current() {
    // Static and volatile, so that code on any thread without a reference to the plugin reaches
    // the live one.
    return current;
  }


  @Override
  public void load() {
    // Each new instance takes over, so the last one loaded wins.
    current = this;
  }


  @Override
  protected void handleOnResume() {
    // On every return to the foreground, the notification of a running sharing is shown again and
    // the site is told to resume.
    SharingGuard.showRunning(appContext());
    notifyListeners("sharingResume", new JSObject());
  }


  @Override
  protected void handleOnDestroy() {
    // Only the instance itself clears the field, so an older instance destroyed late does not wipe
    // a newer one.
    if (current == this) current = null;
    // A change of configuration does not close the app, the activity is only made again.
    if (getActivity() != null && getActivity().isChangingConfigurations()) return;
    // Reached only when the activity goes away for good, not on a change of configuration.
    SharingGuard.appClosed(appContext());
  }


  /**
   * The context to speak to.
   *
   * @return The application context.
   */
  private Context appContext() {
    // The application context outlives the activity, so the guard keeps no destroyed activity.
    return getContext().getApplicationContext();
  }


  /**
   * The protected storage to read and write.
   *
   * @return The storage in a file of its own.
   */
  private ProtectedStore store() {
    // A new object on every call, and all of them share the same file and keystore entry.
    return new ProtectedStore(getContext());
  }


  /**
   * Returns all keys and values of the protected storage.
   *
   * @param call `{ values: { [key]: value } }`.
   */
  @PluginMethod
  public void readProtected(PluginCall call) {
    try {
      JSObject values = new JSObject();
      // Values that fail to decrypt are dropped by the store and are simply missing here. Only a
      // keystore failure rejects the call.
      for (var entry : store().readAll().entrySet()) {
        values.put(entry.getKey(), entry.getValue());
      }
      JSObject result = new JSObject();
      result.put("values", values);
      call.resolve(result);
    } catch (GeneralSecurityException exception) {
      Log.e(TAG, "The protected storage cannot be read", exception);
      call.reject("The protected storage cannot be read.", "NO_KEYSTORE");
    }
  }


  /**
   * Writes a value into the protected storage, `null` removes it.
   *
   * @param call `{ key, value }`.
   */
  @PluginMethod
  public void writeProtected(PluginCall call) {
    String key = call.getString("key");
    // An empty key is rejected like a missing one.
    if (key == null || key.isEmpty()) {
      call.reject("No key.", "NO_KEY");
      return;
    }
    String value = call.getString("value");
    try {
      // A missing value and a JSON null both arrive as null, and both remove the key. Removing
      // never touches the keystore.
      if (value == null) store().remove(key);
      else store().write(key, value);
      call.resolve();
    } catch (GeneralSecurityException exception) {
      Log.e(TAG, "The protected storage cannot be written", exception);
      call.reject("The protected storage cannot be written.", "NO_KEYSTORE");
    }
  }


  /**
   * What the notifications are allowed to do.
   *
   * @param call `{ state }` - `granted`, `denied`, `prompt`.
   */
  @PluginMethod
  public void notifications(PluginCall call) {
    call.resolve(notificationAnswer());
  }


  /**
   * Asks for the notifications.
   *
   * @param call `{ state }` - after the dialog.
   */
  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // Below API 33 notifications need no runtime permission, so there is nothing to ask.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED) {
      // "answered" must match the name of the @PermissionCallback method, which is looked up by
      // that name.
      requestPermissionForAlias(NOTIFICATIONS, call, "answered");
      return;
    }
    call.resolve(notificationAnswer());
  }


  @PermissionCallback
  private void answered(PluginCall call) {
    call.resolve(notificationAnswer());
  }


  private JSObject notificationAnswer() {
    JSObject result = new JSObject();
    // Older systems have no permission to grant, so they count as granted, and only the app switch
    // below can deny.
    String state = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "granted" : state();
    // The system may let the notifications through and still not let them through:
    // that is the switch of the whole application in the settings.
    if ("granted".equals(state)
      && !androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      state = "denied";
    }
    result.put("state", state);
    return result;
  }


  private String state() {
    PermissionState state = getPermissionState(NOTIFICATIONS);
    if (state == PermissionState.GRANTED) return "granted";
    if (state == PermissionState.DENIED) return "denied";
    // Any other state, such as prompt with rationale, is reported as prompt.
    return "prompt";
  }


  /**
   * What the device can use for the push notifications.
   *
   * @param call `{ firebase, playServices }`.
   */
  @PluginMethod
  public void pushSupport(PluginCall call) {
    Context context = getContext();
    int service = com.google.android.gms.common.GoogleApiAvailability.getInstance()
      .isGooglePlayServicesAvailable(context);
    // getIdentifier returns 0 when no such resource exists.
    JSObject result = new JSObject();
    // The presence of the resource means the values of Firebase were put into the application.
    result.put("firebase",
      context.getResources().getIdentifier("google_app_id", "string", context.getPackageName()) != 0);
    // Services that are updating or outdated are still installed, so they count as present.
    result.put("playServices",
      service == ConnectionResult.SUCCESS
        || service == ConnectionResult.SERVICE_UPDATING
        || service == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
    call.resolve(result);
  }


  /**
   * The ring of the arrival of a notification.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void playAlert(PluginCall call) {
    android.media.Ringtone tone = android.media.RingtoneManager.getRingtone(
      getContext(), android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
    // Without a default notification sound no ringtone comes back, and the call still resolves.
    if (tone != null) tone.play();
    call.resolve();
  }


  /**
   * Opens the settings of the application.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Intent intent = new Intent(
      android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      android.net.Uri.parse("package:" + getContext().getPackageName()));
    // Without a new task, a start from a context that is not an activity throws.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
      call.resolve();
    } catch (android.content.ActivityNotFoundException | SecurityException exception) {
      // No settings screen could be opened on this device.
      call.reject("The app settings did not open.", "NO_SETTINGS");
    }
  }


  /**
   * Print the page, the operating system looks at it according to `@media print`.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void print(PluginCall call) {
    // The WebView and the print dialog must be used on the main thread.
    getActivity().runOnUiThread(() -> {
      android.print.PrintManager manager = (android.print.PrintManager) getActivity().getSystemService(
        Context.PRINT_SERVICE);
      if (manager == null) {
        call.reject("No printing on this phone.", "NO_PRINTING");
        return;
      }
      manager.print("Just Like Taxi!",
        getBridge().getWebView().createPrintDocumentAdapter("Just Like Taxi!"),
        new android.print.PrintAttributes.Builder().build());
      // Resolves once the job is handed to the system, not when anything has been printed.
      call.resolve();
    });
  }


  /**
   * Arms the sharing of the location, so that it lives beyond the page.
   *
   * @param call The session of the sharing:
   *             `stopUrl`, `watcherId`, `token`, `sessionId`, `endsAt`,
   *             `senderKey`, `storageKey`, `locale`, `title`, `text`, `stopLabel`,
   *             `endedTitle`, `endedText`.
   */
  @PluginMethod
  public void sharingArm(PluginCall call) {
    String stopUrl = call.getString("stopUrl"); // The address which switches the transmission off
    String watcherId = call.getString("watcherId");
    String token = call.getString("token");
    String sessionId = call.getString("sessionId");
    String senderKey = call.getString("senderKey");
    String storageKey = call.getString("storageKey");
    Long endsAt = call.getLong("endsAt");
    // Every one of these must be present. The texts below have defaults, and the locale defaults
    // to "cs".
    if (watcherId == null || token == null || sessionId == null || senderKey == null
      || storageKey == null || endsAt == null || stopUrl == null) {
      call.reject("Something of the session is missing.", "BAD_SESSION");
      return;
    }
    try {
      SharingGuard.arm(appContext(), new SharingGuard.Session(
        watcherId, stopUrl, token, sessionId, senderKey, storageKey, endsAt,
        call.getString("locale", "cs"),
        call.getString("title", ""), call.getString("text", ""), call.getString("stopLabel", "Zastavit"),
        call.getString("endedTitle", ""), call.getString("endedText", "")));
      call.resolve();
    } catch (GeneralSecurityException | org.json.JSONException exception) {
      // Only the kind of the failure is logged, the session holds secrets.
      Log.e(TAG, "The sharing session cannot be kept: " + exception.getClass().getSimpleName());
      // A keystore failure and a JSON failure both report NO_KEYSTORE.
      call.reject("The sharing session cannot be kept.", "NO_KEYSTORE");
    }
  }


  /**
   * Shows the notification of the running sharing now.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingShow(PluginCall call) {
    SharingGuard.showRunning(appContext());
    call.resolve();
  }


  /**
   * Tells the guard that the site has reported.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingReported(PluginCall call) {
    SharingGuard.reported(appContext());
    call.resolve();
  }


  /**
   * A new agreed end of the sharing.
   *
   * @param call `{ at }` in milliseconds since the epoch.
   */
  @PluginMethod
  public void sharingEndsAt(PluginCall call) {
    Long at = call.getLong("at");
    // A missing time is ignored, and the call still resolves.
    if (at != null) SharingGuard.endsAt(appContext(), at);
    call.resolve();
  }


  /**
   * Asks the guard to check the sharing now.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingCheck(PluginCall call) {
    SharingGuard.check(appContext());
    call.resolve();
  }


  /**
   * The stop of the sharing by hand, the answer comes once it has happened.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingStop(PluginCall call) {
    // The stop may take long, so it runs off the main thread.
    new Thread(() -> {
      // The call resolves only after the stop has returned.
      SharingGuard.stop(appContext());
      call.resolve();
    }, "sharing-stop").start();
  }


  /**
   * Retries a stop that did not get through.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingRetryStop(PluginCall call) {
    // Each call starts its own thread, so two retries can run at the same time.
    new Thread(() -> {
      SharingGuard.retryStop(appContext());
      call.resolve();
    }, "sharing-stop").start();
  }


  /**
   * The end of the sharing on the level of the site.
   *
   * @param call `{ keepKey }`.
   */
  @PluginMethod
  public void sharingEnd(PluginCall call) {
    // A missing or null keepKey counts as false.
    SharingGuard.end(appContext(), Boolean.TRUE.equals(call.getBoolean("keepKey", false)));
    call.resolve();
  }


  /**
   * Releases the sharing.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingRelease(PluginCall call) {
    SharingGuard.release(appContext());
    call.resolve();
  }


  /**
   * The state of the sharing.
   *
   * @param call No arguments.
   */
  @PluginMethod
  public void sharingState(PluginCall call) {
    SharingGuard.Snapshot snapshot = SharingGuard.snapshot(appContext());
    JSObject result = new JSObject();
    result.put("phase", snapshot.phase().name().toLowerCase(java.util.Locale.ROOT));
    result.put("watcherId", snapshot.watcherId());
    result.put("sessionId", snapshot.sessionId());
    result.put("endsAt", snapshot.endsAt());
    result.put("locale", snapshot.locale());
    result.put("token", snapshot.token());
    result.put("senderKey", snapshot.senderKey());
    result.put("storageKey", snapshot.storageKey());
    call.resolve(result);
  }


  /**
   * Removes the watcher of the background geolocation plugin.
   *
   * @param watcherId The watcher to remove.
   */
  void removeLocationWatcher(String watcherId) {
    com.getcapacitor.PluginHandle handle = watcherId == null
      ? null
      : getBridge().getPlugin("BackgroundGeolocation");
    // Nothing is removed without a watcherId or when that plugin is not registered.
    if (handle == null) return;
    // The removal runs on the bridge's plugin thread, where the plugin's own calls run.
    getBridge().execute(() -> {
      try {
        // The removal gives nothing back - the call resolves into nothing.
        ((com.equimaps.capacitor_background_geolocation.BackgroundGeolocation) handle.getInstance())
          .removeWatcher(new QuietCall(watcherId));
      } catch (RuntimeException exception) {
        // RuntimeException also covers the cast, should the registered plugin be of another class.
        Log.w(TAG, "The position watcher was not removed: " + exception.getClass().getSimpleName());
      }
    });
  }


  /**
   * A sink for a call which asks for nothing, so that `call.resolve()` does not fail.
   */
  private static final class QuietCall extends PluginCall {
    QuietCall(String id) {
      // No message handler and the callback id "-1" give the call no way back to the site, so
      // resolve() is silenced.
      super(null, "BackgroundGeolocation", "-1", "removeWatcher",
        new JSObject().put("id", id));
    }


    @Override
    public void resolve() {}
  }


  /**
   * The message to the site that the sharing has ended.
   *
   * @param reason How it ended
   * @param sessionId The session which ended
   * @param storageKey The storage key of the session
   */
  void sharingEnded(String reason, String sessionId, String storageKey) {
    JSObject data = new JSObject();
    data.put("reason", reason);
    data.put("sessionId", sessionId);
    data.put("storageKey", storageKey);
    // The final true keeps the event until a listener is registered, so a page loaded later still
    // learns of the end.
    notifyListeners("sharingEnded", data, true);
  }


  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    // An intent recalled from the history carries an old link, it is not passed on.
    boolean recalled = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    // Only a view intent with an address is passed on, as a retained "link" event.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && !recalled) {
      JSObject data = new JSObject();
      data.put("url", intent.getData().toString());
      notifyListeners("link", data, true);
    }
  }
}
