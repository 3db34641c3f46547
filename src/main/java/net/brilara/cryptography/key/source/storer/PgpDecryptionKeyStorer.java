/*
 * Binds PGP decryption keys, identified by a Long, to a key source; SourceKeyStorer forwards each
 * store and removal to the given bridge, with the cryptography type fixed to PGP.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;

public class PgpDecryptionKeyStorer extends SourceKeyStorer<PgpDecryptionKey, Long> {

  public <W, V extends IKeySource<W>> PgpDecryptionKeyStorer(final V source,
      final IKeySourceStorerBridge<V, Long, PgpDecryptionKey> bridge) {
    super(source, bridge, ECryptographyType.PGP);
  }

}
