/*
 * Loader for S/MIME encryption keys, looked up by a String through the given bridge; the lambda
 * builds a key for a validity state that carries the source's type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

public class SmimeEncryptionKeyLoader extends SourceKeyLoader<SmimeEncryptionKey, String> {
	
	public <W, V extends IKeySource<W>> SmimeEncryptionKeyLoader(final V source, final IKeySourceLoaderBridge<V, String, SmimeEncryptionKey> bridge) {
		super(source, bridge, val -> new SmimeEncryptionKey(val, source.getType()), ECryptographyType.SMIME);
	}

}
