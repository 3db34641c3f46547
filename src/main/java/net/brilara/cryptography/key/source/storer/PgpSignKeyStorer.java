/*
 * Binds PGP signing keys, identified by a String, to a key source; SourceKeyStorer forwards each
 * store and removal to the bridge, with the cryptography type fixed to PGP.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;

public class PgpSignKeyStorer extends SourceKeyStorer<PgpSignKey, String> {

  public <W, V extends IKeySource<W>> PgpSignKeyStorer(final V source, final IKeySourceStorerBridge<V, String, PgpSignKey> bridge) {
    super(source, bridge, ECryptographyType.PGP);
  }

}
