/*
 * Loader for PGP decryption keys, looked up by a Long key ID through the given bridge; the lambda
 * passed up builds a key for a validity state that carries the source's type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

public class PgpDecryptionKeyLoader extends SourceKeyLoader<PgpDecryptionKey, Long> {
	
	public <W, V extends IKeySource<W>> PgpDecryptionKeyLoader(final V source, final IKeySourceLoaderBridge<V, Long, PgpDecryptionKey> bridge) {
		super(source, bridge, val -> new PgpDecryptionKey(val, source.getType()), ECryptographyType.PGP);
	}

}
