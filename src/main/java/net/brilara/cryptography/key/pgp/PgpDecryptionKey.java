/*
 * Holds a PGP private key and its public key for decryption, or, through the validity
 * constructors, a placeholder with no key material. Validity is the only state the checks read: it
 * becomes INVALID for a null key and on destroy. isDestroyed combines a null key with INVALID
 * validity, so a placeholder built as INVALID, or one built with a null key, already reports
 * destroyed.
 */
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a PGP private key for decryption with its public key. destroy drops both references and
 * marks the key invalid.
 */
public class PgpDecryptionKey extends ACryptographyKey<PGPPrivateKey> implements ISecretCryptographyKey<PGPPrivateKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpDecryptionKey.class);
  private PGPPrivateKey key;
  private PGPPublicKey publicKey;

  /**
   * A null key is still accepted: it is logged and marked INVALID instead of throwing, and
   * publicKey is kept as given.
   */
  public PgpDecryptionKey(PGPPrivateKey key, PGPPublicKey publicKey) {
    super(EKeyPurpose.DECRYPTION, ECryptographyType.PGP);
    this.key = key;
    this.publicKey = publicKey;
    if (key == null) {
      log.warn("Key was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  public PgpDecryptionKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  /**
   * Placeholder without key material: getKey returns null.
   */
  public PgpDecryptionKey(EKeyValidity validity, EKeySource keySource) {
    // Both key and publicKey stay null here, so only the validity and the source carry meaning.
    super(EKeyPurpose.DECRYPTION, ECryptographyType.PGP);
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  @Override
  public PGPPrivateKey getKey() {
    return key;
  }

  @Override
  public void destroy() {
    setKeyValidity(EKeyValidity.INVALID);
    this.key = null;
    this.publicKey = null;
  }

  @Override
  public boolean isDestroyed() {
    // Example: new PgpDecryptionKey(EKeyValidity.INVALID) returns true here without destroy ever
    // being called, while a live key returns false.
    return key == null && getKeyValidity() == EKeyValidity.INVALID;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("PGP Decryption Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Public Key ID: ");
    // For placeholders and destroyed keys, publicKey is null at this point.
    builder.append(PgpUtil.getPrettyId(publicKey));
    return builder.toString();
  }

}
