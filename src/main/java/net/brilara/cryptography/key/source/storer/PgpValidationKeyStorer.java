/*
 * Binds PGP validation keys, identified by a Long, to a key source; SourceKeyStorer forwards each
 * store and removal to the given bridge, with the cryptography type fixed to PGP.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;

public class PgpValidationKeyStorer extends SourceKeyStorer<PgpValidationKey, Long> {

  public <W, V extends IKeySource<W>> PgpValidationKeyStorer(final V source,
      final IKeySourceStorerBridge<V, Long, PgpValidationKey> bridge) {
    super(source, bridge, ECryptographyType.PGP);
  }

}
