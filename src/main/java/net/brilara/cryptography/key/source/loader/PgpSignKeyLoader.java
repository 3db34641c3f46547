/*
 * Loader for PGP signing keys, looked up by a String through the given bridge; the lambda builds a
 * key for a validity state that carries the source's type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

public class PgpSignKeyLoader extends SourceKeyLoader<PgpSignKey, String> {
	
	public <W, V extends IKeySource<W>> PgpSignKeyLoader(final V source, final IKeySourceLoaderBridge<V, String, PgpSignKey> bridge) {
		super(source, bridge, val -> new PgpSignKey(val, source.getType()), ECryptographyType.PGP);
	}

}
