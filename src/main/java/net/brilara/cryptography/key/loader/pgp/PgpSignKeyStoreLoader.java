package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;

/**
 * Loader for PGP signing keys from a key store. Extends {@link AKeyLoader}. The key
 * ring collection to load the key from is provided. It does NOT create the key ring collection
 * itself. The key rings collection has be created or loaded external and then supplied to this
 * loader.
 */
public class PgpSignKeyStoreLoader extends AKeyLoader<PgpSignKey, String> {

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
   */
  public static final int INFO_EMAIL_FOUND = 202;

  /**
   * Information type. Will be sent, if no valid key has been found in the provided key store.
   */
  public static final int INFO_EMAIL_NOT_FOUND = 203;

  /**
   * Collection is stored as given, never copied; a null value is accepted here and only rejected
   * when a key is loaded.
   */
  private final PGPSecretKeyRingCollection keyRings;

  /**
   * Held by reference and handed to every PgpSignKey this loader creates; the array is never
   * cleared here.
   */
  private final char[] password;


  /**
   * Default constructor.
   *
   * @param keyRings {@link PGPSecretKeyRingCollection}
   * @param password password
   */
  public PgpSignKeyStoreLoader(final PGPSecretKeyRingCollection keyRings, final char[] password) {
    this.keyRings = keyRings;
    this.password = password;
  }

  @Override
  protected PgpSignKey loadInternalKey(final String email) throws Exception {
    // The store is checked before the email, so with both null only INFO_NO_KEY_STORE is sent.
    if (keyRings == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }
    if (email == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
      throw new IllegalArgumentException("Email must not be null.");
    }

    final Logger log = getLog();
    log.info("Looking up PGP private key for email <{}> in key rings.", email);

    // Goes through getKeyRings() rather than the field, so a subclass overriding the getter
    // changes the lookup source.
    final PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), email);
    if (keyRing != null) {
      log.info("Found valid PGP private key ring for email <{}> in key store.", email);
      log.trace("Found PGP private key ring: {}", keyRing);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));

      // The password is not checked here; a wrong password only shows up when the key is used.
      final var key = new PgpSignKey(keyRing, password, email);
      key.setKeySource(getKeySource());
      return key;
    }

    log.info("Found no PGP private key for email <{}> in key store.", email);
    getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
    // A missing email yields a NOT_FOUND placeholder key instead of null or an exception.
    return getValidityKey(EKeyValidity.NOT_FOUND);
  }


  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected PgpSignKey getValidityKey(final EKeyValidity validity) {
    return new PgpSignKey(validity, getKeySource());
  }


  /**
   * Gets the PGP key rings of this {@link PgpSignKeyStoreLoader PgpSignKeyStoreLoader}.
   *
   * @return instance of {@link PGPSecretKeyRingCollection PGPSecretKeyRingCollection}
   */
  public PGPSecretKeyRingCollection getKeyRings() {
    return keyRings;
  }


  @Override
  public String toString() {
    // The password is masked so logging the loader never prints it.
    return "PgpSignKeyStoreLoader [keyRings=" + keyRings + ", password=*****]";
  }

}
