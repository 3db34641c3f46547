package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;

/**
 * Loader for PGP validation keys from a key store. Extends {@link AKeyLoader}. The
 * key ring collection to load the key from is provided. It does NOT create the key ring collection
 * itself. The key rings collection has be created or loaded external and then supplied to this
 * loader.
 */
public class PgpValidationKeyStoreLoader extends AKeyLoader<PgpValidationKey, Long> {

  /**
   * Information type. Will be sent, if no valid {@link java.security.KeyStore KeyStore} is
   * supplied. An {@link IllegalArgumentException} will be thrown after sending.
   */
  public static final int INFO_NO_KEY_STORE = 200;

  /**
   * Information type. Will be sent, if no key ID is supplied. An {@link IllegalArgumentException}
   * will be thrown after sending.
   */
  public static final int INFO_NO_ID = 201;

  /**
   * Information type. Will be sent, if a valid key has been found in the provided key store.
   */
  public static final int INFO_KEY_FOUND = 202;

  /**
   * Information type. Will be sent, if no valid key has been found in the provided key store.
   */
  public static final int INFO_KEY_NOT_FOUND = 203;


  /**
   * Exactly one of pubKeyRings and secKeyRings is set by each constructor; the other stays null.
   */
  private final PGPPublicKeyRingCollection pubKeyRings;

  private final PGPSecretKeyRingCollection secKeyRings;


  /**
   * Default constructor.
   *
   * @param keyRings {@link PGPPublicKeyRingCollection PGPPublicKeyRingCollection}
   */
  public PgpValidationKeyStoreLoader(final PGPPublicKeyRingCollection keyRings) {
    this.pubKeyRings = keyRings;
    // Marks this loader as public-ring based; loadInternalKey branches on which field is non-null.
    this.secKeyRings = null;
  }

  /**
   * Default constructor.
   *
   * @param keyRings {@link PGPSecretKeyRingCollection PGPSecretKeyRingCollection}
   */
  public PgpValidationKeyStoreLoader(final PGPSecretKeyRingCollection keyRings) {
    this.secKeyRings = keyRings;
    this.pubKeyRings = null;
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
  protected PgpValidationKey loadInternalKey(final Long forId) throws Exception {
    // Both can only be null when the chosen constructor received null.
    if (pubKeyRings == null && secKeyRings == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }
    if (forId == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_ID));
      // The message says email although the argument is a key ID; the info type sent is
      // INFO_NO_ID.
      throw new IllegalArgumentException("Email must not be null.");
    }

    final Logger log = getLog();
    log.info("Looking up PGP public key for ID {} in key rings.", forId);

    // Public rings win when present; otherwise the public part of the secret key is used, so no
    // password is needed.
    final PGPPublicKey publicKey = pubKeyRings != null ? getKeyFromPublic(forId) : getKeyFromSecret(forId);
    if (publicKey == null) {
      log.info("Found no PGP public key for ID {} in key store.", forId);
      getInfoDataManager().send(new InfoData(INFO_KEY_NOT_FOUND, forId));
      // A missing ID yields a NOT_FOUND placeholder key, not null.
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
    log.info("Found valid PGP public key ring for ID {} in key store.", forId);
    log.trace("Found PGP public key: {}", publicKey);
    getInfoDataManager().send(new InfoData(INFO_KEY_FOUND, forId));

    final var key = new PgpValidationKey(publicKey);
    key.setKeySource(getKeySource());
    return key;
  }

  private PGPPublicKey getKeyFromPublic(final Long forId) {
    return pubKeyRings.getPublicKey(forId);
  }

  private PGPPublicKey getKeyFromSecret(final Long forId) {
    final PGPSecretKey secretKey = secKeyRings.getSecretKey(forId);
    // Only the public half leaves this method; the secret key is never unlocked.
    return secretKey != null ? secretKey.getPublicKey() : null;
  }

  @Override
  protected PgpValidationKey getValidityKey(final EKeyValidity validity) {
    return new PgpValidationKey(validity, getKeySource());
  }

  @Override
  public String toString() {
    // Prints whichever collection is set, which is null only if the constructor was given null.
    return "PgpValidationKeyStoreLoader [keyRings=" + (pubKeyRings != null ? pubKeyRings : secKeyRings) + "]";
  }
}
