package net.brilara.cryptography.key;

/**
 * 	This interface is an object distinction between public and secret keys. It should be used to indicate a public key.
 * 	It adds no methods to the {@link ICryptographyKey} interface.
 *
 * @param <T> The public key type.
 */
public interface IPublicCryptographyKey<T> extends ICryptographyKey<T> {
	// has no methods
}
