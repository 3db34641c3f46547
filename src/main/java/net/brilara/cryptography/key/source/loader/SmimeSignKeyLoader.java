/*
 * Loader for S/MIME signing keys, looked up by a String through the given bridge; the lambda
 * builds a key for a validity state that carries the source's type.
 */
package net.brilara.cryptography.key.source.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

public class SmimeSignKeyLoader extends SourceKeyLoader<SmimeSignKey, String> {
	
	public <W, V extends IKeySource<W>> SmimeSignKeyLoader(final V source, final IKeySourceLoaderBridge<V, String, SmimeSignKey> bridge) {
		super(source, bridge, val -> new SmimeSignKey(val, source.getType()), ECryptographyType.SMIME);
	}

}
