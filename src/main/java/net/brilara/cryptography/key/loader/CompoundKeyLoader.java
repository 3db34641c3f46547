package net.brilara.cryptography.key.loader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.ValidityKeyFactory;

/**
 * Compound loader which loads keys from different sources.
 */
public class CompoundKeyLoader<T extends ICryptographyKey<?>, U> extends AKeyLoader<T, U> {
	
	/** InfoData code when a new query loader is evaluated. */
	public static final int INFO_QUERY_KEY_LOADER = 900;
	
	/**
	 * Returns the function for a class of a key which creates an instance
	 * by calling the {@link ValidityKeyFactory}.
	 * 
	 * @param keyType Type of the key to create
	 * @return Function to create a key
	 */
	public static final <T extends ICryptographyKey<?>> BiFunction<EKeyValidity, EKeySource, T> validityKeyFromFactory(final Class<T> keyType) {
		return (validity, source) -> ValidityKeyFactory.getInstance().create(keyType, validity, source);
	}
	
	/** List of suppliers to instantiate loaders only if they are really needed. */
	private final List<Supplier<IKeyLoader<T, U>>> suppliers = new ArrayList<>(0);
	
	/** Function to create an instance of a validity key. */
	private final BiFunction<EKeyValidity, EKeySource, T> validityKeyFunction;
	
	/** The cryptography for this key loader. */
	private final ECryptographyType cryptography;
	
	/** Internal queue of loaders. */
	private final List<IKeyLoader<T, U>> loaders = new ArrayList<>(0);
	
	/**
	 * CTOR
	 * 
	 * @param keyType
	 */
	public CompoundKeyLoader(final Class<T> keyType) {
		this(validityKeyFromFactory(keyType));
	}
	
	/**
	 * CTOR
	 * 
	 * @param createValidityKey
	 */
	public CompoundKeyLoader(final BiFunction<EKeyValidity, EKeySource, T> createValidityKey) {
		this.validityKeyFunction = createValidityKey;
		// The function is called once at construction to find the cryptography, so it must work at
		// that point and must not return null.
		this.cryptography = this.getValidityKey(EKeyValidity.NOT_FOUND).getCryptography();
	}

	/**
	 * @see net.brilara.cryptography.key.loader.AKeyLoader#loadInternalKey(java.lang.Object)
	 */
	@Override
	protected T loadInternalKey(final U forId) throws Exception {
		T bestKey = null;
		int i = 0;
		
		// 1. Evaluate already instantiated loaders
		Iterator<IKeyLoader<T, U>> loaderIterator = this.loaders.iterator();
		while (loaderIterator.hasNext()) {
			final IKeyLoader<T, U> loader = loaderIterator.next();
			// i counts queries across both phases, so the numbers continue into the supplier
			// phase.
			this.getInfoDataManager().send(new InfoData(INFO_QUERY_KEY_LOADER, i++, loader.getKeySource()));
			final T key = this.loadKey(loader, forId);
			bestKey = this.chooseBetterKey(bestKey, key);
			if (bestKey.isValid()) {
				break;
			}
		}
		
		// 2. If nothing is found yet, evaluate new loaders ones at a time
		if (bestKey == null || !bestKey.isValid()) {
			final Iterator<Supplier<IKeyLoader<T, U>>> supplierIterator = this.suppliers.iterator();
			while (supplierIterator.hasNext()) {
				final IKeyLoader<T, U> loader = this.loadLoader(supplierIterator.next());
				// Each supplier is used only once. Its loader is cached, and the supplier is
				// removed, even if that loader finds nothing.
				this.loaders.add(loader);
				supplierIterator.remove();
				this.getInfoDataManager().send(new InfoData(INFO_QUERY_KEY_LOADER, i++, loader.getKeySource()));
				final T key = this.loadKey(loader, forId);
				bestKey = this.chooseBetterKey(bestKey, key);
				if (bestKey.isValid()) {
					break;
				}
			}
		}
		
		if (bestKey == null) {
			bestKey = this.getValidityKey(EKeyValidity.NOT_FOUND);
		}
		return bestKey;
	}
	
	/**
	 * Loads the {@link IKeyLoader} from a given supplier. If this fails, a dummy
	 * loader will be returned which returns the {@link EKeyValidity#ERROR} validity
	 * key.
	 * 
	 * @param supplier
	 * @return
	 */
	private IKeyLoader<T, U> loadLoader(final Supplier<IKeyLoader<T, U>> supplier) {
		try {
			this.getLog().debug("Creating loader.");
			return supplier.get();
		} catch (Exception e) {
			this.getLog().error("Unexpected error creating loader. Error message: " + e.getMessage(), e);
			// A supplier that fails is replaced by a loader that always returns an ERROR key. That
			// loader is cached like any other.
			return StaticKeyLoader.transform(this.getValidityKey(EKeyValidity.ERROR));
		}
	}
	
	/**
	 * Loads the key for the given ID from the single key loader specified.
	 * If the key loader throws an exception, an error key will be returned.
	 * 
	 * @param loader
	 * @param forId
	 * @return
	 */
	private T loadKey(final IKeyLoader<T, U> loader, final U forId) {
		try {
			this.getLog().debug("Loading key from location: {}", loader.getKeySource());
			return loader.loadKey(forId);
		} catch (Exception e) {
			this.getLog().error("Unexpected error retrieving key from: " + loader + ". Error message: " + e.getMessage(), e);
			// The ERROR key keeps the failing loader's source, unlike getValidityKey, which uses
			// UNKNOWN.
			return this.validityKeyFunction.apply(EKeyValidity.ERROR, loader.getKeySource());
		}
	}
	
	/**
	 * Chooses the key with the lower {@link EKeyValidity} value.
	 * 
	 * @param key1
	 * @param key2
	 * @return
	 */
	private T chooseBetterKey(final T key1, final T key2) {
		if (key1 == null) {
			return key2;
		}
		if (key2 == null) {
			return key1;
		}
		
		// A lower EKeyValidity ordinal is better. On a tie the earlier key is kept, so earlier
		// loaders take precedence.
		if (key2.getKeyValidity().compareTo(key1.getKeyValidity()) < 0) {
			return key2;
		}
		return key1;
	}

	/**
	 * @see net.brilara.cryptography.key.loader.IKeyLoader#getKeySource()
	 */
	@Override
	public EKeySource getKeySource() {
		return EKeySource.UNKNOWN;
	}
	
	/**
	 * @see net.brilara.cryptography.key.loader.IKeyLoader#getCryptography()
	 */
	@Override
	public ECryptographyType getCryptography() {
		return this.cryptography;
	}


	/**
	 * @see net.brilara.cryptography.key.loader.AKeyLoader#getValidityKey(net.brilara.cryptography.enums.EKeyValidity)
	 */
	@Override
	protected T getValidityKey(final EKeyValidity validity) {
		return this.validityKeyFunction.apply(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Returns the list of suppliers that can create loaders.
	 * 
	 * @return
	 */
	public List<Supplier<IKeyLoader<T, U>>> getKeyLoaderSuppliers() {
		// This returns the live list. Adding suppliers here enables them for later loads.
		return this.suppliers;
	}
	
	/**
	 * Returns the loaders loaded.
	 * 
	 * @return
	 */
	public List<IKeyLoader<T, U>> getKeyLoaders() {
		return this.loaders;
	}
}
