package net.brilara.cryptography.key.pgp;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.StreamSupport;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the signing secret key of a PGP secret key ring with a copy of its password. The checks
 * follow {@link PgpEncryptionKey}; the password is not checked until the key is used.
 */
public class PgpSignKey extends ACryptographyKey<PGPSecretKey> implements ISecretCryptographyKey<PGPSecretKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpSignKey.class);
  private PGPSecretKeyRing keyRing;
  private PGPSecretKey key;
  private char[] password;

  /**
   * Uses the ring of the collection that holds the email; the key is NOT_FOUND when no ring does.
   */
  public PgpSignKey(PGPSecretKeyRingCollection keyRings, char[] password, String email) {
    // this(...) must run first: a missing ring there becomes INVALID, which is then overwritten
    // with NOT_FOUND.
    this(PgpUtil.getKeysForEmail(keyRings, email), password, email);
    if (keyRing == null) {
      setKeyValidity(EKeyValidity.NOT_FOUND);
    }
  }

  /**
   * A null email skips the user ID check. The password is copied, so destroy clears only this
   * key's copy.
   */
  public PgpSignKey(PGPSecretKeyRing keyRing, char[] password, String email) {
    super(EKeyPurpose.SIGNING, ECryptographyType.PGP);
    this.keyRing = keyRing;
    // The clone lets the caller wipe its own array and keeps destroy from wiping the caller's.
    this.password = password == null ? null : password.clone();
    if (keyRing == null) {
      log.warn("Key ring was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
      return;
    }
    // Same choice as in PgpEncryptionKey: signing keys without revocation, ordered by the key
    // comparator applied to their public keys.
    this.key = StreamSupport.stream(keyRing.spliterator(), false).filter(PGPSecretKey::isSigningKey)
        .filter(k -> !k.getPublicKey().hasRevocation())
        .min(Comparator.comparing(PGPSecretKey::getPublicKey, PgpUtil.getKeyComparator())).orElse(null);
    if (key == null) {
      log.debug("Key ring with ID {} holds no signing key.", PgpUtil.getPrettyId(keyRing.getSecretKey()));
      setKeyValidity(EKeyValidity.INVALID);
    } else if (!PgpEncryptionKey.isUsable(key.getPublicKey()) || !PgpEncryptionKey.isUsable(keyRing.getPublicKey())) {
      log.debug("Key ring with ID {} is expired or revoked.", PgpUtil.getPrettyId(keyRing.getSecretKey()));
      setKeyValidity(EKeyValidity.INVALID);
    } else if (email != null && !PgpUtil.isKeyForEmail(keyRing.getSecretKey(), email)) {
      log.debug("Email <{}> does not match user IDs of key ring with ID {}.", email, PgpUtil.getPrettyId(keyRing.getSecretKey()));
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  public PgpSignKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  /**
   * Placeholder without key material: getKey and getKeyRing return null.
   */
  public PgpSignKey(EKeyValidity validity, EKeySource keySource) {
    super(EKeyPurpose.SIGNING, ECryptographyType.PGP);
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  @Override
  public PGPSecretKey getKey() {
    return key;
  }

  public PGPSecretKeyRing getKeyRing() {
    return keyRing;
  }

  /**
   * The password that opens the secret key for signing.
   */
  public char[] getPassword() {
    return password;
  }

  @Override
  public void destroy() {
    setKeyValidity(EKeyValidity.INVALID);
    if (password != null) {
      // The characters are overwritten before the reference is dropped, so they do not stay in the
      // array.
      Arrays.fill(password, '\0');
    }
    this.password = null;
    this.key = null;
    this.keyRing = null;
  }

  @Override
  public boolean isDestroyed() {
    // A placeholder made with INVALID also counts as destroyed, since it has no key and no
    // password.
    return key == null && password == null && getKeyValidity() == EKeyValidity.INVALID;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("PGP Sign Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Sign Key ID: ");
    builder.append(PgpUtil.getPrettyId(getKey()));
    return builder.toString();
  }

}
