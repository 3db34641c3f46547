package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpDecryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpOldValidationKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.pgp.PgpValidationKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;

/**
 * 	This factory creates keys of a given type which carry no key data, only a key validity and a key source.
 * 	Valid keys cannot be created with it.
 *
 */
public class ValidityKeyFactory {
	/** The instance reference. */
	private static ValidityKeyFactory instance;

	/**
	 *	Returns this instance and creates it if it was not yet initialized.
	 *	@return The instance reference of this factory.
	 */
	public static final ValidityKeyFactory getInstance() {
		// Lazy creation without synchronization: concurrent first calls may each create an
		// instance. The factory holds no state, so either works.
		if (instance == null) {
			instance = new ValidityKeyFactory();
		}
		return instance;
	}

	/**
	 * 	Creates a new {@link ICryptographyKey} of the given type with the key source {@link EKeySource#UNKNOWN}. Remember that the key will
	 * 	not contain any data, but only key sources and the key validity.
	 * 	@param keyType The desired key type.
	 * 	@param keyValidity The desired key validity.
	 * 	@return The created key.
	 * 	@throws IllegalArgumentException If an argument is null, the key type cannot be created or the key validity is
	 * 									 {@link EKeyValidity#VALID}.
	 */
	public <T extends ICryptographyKey<?>> T create(final Class<T> keyType, final EKeyValidity keyValidity) {
		// Delegates so a null key type, a null validity or VALID is rejected by the same checks.
		return create(keyType, keyValidity, EKeySource.UNKNOWN);
	}

	/**
	 * 	Creates a new {@link ICryptographyKey} of the given type. Remember that the key will
	 * 	not contain any data, but only key sources and the key validity.
	 * 	@param keyType The desired key type.
	 * 	@param keyValidity The desired key validity.
	 * 	@param keySource The key source the key was retrieved from or the key validity source in case of errors.
	 * 	@return The created key.
	 * 	@throws IllegalArgumentException If an argument is null, the key type cannot be created or the key validity is
	 * 									 {@link EKeyValidity#VALID}.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ICryptographyKey<?>> T create(final Class<T> keyType, final EKeyValidity keyValidity, final EKeySource keySource) {
		// Validation comes first, so no constructor or reflective call ever runs with null or
		// VALID arguments.
		sanityCheck(keyType, keyValidity, keySource);
		// This cast is unchecked; every branch of createKey builds exactly keyType, so the result
		// matches T.
		return (T) createKey(keyType, keyValidity, keySource);
	}

	/**
	 * 	Creates the new {@link ICryptographyKey} object. Known key types are created directly, any other
	 * 	key type is created using reflection.
	 * 	@param keyType The desired key type.
	 * 	@param keyValidity The desired key validity.
	 * 	@param keySource The key source the key was retrieved from or the key validity source in case of errors.
	 * 	@return The created key.
	 */
	private ICryptographyKey<?> createKey(final Class<? extends ICryptographyKey<?>> keyType, final EKeyValidity keyValidity,
			final EKeySource keySource) {
		// Known types are matched exactly, not by subclass, so a subclass of one of these keys
		// goes through reflection instead.
		if (keyType.equals(PgpDecryptionKey.class)) {
			return new PgpDecryptionKey(keyValidity, keySource);
		} else if (keyType.equals(PgpEncryptionKey.class)) {
			return new PgpEncryptionKey(keyValidity, keySource);
		} else if (keyType.equals(PgpSignKey.class)) {
			return new PgpSignKey(keyValidity, keySource);
		} else if (keyType.equals(PgpOldValidationKey.class)) {
			return new PgpOldValidationKey(keyValidity, keySource);
		} else if (keyType.equals(PgpValidationKey.class)) {
			return new PgpValidationKey(keyValidity, keySource);
		} else if (keyType.equals(SmimeDecryptionKey.class)) {
			return new SmimeDecryptionKey(keyValidity, keySource);
		} else if (keyType.equals(SmimeEncryptionKey.class)) {
			return new SmimeEncryptionKey(keyValidity, keySource);
		} else if (keyType.equals(SmimeSignKey.class)) {
			return new SmimeSignKey(keyValidity, keySource);
		} else {
			// Any other type, including interfaces and abstract classes, is attempted reflectively
			// and fails there.
			return createViaReflection(keyType, keyValidity, keySource);
		}
	}

	/**
	 * 	Creates a key using reflection for key types unknown to {@link #createKey(Class, EKeyValidity, EKeySource)}.
	 * 	The key type needs a public constructor taking the key validity and the key source.
	 * 	@param keyType The desired key type.
	 * 	@param keyValidity The desired key validity.
	 * 	@param keySource The key source the key was retrieved from or the key validity source in case of errors.
	 * 	@return The new instance of the generic object.
	 * 	@throws IllegalArgumentException If the key could not be created.
	 */
	private ICryptographyKey<?> createViaReflection(final Class<? extends ICryptographyKey<?>> keyType,
			final EKeyValidity keyValidity, final EKeySource keySource) {
		try {
			// getConstructor finds only public constructors whose parameters are exactly
			// (EKeyValidity, EKeySource).
			return keyType.getConstructor(EKeyValidity.class, EKeySource.class).newInstance(keyValidity, keySource);
		} catch (Exception e) {
			// Missing constructors, abstract types and exceptions thrown by the constructor are
			// all reported as an unknown key type, with the original exception kept as the cause.
			throw new IllegalArgumentException("Unknown key type: " + keyType.getSimpleName(), e);
		}
	}

	/**
	 * 	Checks the given values and throws an exception if any of them is not acceptable.
	 * 	@param keyType The desired key type.
	 * 	@param keyValidity The desired key validity.
	 * 	@param keySource The key source the key was retrieved from or the key validity source in case of errors.
	 * 	@throws IllegalArgumentException If an argument is null or the key validity is {@link EKeyValidity#VALID}.
	 */
	private void sanityCheck(final Class<?> keyType, final EKeyValidity keyValidity, final EKeySource keySource) {
		// The checks run in a fixed order, so only the first failing argument is reported.
		if (keyType == null) {
			throw new IllegalArgumentException("Key type must not be null.");
		} else if (keyValidity == null) {
			throw new IllegalArgumentException("Key validity type must not be null.");
		} else if (keySource == null) {
			throw new IllegalArgumentException("Key source type must not be null.");
		} else if (keyValidity == EKeyValidity.VALID) {
			throw new IllegalArgumentException("Cannot create valid keys with this factory.");
		}
	}


}
