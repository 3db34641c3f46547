/*
 * Ties one key source to one bridge: loading an ID hands that source and the ID to the bridge, and
 * a key standing for a validity state comes from the supplied function. The reported key source
 * type is read from the source, while the cryptography type is fixed at construction.
 */
package net.brilara.cryptography.key.source.loader;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.bridge.IKeySourceLoaderBridge;

/**
 * Key loader to load a key from an abstract key source
 * 
 */
public class SourceKeyLoader<T extends ICryptographyKey<?>, U> extends AKeyLoader<T, U> {
	
	//Source information
	private final IKeySource<?> source;
	/**
	 * Held with the source type widened to IKeySource<?>; the constructor's cast holds because
	 * loadInternalKey only ever passes the source given with this bridge.
	 */
	private final IKeySourceLoaderBridge<IKeySource<?>, U, T> bridge;
	private final Function<EKeyValidity, T> validityKeyFunc;
	private final ECryptographyType cryptography;
	
	@SuppressWarnings("unchecked")
	public <W, V extends IKeySource<W>> SourceKeyLoader(final V sourceVal, final IKeySourceLoaderBridge<V, U, T> bridgeVal, final Function<EKeyValidity, T> validityKeyFuncVal,
			final ECryptographyType cryptographyVal) {
		source = sourceVal;
		bridge = (IKeySourceLoaderBridge<IKeySource<?>, U, T>) bridgeVal;
		validityKeyFunc = validityKeyFuncVal;
		cryptography = cryptographyVal;
	}
	
	@Override
	public EKeySource getKeySource() {
		// Asked of the source on each call rather than stored.
		return source.getType();
	}

	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}
	
	@Override
	protected T loadInternalKey(final U forId) throws Exception {
		return bridge.load(source, forId);
	}

	@Override
	protected T getValidityKey(final EKeyValidity validity) {
		return validityKeyFunc.apply(validity);
	}
}
