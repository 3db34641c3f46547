package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 *	This interface contains the basic requirements a key has to offer.
 *
 * @param <T> The key type.
 */
public interface ICryptographyKey<T> {
	/**
	 * 	Returns the contained key in the given generic type.
	 * 	@return The cryptography key.
	 */
	T getKey();

	/**
	 * 	Returns the validity of the retrieved key.
	 * 	@return The validity of the key.
	 */
	EKeyValidity getKeyValidity();

	/**
	 * 	Returns the type of the key source.
	 * 	@return The source of the key.
	 */
	EKeySource getKeySource();

	/**
	 * 	Returns the key purpose, defining what the key should be used for.
	 * 	@return The key purpose.
	 */
	EKeyPurpose getKeyPurpose();

	/**
	 * 	Returns the type of cryptography used for the given key.
	 * 	@return The type of cryptography for this key.
	 */
	ECryptographyType getCryptography();

	/**
	 * 	Checks whether this key is valid.
	 * 	@return True if {@link #getKeyValidity()} returns {@link EKeyValidity#VALID}, false otherwise.
	 */
	default boolean isValid() {
		// Every state other than VALID, including ERROR and NOT_FOUND, counts as not valid.
		return EKeyValidity.VALID == getKeyValidity();
	}
}
