/*
 * Functional lookup that yields a cryptography key for an owner and may fail with a security
 * exception.
 */
package net.brilara.cryptography.mail;

import java.security.GeneralSecurityException;

import net.brilara.cryptography.key.ICryptographyKey;

	@FunctionalInterface
	public interface IKeyProvider<T, R extends ICryptographyKey<?>> {

		R getKey(T owner) throws GeneralSecurityException;

	}
