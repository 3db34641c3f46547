/*
 * Wraps an OpenPGP public key as a PGP validation key and records its purpose and cryptography
 * type through the shared base class. One constructor takes key material and marks a null key
 * invalid. The other constructors carry only a validity and a source and leave the key null, for
 * outcomes where no key could be produced. toString combines the base class state with a printable
 * key id from PgpUtil.
 */
package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpValidationKey extends ACryptographyKey<PGPPublicKey> implements IPublicCryptographyKey<PGPPublicKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpValidationKey.class);
  /**
   * Stays null when a validity-only constructor is used.
   */
  private PGPPublicKey key;

  public PgpValidationKey(PGPPublicKey key) {
    super(EKeyPurpose.VALIDATION, ECryptographyType.PGP);
    this.key = key;
    // A null key is kept but flagged invalid rather than rejected, so callers check validity
    // instead of catching an exception.
    if (key == null) {
      log.warn("Public key was <null>.");
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  public PgpValidationKey(EKeyValidity validity) {
    this(validity, EKeySource.UNKNOWN);
  }

  public PgpValidationKey(EKeyValidity validity, EKeySource keySource) {
    super(EKeyPurpose.VALIDATION, ECryptographyType.PGP);
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  @Override
  public PGPPublicKey getKey() {
    return this.key;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("PGP Public Key. ");
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Key Purpose: ");
    builder.append(getKeyPurpose());
    builder.append("; Key Source: ");
    builder.append(getKeySource());
    builder.append("; Validation Key ID: ");
    builder.append(PgpUtil.getPrettyId(getKey()));
    return builder.toString();
  }

}
