/*
 * Opens a file the page names by handing an ACTION_VIEW intent to the system, and answers the call
 * once the start has gone through. The call is rejected with NO_URL when the address is missing or
 * empty, and with NO_APP when no installed activity takes the intent. Otherwise it resolves with
 * no data.
 */
package cz.garrania.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens a file of the site in the app that the system picks for it.
 *
 * The plugin is available to the site as `window.Capacitor.Plugins.OpenFile`.
 */
@CapacitorPlugin(name = "OpenFile")
public class OpenFilePlugin extends Plugin {

  /**
   * Hands the file to the app that opens it, the answer comes once it is handed over.
   *
   * @param call `{ url, type }` - the address of the file and its MIME type, when known.
   */
  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    // An empty address is rejected like a missing one.
    if (url == null || url.isEmpty()) {
      call.reject("No address of the file.", "NO_URL");
      return;
    }
    // A missing or empty type leaves the intent untyped, so apps are matched by the address alone.
    // With a type such as application/pdf, only activities that declare that type match.
    String type = call.getString("type");
    // setData alone would clear the type, so both are set at once when the type is known.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (type == null || type.isEmpty()) intent.setData(Uri.parse(url));
    else intent.setDataAndType(Uri.parse(url), type);
    // Without a new task, a start from a context that is not an activity throws.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // startActivity throws ActivityNotFoundException at once when nothing resolves the intent,
      // so resolve is reached only after a handler was found. The call is answered exactly once on
      // either path.
      getContext().startActivity(intent);
      call.resolve();
    } catch (ActivityNotFoundException exception) {
      call.reject("No app opens this file.", "NO_APP");
    }
  }
}
