/*
 * Binds S/MIME signing keys, identified by a String, to a key source; SourceKeyStorer forwards
 * each store and removal to the given bridge, with the cryptography type fixed to SMIME.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;

public class SmimeSignKeyStorer extends SourceKeyStorer<SmimeSignKey, String> {

  public <W, V extends IKeySource<W>> SmimeSignKeyStorer(final V source, final IKeySourceStorerBridge<V, String, SmimeSignKey> bridge) {
    super(source, bridge, ECryptographyType.SMIME);
  }

}
