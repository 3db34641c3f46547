package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;

/**
 * Loads an S/MIME certificate for several use cases (encryption, validation) for a given email
 * address from a provided key store ({@link java.security.KeyStore KeyStore}).<br>
 * The validity of the loaded or created key is cross checked with the current date and time.<br>
 */
public class SmimeCertificateKeyStoreLoader extends ASmimeKeyLoader<SmimeEncryptionKey, String> {

  /**
   * Information type. Will be sent, if no valid {@link java.security.KeyStore KeyStore} is
   * supplied. An {@link IllegalArgumentException} will be thrown after sending.
   */
  public static final int INFO_NO_KEY_STORE = 200;

  /**
   * Information type. Will be sent, if no email address is supplied. An
   * {@link IllegalArgumentException} will be thrown after sending.
   */
  public static final int INFO_NO_EMAIL = 201;

  /**
   * Information type. Will be sent, if a valid key has been found in the provided key store.
   *
   */
  public static final int INFO_EMAIL_FOUND = 202;

  /**
   * Information type. Will be sent, if no valid key has been found in the provided key store.
   *
   */
  public static final int INFO_EMAIL_NOT_FOUND = 203;


  private final KeyStore keyStore;


  /**
   * Constructor.
   *
   * @param keyStore key stores
   */
  public SmimeCertificateKeyStoreLoader(final KeyStore keyStore) {
    this.keyStore = keyStore;
  }


  @Override
  protected SmimeEncryptionKey loadInternalKey(final String email) throws Exception {
    // The store is checked before the email, so with both null only INFO_NO_KEY_STORE is sent.
    if (getKeyStore() == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }
    if (email == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
      throw new IllegalArgumentException("Email must not be null.");
    }

    final Logger log = getLog();
    log.info("Looking up valid S/MIME certificate for email <{}> in public key store.", email);
    final Set<X509Certificate> allCerts = findValidCertificates(getKeyStore(), email);
    // Never null: with no matching certificates findBest returns a NOT_FOUND key, which drives the
    // branch below.
    final SmimeEncryptionKey key = toBestKey(allCerts, email);
    // Only NOT_FOUND counts as a miss; any other validity, even a non-valid one, is reported as
    // found.
    if (key.getKeyValidity() == EKeyValidity.NOT_FOUND) {
      log.info("Found no valid S/MIME certificate for email <{}> in public key store.", email);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
    } else {
      log.info("Found valid S/MIME certificate for email <{}> in public key store.", email);
      log.trace("Found certificate: {}", key.getKey());
      getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));
    }
    return key;
  }

  /**
   * A certificate is kept only if it matches the email, is currently valid, allows encryption and
   * passes the critical extension check; all four must hold.
   */
  private Set<X509Certificate> findValidCertificates(final KeyStore keyStore, final String email) throws KeyStoreException {
    final Predicate<X509Certificate> predEmail = SmimeUtil.createPredicateForEmail(email);
    final Predicate<X509Certificate> predPurpose = SmimeUtil.createPredicateForPurpose(EKeyPurpose.ENCRYPTION);
    final Predicate<X509Certificate> predValidity = SmimeUtil::isCertCurrentlyValid;
    final Predicate<X509Certificate> predCriticalExtension = this::isCritExtensionSatisfied;
    final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
    final Set<X509Certificate> certs = fetcher.getCertsFor(predEmail.and(predValidity).and(predPurpose).and(predCriticalExtension));
    // Not in a finally block, so if getCertsFor throws, the fetcher is not destroyed.
    fetcher.destroy();
    return certs;
  }

  private SmimeEncryptionKey toBestKey(final Collection<X509Certificate> allCerts, final String email) {
    final Function<? super X509Certificate, ? extends SmimeEncryptionKey> keyMapper = c -> {
      // Each key records the queried email, not an address read from the certificate.
      final var key = new SmimeEncryptionKey(c, email);
      key.setKeySource(getKeySource());
      return key;
    };
    final Stream<SmimeEncryptionKey> allKeys = allCerts.stream().map(keyMapper);
    return findBest(allKeys, SmimeEncryptionKey::getKey);
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new SmimeEncryptionKey(validity, getKeySource());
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
    return "SmimeCertificateKeyStoreLoader [keyStore=" + keyStore + "]";
  }

}
