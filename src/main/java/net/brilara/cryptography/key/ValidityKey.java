package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * 	This class is used to provide information about the key validity when no valid key could be retrieved.
 * 	It never contains a key.
 *
 */
public class ValidityKey<T> extends ACryptographyKey<T> implements IPublicCryptographyKey<T>, ISecretCryptographyKey<T> {
	/**
	 * 	Creates a new key with the {@code ERROR} validity used for S/MIME.
	 * 	@param <T> The key type.
	 * 	@return The new S/MIME key with the requested validity.
	 */
	public static final <T> ValidityKey<T> errorSmimeKey() {
		// The element type is inferred from the caller's target, so these keys can stand in for
		// any key type.
		return key(EKeyValidity.ERROR, ECryptographyType.SMIME);
	}

	/**
	 * 	Creates a new key with the {@code INVALID} validity used for S/MIME.
	 * 	@param <T> The key type.
	 * 	@return The new S/MIME key with the requested validity.
	 */
	public static final <T> ValidityKey<T> invalidSmimeKey() {
		return key(EKeyValidity.INVALID, ECryptographyType.SMIME);
	}

	/**
	 * 	Creates a new key with the {@code NOT_FOUND} validity used for S/MIME.
	 * 	@param <T> The key type.
	 * 	@return The new S/MIME key with the requested validity.
	 */
	public static final <T> ValidityKey<T> notFoundSmimeKey() {
		return key(EKeyValidity.NOT_FOUND, ECryptographyType.SMIME);
	}

	/**
	 * 	Creates a new key with the {@code ERROR} validity used for PGP.
	 * 	@param <T> The key type.
	 * 	@return The new PGP key with the requested validity.
	 */
	public static final <T> ValidityKey<T> errorPgpKey() {
		return key(EKeyValidity.ERROR, ECryptographyType.PGP);
	}

	/**
	 * 	Creates a new key with the {@code INVALID} validity used for PGP.
	 * 	@param <T> The key type.
	 * 	@return The new PGP key with the requested validity.
	 */
	public static final <T> ValidityKey<T> invalidPgpKey() {
		return key(EKeyValidity.INVALID, ECryptographyType.PGP);
	}

	/**
	 * 	Creates a new key with the {@code NOT_FOUND} validity used for PGP.
	 * 	@param <T> The key type.
	 * 	@return The new PGP key with the requested validity.
	 */
	public static final <T> ValidityKey<T> notFoundPgpKey() {
		return key(EKeyValidity.NOT_FOUND, ECryptographyType.PGP);
	}

	/**
	 * 	This method can be used to create a new ValidityKey.
	 * 	@param <T> The key type.
	 * 	@param validity The key validity. Valid keys are not accepted.
	 * 	@param cryptography The cryptographic type of the key.
	 * 	@return The new key with the requested validity.
	 */
	public static final <T> ValidityKey<T> key(final EKeyValidity validity, final ECryptographyType cryptography) {
		// Null and VALID are both rejected, so a ValidityKey can never report itself as valid.
		if (validity == null) {
			throw new IllegalArgumentException("Validity must not be null.");
		} else if (validity == EKeyValidity.VALID) {
			throw new IllegalArgumentException("This method cannot be used to create a valid key.");
		} else {
			// A null purpose becomes UNDEFINED in the superclass; a null cryptography is not
			// checked here and becomes NONE.
			final ValidityKey<T> key = new ValidityKey<>(null, cryptography);
			// The validity is set after construction because the superclass constructor always
			// starts as VALID.
			key.setKeyValidity(validity);
			return key;
		}
	}

	/**
	 * 	Creates a key with the given purpose and cryptography.
	 * 	@param keyPurpose The purpose of the key.
	 * 	@param cryptography The cryptographic type of the key.
	 */
	private ValidityKey(final EKeyPurpose keyPurpose, final ECryptographyType cryptography) {
		// Private, so instances come only from the factory methods, which guarantee a non-VALID
		// state.
		super(keyPurpose, cryptography);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getKey() {
		// Always null; equals and hashCode therefore compare these keys by their enum fields
		// alone.
		return null;
	}
}
