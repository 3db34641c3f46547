package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * The {@link PgpDecryptionKeyStoreLoader} class can be used to load PGP {@link Key}s from a
 * {@link PGPSecretKeyRingCollection} (like a PGP key store).<br>
 * <br>
 * Note: The EXPIRED {@link EKeyValidity} is not supported in this implementation.
 *
 */
public class PgpDecryptionKeyStoreLoader extends AKeyLoader<PgpDecryptionKey, Long> {

  /**
   * The key ring collection to load keys from.
   */
  private final PGPSecretKeyRingCollection keyRings;

  /**
   * The optional password to decrypt keys in key store.
   */
  private final char[] password;

  /**
   * Instantiates a new {@link PgpDecryptionKeyStoreLoader} for given {@link PGPSecretKeyRingCollection}.
   *
   * @param keyRings The key ring collection to load keys from.
   * @param password The password to decrypt keys or null (the password is only needed, if it is set on the key store)
   */
  public PgpDecryptionKeyStoreLoader(final PGPSecretKeyRingCollection keyRings, final char[] password) {
    // The fields are assigned before the null check, so a failed check leaves nothing usable; the
    // instance is never returned to the caller.
    super();
    this.keyRings = keyRings;
    this.password = password;

    if (keyRings == null) {
      throw new IllegalArgumentException("Key Ring Collection must not be null.");
    }
  }

  @Override
  protected PgpDecryptionKey loadInternalKey(final Long forId) throws Exception {
    // The same ID looks up the ring and then the key inside it, so forId must be the ID of a key
    // held in a ring of this collection.
    PGPSecretKeyRing secretKeyRing = keyRings.getSecretKeyRing(forId);
    if (secretKeyRing == null) {
      // A missing ring yields a placeholder key with NOT_FOUND validity instead of null or an
      // exception.
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }

    PGPSecretKey secretKey = secretKeyRing.getSecretKey(forId);

    // The password may be null; it is passed through as is, and a key store without a password
    // needs none.
    PgpDecryptionKey key =
        new PgpDecryptionKey(PgpUtil.extractPrivateKey(secretKey, password), secretKeyRing.getPublicKey());
    key.setKeySource(getKeySource());
    return key;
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
  protected PgpDecryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpDecryptionKey(validity, getKeySource());
  }

  /**
   * Gets the key ring collection.
   *
   * @return The key ring collection
   */
  public PGPSecretKeyRingCollection getKeyRings() {
    return keyRings;
  }

  @Override
  public String toString() {
    // The password is masked so that it never appears in logs or string output.
    return "PgpDecryptionKeyStoreLoader [keyRings=" + keyRings + ", password=*****]";
  }

}
