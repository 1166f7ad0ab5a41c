/*
 * Checks the protected storage calls of CustomerDevice. Values written with writeProtected come
 * back from readProtected, but are stored sealed in the st_protected preferences file. A null
 * value removes a key, and a damaged entry is dropped on read while the others stay. The stub key
 * store installed by Host.start backs the sealing, and removing it makes reads fail with
 * NO_KEYSTORE.
 */
package cz.garrania.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the protected storage, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedStorageTest {

  /**
   * Reads every stored value at once, as one object keyed by the names given to writeProtected.
   */
  private static JSObject values(Host host) {
    return host.call("readProtected", "{}").getJSObject("data").getJSObject("values");
  }

  @Test
  public void writtenValuesAreSealedReadBackAndRemovedByNull() throws Exception {
    Host host = Host.start();
    host.call("writeProtected", "{key: 'phone', value: '+420 777 000 111'}");
    host.call("writeProtected", "{key: 'name', value: 'Jana'}");
    JSObject values = values(host);
    assertEquals("+420 777 000 111", values.getString("phone"));
    assertEquals("Jana", values.getString("name"));
    // The file holds something other than the plain text under the same key, so the value is
    // sealed at rest.
    assertNotEquals("Jana", file(host).getString("name", null));

    host.call("writeProtected", "{key: 'phone', value: null}");
    values = values(host);
    assertFalse(values.has("phone"));
    assertEquals("Jana", values.getString("name"));
  }

  @Test
  public void anEmptyKeyATamperedValueAndNoKeyStore() throws Exception {
    Host host = Host.start();
    assertEquals("NO_KEY", host.error("writeProtected", "{key: '', value: 'x'}"));

    host.call("writeProtected", "{key: 'name', value: 'Jana'}");
    host.call("writeProtected", "{key: 'phone', value: '+420 777 000 111'}");
    char[] sealed = file(host).getString("name", null).toCharArray();
    // Swaps one character of the stored text, choosing B when it is A, so the text always changes.
    // The sealed text must be longer than 20 characters.
    sealed[20] = sealed[20] == 'A' ? 'B' : 'A';
    file(host).edit().putString("name", new String(sealed)).commit();
    JSObject values = values(host);
    assertFalse(values.has("name"));
    assertEquals("+420 777 000 111", values.getString("phone"));
    // The damaged entry is also deleted from the file, not only left out of the answer.
    assertFalse(file(host).contains("name"));

    // Removing the provider affects only the rest of this test, because the next Host.start
    // installs the stub again.
    Security.removeProvider("AndroidKeyStore");
    assertEquals("NO_KEYSTORE", host.error("readProtected", "{}"));
  }

  private static SharedPreferences file(Host host) {
    return host.activity.getSharedPreferences("st_protected", Context.MODE_PRIVATE);
  }
}
