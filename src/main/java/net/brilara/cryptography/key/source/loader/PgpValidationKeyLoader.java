/*
 * Loader for PGP validation keys, looked up by a Long key ID through the given bridge; the lambda
 * builds a key for a validity state that carries the source's type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

public class PgpValidationKeyLoader extends SourceKeyLoader<PgpValidationKey, Long> {
	
	public <W, V extends IKeySource<W>> PgpValidationKeyLoader(final V source, final IKeySourceLoaderBridge<V, Long, PgpValidationKey> bridge) {
		super(source, bridge, val -> new PgpValidationKey(val, source.getType()), ECryptographyType.PGP);
	}

}
