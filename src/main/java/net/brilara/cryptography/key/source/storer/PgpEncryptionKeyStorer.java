/*
 * Binds PGP encryption keys, identified by a String, to a key source; SourceKeyStorer forwards
 * each store and removal to the given bridge, with the cryptography type fixed to PGP.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;

public class PgpEncryptionKeyStorer extends SourceKeyStorer<PgpEncryptionKey, String> {

  public <W, V extends IKeySource<W>> PgpEncryptionKeyStorer(final V source,
      final IKeySourceStorerBridge<V, String, PgpEncryptionKey> bridge) {
    super(source, bridge, ECryptographyType.PGP);
  }

}
