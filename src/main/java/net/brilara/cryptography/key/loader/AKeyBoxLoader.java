package net.brilara.cryptography.key.loader;

import java.util.Comparator;
import java.util.Optional;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

/**
 * Abstract loader for multi-blob {@link KeyBox} implementations.
 */
public abstract class AKeyBoxLoader<T extends IPublicCryptographyKey<?>, U, B extends KeyBlob> extends AKeyLoader<T, U> implements Comparator<T> {

	/** InfoData code in case the keystore is null. */
	public static final int INFO_NO_KEY_STORE = 200;
	
	/** InfoData code in case the ID is null. */
	public static final int INFO_NO_ID = 201;
	
	/** InfoData code in case a key was found for an ID. */
	public static final int INFO_KEY_FOUND = 202;
	
	/** InfoData code in case no key was found for an ID. */
	public static final int INFO_KEY_NOT_FOUND = 203;
	
	/** Type of blob to load. */
	private final BlobType blobType;
	
	/** Key box to load key from. */
	private final KeyBox keyBox;
	
	/**
	 * Creates a loader for the given key box.
	 * 
	 * @param keyBox
	 * @param type
	 */
	protected AKeyBoxLoader(final KeyBox keyBox, final BlobType type) {
		// The box is stored before the type check, and a null box is only rejected at load time so
		// that the loader can report INFO_NO_KEY_STORE.
		this.keyBox = keyBox;
		this.blobType = type;
		if (type == null) {
			throw new IllegalArgumentException("Blob Type must not be null.");
		}
	}

	/**
	 * @see net.brilara.cryptography.key.loader.IKeyLoader#getKeySource()
	 */
	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}
	
	/**
	 * @see net.brilara.cryptography.key.loader.AKeyLoader#loadInternalKey(java.lang.Object)
	 */
	@Override
	protected T loadInternalKey(final U forId) throws Exception {
		if (this.keyBox == null) {
			this.getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
			throw new IllegalArgumentException("Key Box must not be null.");
		}
		if (forId == null) {
			this.getInfoDataManager().send(new InfoData(INFO_NO_ID));
			throw new IllegalArgumentException("ID must not be null.");
		}
		
		// Blobs of other types are skipped, and every blob that matches becomes a key, with
		// failures turned into ERROR keys. The keys are sorted by validity ordinal, so the lowest
		// ordinal wins. If no blob matches, the Optional is empty.
		final Optional<T> key = this.keyBox.getKeyBlobs().stream()
				.filter(b -> b.getType() == this.blobType)
				.map(b -> this.blobToKey(b, forId))
				.sorted(this)
				.findFirst();
		// A present but invalid key is still returned, with its own validity, even though it is
		// reported as not found.
		if (key.isPresent() && key.get().isValid()) {
			this.getLog().info("Found valid public key ({}) for ID {} in key box.", this.getCryptography(), forId);
			this.getInfoDataManager().send(new InfoData(INFO_KEY_FOUND, forId));
		} else {
			this.getLog().info("Found no valid public key ({}) for ID {} in key box.", this.getCryptography(), forId);
			this.getInfoDataManager().send(new InfoData(INFO_KEY_NOT_FOUND, forId));
		}
		
		// The NOT_FOUND key is built eagerly even when a key is present, because orElse evaluates
		// its argument.
		return key.orElse(this.getValidityKey(EKeyValidity.NOT_FOUND));
	}

	/**
	 * Returns the key box loaded.
	 * 
	 * @return
	 */
	public KeyBox getKeyBox() {
		return this.keyBox;
	}
	
	/**
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(final T o1, final T o2) {
		// Keys are ordered by the declaration order of EKeyValidity, so a constant that should win
		// must come earlier in that enum.
		return Integer.compare(o1.getKeyValidity().ordinal(), o2.getKeyValidity().ordinal());
	}
	
	/**
	 * Creates a key for the given (@link KeyBlob} blob from the given ID (mail address)
	 * and validates it.
	 * 
	 * @param blob
	 * @param forId
	 * @return
	 */
	private T blobToKey(final KeyBlob blob, final U forId) {
		try {
			// This cast is unchecked. The blob type filter has to ensure that only blobs of type B
			// reach this point, or loadKeyFromBlob fails with a ClassCastException that is caught
			// below.
			final T key = this.loadKeyFromBlob((B) blob, forId);
			// A null key from the subclass is turned into NOT_FOUND here, so the stream never
			// holds a null and the sort cannot fail on one.
			return key == null ? this.getValidityKey(EKeyValidity.NOT_FOUND) : key;
		} catch (Exception e) {
			this.getLog().error("Could not load key from blob. Error message: " + e.getMessage(), e);
			return this.getValidityKey(EKeyValidity.ERROR);
		}
	}
	
	/**
	 * Loads the key it finds for the blob and an ID given (e.g. mail address). If no key
	 * was found, the {@link IPublicCryptographyKey#isValid()} method of the returned key should return <code>false</code>.
	 * 
	 * @param blob
	 * @param forId
	 * @return
	 * @throws Exception
	 */
	protected abstract T loadKeyFromBlob(final B blob, final U forId) throws Exception;
}
