package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Key loader which returns a static key for any ID.
 */
public class StaticKeyLoader<T extends ICryptographyKey<?>> implements IKeyLoader<T, Void> {

	/**
	 * Transforms the key into a loader which can be loaded with any parameter but which
	 * always loads the given key.
	 * 
	 * @param key
	 * @return
	 */
	public static final <T extends ICryptographyKey<?>, U> IKeyLoader<T, U> transform(final T key) {
		return transform(new StaticKeyLoader<>(key));
	}
	
	/**
	 * Transforms the loader into a different interface.
	 * 
	 * @param loader
	 * @return
	 */
	public static final <T extends ICryptographyKey<?>, U> IKeyLoader<T, U> transform(final StaticKeyLoader<T> loader) {
		// Every ID is mapped to null, which is the only value of Void, so any ID type can be used.
		return KeyLoaderTransformer.create(loader, o -> null);
	}
	
	/** The key to return on {@link #loadKey(Void)}. */
	private final T key;
	
	/**
	 * CTOR
	 * 
	 * @param key
	 */
	public StaticKeyLoader(final T key) {
		// A null key is rejected here, so getKeySource and getCryptography can call the key
		// without a null check.
		this.key = key;
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
	}
	
	@Override
	public T loadKey(final Void id) {
		return this.key;
	}

	@Override
	public EKeySource getKeySource() {
		return this.key.getKeySource();
	}
	
	@Override
	public ECryptographyType getCryptography() {
		return this.key.getCryptography();
	}

}
