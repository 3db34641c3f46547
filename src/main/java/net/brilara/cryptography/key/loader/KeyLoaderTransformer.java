package net.brilara.cryptography.key.loader;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Transformer to transform a key loader from one generic type to another.
 */
public class KeyLoaderTransformer<T extends ICryptographyKey<?>, U, V> implements IKeyLoader<T, U> {

	/**
	 * Transforms the loader of V into a loader of U where U is transformed into V by the given
	 * transformer.
	 * 
	 * @param loader
	 * @param transformer
	 * @return
	 */
	public static final <T extends ICryptographyKey<?>, U, V> IKeyLoader<T, U> create(final IKeyLoader<T, V> loader, final Function<U, V> transformer) {
		// The result has the same source and cryptography as the wrapped loader. Only the ID type
		// changes.
		return new KeyLoaderTransformer<>(loader, transformer);
	}
	
	/** The loader to transform. */
	private final IKeyLoader<T, V> loader;
	
	/** The transformer to transform U into V. */
	private final Function<U, V> transformer;
	
	/**
	 * CTOR
	 * 
	 * @param loader
	 * @param transformer
	 */
	public KeyLoaderTransformer(final IKeyLoader<T, V> loader, final Function<U, V> transformer) {
		this.loader = loader;
		this.transformer = transformer;
		if (loader == null) {
			throw new IllegalArgumentException("Loader must not be null.");
		}
		if (transformer == null) {
			throw new IllegalArgumentException("Transformer must not be null.");
		}
	}
	
	@Override
	public T loadKey(final U id) {
		// The transformer runs on every call, and it may map any ID, including null, to whatever
		// ID the wrapped loader expects.
		return this.loader.loadKey(this.transformer.apply(id));
	}

	@Override
	public EKeySource getKeySource() {
		return this.loader.getKeySource();
	}

	@Override
	public ECryptographyType getCryptography() {
		return this.loader.getCryptography();
	}
	
	/**
	 * Returns the loader underlying this transforming loader.
	 * 
	 * @return
	 */
	public IKeyLoader<T, V> getUnderlyingLoader() {
		return this.loader;
	}
}
