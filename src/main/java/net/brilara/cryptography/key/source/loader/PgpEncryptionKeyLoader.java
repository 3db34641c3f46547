/*
 * Loader for PGP encryption keys, looked up by a String through the given bridge; the lambda
 * passed up builds a key for a validity state that carries the source's type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

public class PgpEncryptionKeyLoader extends SourceKeyLoader<PgpEncryptionKey, String> {
	
	public <W, V extends IKeySource<W>> PgpEncryptionKeyLoader(final V source, final IKeySourceLoaderBridge<V, String, PgpEncryptionKey> bridge) {
		super(source, bridge, val -> new PgpEncryptionKey(val, source.getType()), ECryptographyType.PGP);
	}

}
