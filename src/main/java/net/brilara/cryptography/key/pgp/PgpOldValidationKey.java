package net.brilara.cryptography.key.pgp;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * The older type of PGP validation key; it validates as a {@link PgpValidationKey} does.
 */
public class PgpOldValidationKey extends PgpValidationKey {

  /**
   * Only the placeholder constructor exists; both arguments go to PgpValidationKey unchanged.
   */
  public PgpOldValidationKey(EKeyValidity validity, EKeySource keySource) {
    super(validity, keySource);
  }

}
