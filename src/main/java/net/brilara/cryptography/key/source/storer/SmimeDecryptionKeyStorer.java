/*
 * Binds S/MIME decryption keys, identified by a CMS RecipientId from the bundled Bouncy Castle
 * package, to a key source; SourceKeyStorer forwards each store and removal to the bridge, with
 * cryptography fixed to SMIME.
 */
package net.brilara.cryptography.key.source.storer;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceStorerBridge;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

public class SmimeDecryptionKeyStorer extends SourceKeyStorer<SmimeDecryptionKey, RecipientId> {

  public <W, V extends IKeySource<W>> SmimeDecryptionKeyStorer(final V source,
      final IKeySourceStorerBridge<V, RecipientId, SmimeDecryptionKey> bridge) {
    super(source, bridge, ECryptographyType.SMIME);
  }

}
