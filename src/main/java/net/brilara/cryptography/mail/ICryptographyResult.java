/*
 * Outcome of one cryptography operation, where a non-null exception alone marks it as failed.
 */
package net.brilara.cryptography.mail;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;

public interface ICryptographyResult {

	default boolean isSuccess() {
		return !isError();
	}

	default boolean isError() {
		return getException() != null;
	}

	MimeMessage getMessage();

	Exception getException();

	ECryptographyType getCryptography();

}
