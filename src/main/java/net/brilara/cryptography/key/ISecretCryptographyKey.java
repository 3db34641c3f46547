package net.brilara.cryptography.key;

import javax.security.auth.Destroyable;

/**
 * 	This interface is an object distinction between public and secret keys. It should be used to indicate a secret key.
 * 	Beside the methods of {@link ICryptographyKey}, it is {@link Destroyable}, so the key contents can be destroyed.
 *
 * @param <T> The secret key type.
 */
public interface ISecretCryptographyKey<T> extends ICryptographyKey<T>, Destroyable {
	// has no methods
}
