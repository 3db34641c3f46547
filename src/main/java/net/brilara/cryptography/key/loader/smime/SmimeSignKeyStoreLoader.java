/*
 * Picks a user's S/MIME signing key from a JCE KeyStore. loadInternalKey rejects a null store or
 * email, then uses one KeyStoreContentFetcher, unlocked with the given password, to select
 * private-key entries. Each selected entry's certificate matches the email, is currently valid,
 * allows signing and passes the critical-extension check, and findBest chooses among them by
 * certificate. A found key then gets the other currently valid certificates for the email and its
 * issuer chain attached, taken from the stored chain for its alias or else by walking issuer names
 * through the store. Progress is reported as InfoData codes 200 to 203.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.security.auth.x500.X500Principal;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;

/**
 * Class to load {@link SmimeSignKey}s from a JCE {@link KeyStore}.
 *
 */
public class SmimeSignKeyStoreLoader extends ASmimeKeyLoader<SmimeSignKey, String> {
  /**
   * Info codes sent through the info-data manager: missing store, missing email, and whether a key
   * was found for the email.
   */
  public static final int INFO_NO_KEY_STORE = 200;
  public static final int INFO_NO_EMAIL = 201;
  public static final int INFO_EMAIL_FOUND = 202;
  public static final int INFO_EMAIL_NOT_FOUND = 203;

  private final KeyStore keyStore;
  /**
   * The array is kept as given, not copied, and serves as the key-entry password for the fetcher.
   */
  private final char[] password;

  public SmimeSignKeyStoreLoader(KeyStore keyStore, char[] password) { //NOSONAR 2094 no cloning needed
    this.keyStore = keyStore;
    this.password = password;
  }

  /**
   * Loads {@link SmimeSignKey} matching the given entry data.
   *
   * @param email to load key data for automatically chooses the best matching
   *              certificate in case of doubled entries
   * @return valid, matching key (if any)
   * @throws Exception thrown if the key cannot be loaded
   */
  @Override
  protected SmimeSignKey loadInternalKey(String email) throws Exception {
    // Both nulls are reported to the info-data manager before the exception, so listeners see the
    // reason even though loading aborts.
    if (keyStore == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }
    if (email == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
      throw new IllegalArgumentException("Email must not be null.");
    }

    KeyStoreContentFetcher fetcher = createContentFetcher();
    // The finally block destroys the fetcher even when a lookup throws; the two attach steps
    // return early for a key that is not valid.
    try {
      SmimeSignKey key = getValidKey(fetcher, email);
      addCertsForEmail(fetcher, key, email);
      buildCertChain(key);
      return key;
    } finally {
      fetcher.destroy();
    }
  }

  private KeyStoreContentFetcher createContentFetcher() {
    KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
    fetcher.keyPassword(password);
    return fetcher;
  }

  private SmimeSignKey getValidKey(KeyStoreContentFetcher fetcher, String email)
      throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {

    Logger log = getLog();
    log.info("Looking up valid S/MIME private key for email <{}> in private key store.", email);

    // toBestKey maps each surviving entry to a SmimeSignKey and findBest compares them by public
    // certificate; a result marked NOT_FOUND is logged and reported with code 203, anything else
    // with 202.
    SmimeSignKey key = toBestKey(findValidPrivateKeys(fetcher, email), email);
    if (key.getKeyValidity() == EKeyValidity.NOT_FOUND) {
      log.info("Found no valid S/MIME private key for email <{}> in private key store.", email);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
    } else {
      log.info("Found valid S/MIME private key for email <{}> in private key store.", email);
      log.trace("Found certificate: {}", key.getKey());
      getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));
    }

    return key;
  }

  private Set<Map.Entry<X509Certificate, PrivateKey>> findValidPrivateKeys(KeyStoreContentFetcher fetcher, String email)
      throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

    Predicate<X509Certificate> predEmail = SmimeUtil.createPredicateForEmail(email);
    Predicate<X509Certificate> predPurpose = SmimeUtil.createPredicateForPurpose(EKeyPurpose.SIGNING);
    Predicate<X509Certificate> predValidity = SmimeUtil::isCertCurrentlyValid;
    Predicate<X509Certificate> predCriticalExtension = this::isCritExtensionSatisfied;
    // All four predicates must hold, and and() short-circuits, so purpose and critical extensions
    // are checked only for certificates already matching the email and currently valid.
    return fetcher.getEntriesFor(predEmail.and(predValidity).and(predPurpose).and(predCriticalExtension));
  }

  private SmimeSignKey toBestKey(Collection<Map.Entry<X509Certificate, PrivateKey>> privateKeys, String email) {
    // Each key carries this loader's key source, KEYSTORE.
    Function<? super Map.Entry<X509Certificate, PrivateKey>, ? extends SmimeSignKey> keyMapper = entry -> {
      SmimeSignKey key = new SmimeSignKey(entry.getValue(), entry.getKey(), email);
      key.setKeySource(getKeySource());
      return key;
    };

    return findBest(privateKeys.stream().map(keyMapper), SmimeSignKey::getPublicCert);
  }

  private void addCertsForEmail(KeyStoreContentFetcher fetcher, SmimeSignKey key, String email) {
    if (!key.isValid()) {
      return;
    }

    getLog().debug("Looking up further valid certificates for <{}>.", email); //$NON-NLS-1$

    Set<X509Certificate> certs;
    try {
      // Any currently valid certificate for the email is added whether or not it has a private key
      // or signing purpose, so the signing certificate itself may be among them; a
      // KeyStoreException is only logged and leaves the key without these extras.
      certs = fetcher
          .getCertsFor(SmimeUtil.createPredicateForEmail(email).and(SmimeUtil::isCertCurrentlyValid));
      key.getAttachedCerts().addAll(certs);
    } catch (KeyStoreException e) {
      getLog().error("Could not lookup further certificates for <" + email + ">. Error message: " + e.getMessage(), e);
    }
  }

  private void buildCertChain(SmimeSignKey key) throws KeyStoreException {
    if (!key.isValid()) {
      return;
    }

    Logger log = getLog();
    log.debug("Looking up intermediate certificates."); //$NON-NLS-1$

    X509Certificate publicCert = key.getPublicCert();
    // The alias is the one whose certificate equals the signing certificate; getCertificateChain
    // returns the stored chain for it, or null when that alias names no key entry with a chain.
    String alias = getKeyStore().getCertificateAlias(publicCert);
    Certificate[] chain = getKeyStore().getCertificateChain(alias);

    // A one-element chain holds only the leaf and falls through to the issuer walk below.
    if (chain != null && chain.length > 1) {
      log.debug("Found {} intermediate certificate(s).", chain.length - 2); // N-2 intermediates //$NON-NLS-1$

      // Index 0 is the signing certificate itself and is skipped; for a chain [leaf, intermediate,
      // root] only index 1 is added here.
      for (int i = 1; i < chain.length - 1; i++) {
        key.getAttachedCerts().add((X509Certificate) chain[i]);
      }

      X509Certificate lastCert = (X509Certificate) chain[chain.length - 1];
      // The last element is added only when it is not self-signed, so in the [leaf, intermediate,
      // root] example the root is left out.
      if (!lastCert.getSubjectX500Principal().equals(lastCert.getIssuerX500Principal())) {
        key.getAttachedCerts().add(lastCert);
      }

      log.trace("Found intermediate certificates: {}", key.getAttachedCerts()); //$NON-NLS-1$
      return;
    }

    // Tracing lists every alias with subject and issuer to help diagnose why no stored chain was
    // found.
    if (log.isTraceEnabled()) {
      log.trace("Listing all certificates in key store."); //$NON-NLS-1$
      Enumeration<String> ksAliases = getKeyStore().aliases();
      while (ksAliases.hasMoreElements()) {
        String ksAlias = ksAliases.nextElement();
        X509Certificate certCandidate = (X509Certificate) getKeyStore().getCertificate(ksAlias);
        log.trace("Alias: {}; Subject: {}; Issuer: {}", //$NON-NLS-1$
            ksAlias, certCandidate.getSubjectX500Principal(), certCandidate.getIssuerX500Principal());
      }
    }

    log.debug("Fallback lookup of intermediate certificates."); //$NON-NLS-1$
    X509Certificate cert = publicCert;
    // Each step resolves the issuer of the previous certificate until getIssuerCert returns null,
    // at a self-signed certificate or an issuer absent from the store; for leaf, intermediate,
    // root this adds intermediate and then root, unlike the stored-chain branch.
    while (cert != null) {
      cert = getIssuerCert(cert);
      if (cert != null) {
        key.getAttachedCerts().add(cert);
      }
    }
    log.trace("Found intermediate certificates: {}", key.getAttachedCerts()); //$NON-NLS-1$
  }

  private X509Certificate getIssuerCert(X509Certificate cert) throws KeyStoreException {
    // certificate is self-signed, so we don't have to look up the chain any further
    X500Principal issuerDN = cert.getIssuerX500Principal();
    if (issuerDN.equals(cert.getSubjectX500Principal())) {
      return null;
    }

    // The issuer's distinguished-name string is first tried directly as an alias, then every alias
    // is scanned for a certificate whose subject equals the issuer name, and the first match wins.
    X509Certificate issuer = (X509Certificate) getKeyStore().getCertificate(issuerDN.getName());
    if (issuer != null) {
      return issuer;
    }
    Enumeration<String> aliases = getKeyStore().aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();

      X509Certificate certCandidate = (X509Certificate) getKeyStore().getCertificate(alias);
      if (certCandidate.getSubjectX500Principal().equals(issuerDN)) {
        return certCandidate;
      }
    }
    return null;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  protected SmimeSignKey getValidityKey(EKeyValidity validity) {
    return new SmimeSignKey(validity, getKeySource());
  }

  /**
   * Returns the key store this loader reads from.
   *
   * @return key store
   */
  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public String toString() {
    // The password is masked so that logging the loader does not reveal it.
    return "SmimePrivateKeyStoreLoader [keyStore=" + keyStore + ", password=*****]";
  }
}
