/*
 * Stand-in for the device's key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore that holds its secret keys in memory, and an AES KeyGenerator
 * that takes a KeyGenParameterSpec and keeps the key it makes under the spec's alias. The ciphers
 * stay the platform's. The test setup installs it, as the device has it; the app never does.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {

  /** The keys of the device, by alias */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "The device's key store, held in memory");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** The key store: secret keys only, no certificates. */
  public static final class Store extends KeyStoreSpi {

    @Override
    public Key engineGetKey(String alias, char[] password) {
      // The key comes back as a plain SecretKeySpec whose getEncoded gives the raw bytes, unlike
      // Android, whose keystore keys never expose their material.
      return KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
      throws KeyStoreException {
      if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept.");
      KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("Only secret keys are kept.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
      throw new KeyStoreException("Only secret keys are kept.");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The device's key store is not written out.");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // The keys are already in memory.
    }
  }

  /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
  public static final class Generator extends KeyGeneratorSpi {

    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("The device's key store needs a KeyGenParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed.");
      }
      this.spec = (KeyGenParameterSpec) params;
      this.random = random == null ? new SecureRandom() : random;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("The device's key store needs a KeyGenParameterSpec.");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      // An unset key size of -1 gives a zero-length array here, which SecretKeySpec rejects,
      // unlike Android, which falls back to a default AES size.
      byte[] bytes = new byte[spec.getKeySize() / 8];
      random.nextBytes(bytes);
      // The spec's purposes, block modes and paddings are dropped, so platform ciphers take this
      // key in any mode, unlike Android, which refuses modes the spec did not allow.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
