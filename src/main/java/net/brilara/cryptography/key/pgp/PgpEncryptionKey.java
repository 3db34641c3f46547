package net.brilara.cryptography.key.pgp;

import java.time.Instant;
import java.util.Iterator;
import java.util.stream.StreamSupport;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SignatureSubpacketTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a PGP public key ring for encryption. The key is the ring's encryption key that
 * {@link PgpUtil#getKeyComparator()} orders first, the newest valid one where there are several;
 * revoked keys are passed over. Any failed check is recorded as a validity state instead of
 * throwing.
 */
public class PgpEncryptionKey extends ACryptographyKey<PGPPublicKey> implements IPublicCryptographyKey<PGPPublicKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpEncryptionKey.class);
  private final PGPPublicKeyRing keyRing;
  private final PGPPublicKey key;

  public PgpEncryptionKey(PGPPublicKeyRing keyRing) {
    this(keyRing, null);
  }

  /**
   * A null email skips the user ID check.
   */
  public PgpEncryptionKey(PGPPublicKeyRing keyRing, String email) {
    super(EKeyPurpose.ENCRYPTION, ECryptographyType.PGP);
    this.keyRing = keyRing;
    if (keyRing == null) {
      log.warn("Key ring was <null>.");
      this.key = null;
      setKeyValidity(EKeyValidity.INVALID);
      return;
    }
    // Revoked keys are filtered out before the comparator chooses, so a revoked newer key cannot
    // hide an older valid one. The ring's master key takes part as well.
    this.key = StreamSupport.stream(keyRing.spliterator(), false).filter(PgpEncryptionKey::canEncrypt)
        .filter(k -> !k.hasRevocation()).min(PgpUtil.getKeyComparator()).orElse(null);
    // The checks run in order and the first failure decides; a key with no failure keeps the
    // validity set by the base class.
    if (key == null) {
      log.debug("Key ring with ID {} holds no encryption key.", PgpUtil.getPrettyId(getMasterKey()));
      setKeyValidity(EKeyValidity.INVALID);
    } else if (!isUsable(key) || !isUsable(getMasterKey())) {
      log.debug("Key ring with ID {} is expired or revoked.", PgpUtil.getPrettyId(getMasterKey()));
      setKeyValidity(EKeyValidity.INVALID);
    } else if (email != null && !PgpUtil.isKeyForEmail(getMasterKey(), email)) {
      log.debug("Email <{}> does not match user IDs of key ring with ID {}.", email, PgpUtil.getPrettyId(getMasterKey()));
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  public PgpEncryptionKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  /**
   * Placeholder without key material: getKey, getMasterKey and getKeyRing return null.
   */
  public PgpEncryptionKey(EKeyValidity validity, EKeySource keySource) {
    super(EKeyPurpose.ENCRYPTION, ECryptographyType.PGP);
    this.keyRing = null;
    this.key = null;
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  /**
   * An encryption key can encrypt unless its self-signatures give key flags without an encryption
   * flag.
   */
  private static boolean canEncrypt(PGPPublicKey key) {
    // The loop runs only for keys whose algorithm can encrypt. The first signature with hashed key
    // flags decides, and either encryption flag suffices.
    for (Iterator<PGPSignature> iter = key.getSignatures(); key.isEncryptionKey() && iter.hasNext();) {
      PGPSignatureSubpacketVector subpackets = iter.next().getHashedSubPackets();
      if (subpackets != null && subpackets.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) {
        return (subpackets.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0;
      }
    }
    // Without key flags on any signature, the algorithm alone decides.
    return key.isEncryptionKey();
  }

  /**
   * A key is usable when it is neither revoked nor outside the time it is valid for.
   */
  static boolean isUsable(PGPPublicKey key) {
    Instant now = Instant.now();
    Instant created = key.getCreationTime().toInstant();
    // A creation time in the future makes a key unusable; 0 valid seconds means no expiry. Created
    // at T with 86400 seconds, the key is usable until just before T plus one day, since isAfter
    // is strict.
    return !key.hasRevocation() && !created.isAfter(now)
        && (key.getValidSeconds() == 0 || created.plusSeconds(key.getValidSeconds()).isAfter(now));
  }

  @Override
  public PGPPublicKey getKey() {
    return this.key;
  }

  /**
   * The master key is the first key of the ring; null for a placeholder.
   */
  public PGPPublicKey getMasterKey() {
    return keyRing == null ? null : keyRing.getPublicKey();
  }

  public PGPPublicKeyRing getKeyRing() {
    return this.keyRing;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("PGP Encryption Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Encryption Key ID: ");
    builder.append(PgpUtil.getPrettyId(getKey()));
    return builder.toString();
  }

}
