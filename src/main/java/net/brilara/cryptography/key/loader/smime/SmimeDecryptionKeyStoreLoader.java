package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

import org.slf4j.Logger;

/**
 * Loads an S/MIME private key for decryption for a given recipient certificate from a provided key
 * store ({@link java.security.KeyStore KeyStore}).<br>
 * The validity of the loaded key is cross checked with the used certificate of the recipient.
 */
public class SmimeDecryptionKeyStoreLoader extends ASmimeKeyLoader<SmimeDecryptionKey, KeyTransRecipientId> {

  /**
   * Information type. Will be sent, if no valid {@link java.security.KeyStore KeyStore} is
   * supplied. An {@link IllegalArgumentException} will be thrown after sending.
   */
  public static final int INFO_NO_KEY_STORE = 200;


  private final KeyStore keyStore;

  /**
   * Used as the password for private key entries, applied to every entry the fetcher reads.
   */
  private final char[] password;


  /**
   * Constructor.
   *
   * @param keyStore key stores
   * @param password Password
   */
  public SmimeDecryptionKeyStoreLoader(final KeyStore keyStore, final char[] password) {
    this.keyStore = keyStore;
    this.password = password;
  }


  @Override
  protected SmimeDecryptionKey loadInternalKey(final KeyTransRecipientId forId) throws Exception {
    if (getKeyStore() == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }

    // Used only for log messages; a null forId fails here with a NullPointerException, since no
    // null check is done.
    final String keyId = getKeyId(forId);
    final Logger log = getLog();
    log.debug("Looking up private key in key store (size {}) with ID: {}", keyStore.size(), keyId);

    final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
    fetcher.keyPassword(password);
    // A certificate matches only if both serial number and issuer equal those of the recipient ID.
    final Predicate<X509Certificate> predId = (
        c -> {return c.getSerialNumber().equals(forId.getSerialNumber()) && SmimeUtil.getIssuer(c).equals(forId.getIssuer());
    });
    final Predicate<X509Certificate> predCriticalExtension = this::isCritExtensionSatisfied;
    final Optional<Map.Entry<X509Certificate, PrivateKey>> privateKey;
    try {
      privateKey = fetcher.getEntryFor(predId.and(predCriticalExtension));
    } finally {
      fetcher.destroy();
    }
    if (!privateKey.isPresent()) {
      log.debug("Found no private key in key store with ID: {}", keyId);
      // No info data is sent on a miss, unlike the other key store loaders.
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
    log.debug("Found private key in key store with ID: {}", keyId);
    // The entry key is the certificate and the value is the private key.
    final var key = new SmimeDecryptionKey(privateKey.get().getValue(), privateKey.get().getKey());
    key.setKeySource(getKeySource());
    return key;
  }

  private String getKeyId(final KeyTransRecipientId id) {
    return SmimeUtil.getSerialNumber(id.getSerialNumber()) + " from " + id.getIssuer();
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SmimeDecryptionKey getValidityKey(final EKeyValidity validity) {
    return new SmimeDecryptionKey(validity, getKeySource());
  }


  /**
   * Returns the used {@link java.security.KeyStore KeyStore}.
   *
   * @return instance of {@link java.security.KeyStore KeyStore}
   */
  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public String toString() {
    return "SmimeDecryptionKeyStoreLoader [keyStore=" + keyStore + ", password=*****]";
  }

}
