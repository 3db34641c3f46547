/*
 * Loader for S/MIME decryption keys, looked up by a Bouncy Castle CMS RecipientId through the
 * given bridge; the lambda passed up builds a key for a validity state that carries the source's
 * type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

public class SmimeDecryptionKeyLoader extends SourceKeyLoader<SmimeDecryptionKey, RecipientId> {
	
	public <W, V extends IKeySource<W>> SmimeDecryptionKeyLoader(final V source, final IKeySourceLoaderBridge<V, RecipientId, SmimeDecryptionKey> bridge) {
		super(source, bridge, val -> new SmimeDecryptionKey(val, source.getType()), ECryptographyType.SMIME);
	}

}
