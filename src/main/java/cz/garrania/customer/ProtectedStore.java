package cz.garrania.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The protected storage of the customer app, encrypted with the key inside the device.
 *
 * The values are encrypted with a tag of integrity by the AES/GCM algorithm.
 */
final class ProtectedStore {

  /** The file of the values */
  private static final String FILE = "st_protected";

  /** The entry in which the AES key inside the device sits */
  private static final String KEY_ALIAS = "st_protected_v1";

  private static final String KEYSTORE = "AndroidKeyStore";

  /** Authenticated encryption */
  private static final String CIPHER = "AES/GCM/NoPadding";

  /** The bits of the tag of integrity */
  private static final int TAG_BITS = 128;

  /** A vector of initialization for GCM is 12 bytes, a fresh one every time */
  private static final int IV_BYTES = 12;

  private final SharedPreferences file;

  /**
   * Opens the storage over an Android context.
   *
   * @param context Whatever comes to hand.
   */
  ProtectedStore(Context context) {
    this(context, FILE);
  }

  /**
   * Opens the storage in a file with a name of its own.
   *
   * @param context Whatever comes to hand.
   * @param fileName The file.
   */
  ProtectedStore(Context context, String fileName) {
    // MODE_PRIVATE keeps the file to this app, and the values in it are ciphertext.
    this.file = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
  }

  /**
   * Returns all the readable values, in which nobody has tampered with anything.
   *
   * A torn down or corrupted value is discarded from the storage as well.
   *
   * @return Key → value of the storage.
   * @throws GeneralSecurityException The keystore cannot be used.
   */
  Map<String, String> readAll() throws GeneralSecurityException {
    final Map<String, String> values = new HashMap<>();
    final List<String> torn = new ArrayList<>();
    // The key is fetched once for all entries. If the keystore fails, nothing is read and nothing
    // is discarded.
    final SecretKey key = key();
    for (final var record : file.getAll().entrySet()) {
      try {
        values.put(record.getKey(), decrypt(key, String.valueOf(record.getValue())));
      } catch (GeneralSecurityException | IllegalArgumentException error) {
        // Bad Base64 text or a value sealed under another key lands here, as does every old entry
        // once the key has been made anew.
        torn.add(record.getKey());
      }
    }
    if (!torn.isEmpty()) {
      final var erasing = file.edit();
      torn.forEach(erasing::remove);
      // apply() writes to disk in the background, but the entries are gone from memory at once.
      erasing.apply();
    }
    return values;
  }

  /**
   * Writes a value into the protected storage.
   *
   * @param key The key.
   * @param value The value.
   * @throws GeneralSecurityException The keystore cannot be used.
   */
  void write(String key, String value) throws GeneralSecurityException {
    // Each write seals under a fresh vector, so the same value written twice gives two different
    // texts.
    file.edit().putString(key, encrypt(key(), value)).apply();
  }

  /**
   * Remove a value from the protected storage.
   *
   * @param key The key.
   */
  void remove(String key) {
    file.edit().remove(key).apply();
  }

  /**
   * Returns the key of the protected storage, or makes one inside the device.
   */
  private static SecretKey key() throws GeneralSecurityException {
    final KeyStore keys = KeyStore.getInstance(KEYSTORE);
    try {
      // The Android keystore must be loaded, with no stream, before any entry is read.
      keys.load(null);
    } catch (IOException error) {
      throw new GeneralSecurityException("Android Keystore did not open.", error);
    }
    final Key existing = keys.getKey(KEY_ALIAS, null);
    // Only a secret key is taken from the entry, otherwise a new one is made.
    if (existing instanceof SecretKey) return (SecretKey) existing;
    final KeyGenerator generating = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    // The key is made for GCM without padding only, so a cipher of another mode cannot be
    // initialized with it.
    generating.init(new KeyGenParameterSpec.Builder(
      KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generating.generateKey();
  }

  /**
   * Encrypts a value into a package of the form `base64(iv ‖ ciphertext ‖ tag)`.
   */
  private static String encrypt(SecretKey key, String value) throws GeneralSecurityException {
    final Cipher cipher = Cipher.getInstance(CIPHER);
    // A fresh vector of initialization for every value - a repeat in GCM means the disaster.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // No vector was passed to init, so the cipher chose one, and getIV() returns it: 12 bytes for
    // GCM. "abc" gives 12 + 3 + 16 = 31 bytes, which is 44 characters of Base64.
    final byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length)
      .put(cipher.getIV())
      .put(sealed)
      .array(), Base64.NO_WRAP);
  }

  /**
   * Decrypts a value as a package of the form `base64(iv ‖ ciphertext ‖ tag)`.
   *
   * @throws GeneralSecurityException Tampered with, corrupted or of another key
   *                                 - without telling them apart.
   */
  private static String decrypt(SecretKey key, String encoded) throws GeneralSecurityException {
    final byte[] sealed = Base64.decode(encoded, Base64.NO_WRAP);
    // The smallest valid package, an empty value, is 12 + 16 = 28 bytes. Shorter ones that pass
    // this check fail the tag check in doFinal.
    if (sealed.length <= IV_BYTES) throw new GeneralSecurityException("Too short to be a value.");
    final Cipher cipher = Cipher.getInstance(CIPHER);
    // The first 12 bytes are the vector. The tag is the last 16 bytes of the rest, which doFinal
    // checks before returning anything.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES));
    return new String(cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES),
      StandardCharsets.UTF_8);
  }

}
