/*
 * Records which message an operation worked on and which cryptography it used. The exception is
 * set afterwards through setException, and null means success. toString reads the ID through
 * getMsgId, which returns null instead of throwing.
 */
package net.brilara.cryptography.mail;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.util.MessageUtil;

/**
 * Result of a cryptographic operation on a message; it is an error exactly when an exception is
 * set.
 */
public class BaseCryptographyResult implements ICryptographyResult {

	private final MimeMessage message;
	private final ECryptographyType cryptography;
	/**
	 * Not final, so setting null again clears a recorded error.
	 */
	private Exception exception;

	public BaseCryptographyResult(final MimeMessage message, final ECryptographyType cryptography) {
		this.message = message;
		this.cryptography = cryptography;
	}

	@Override
	public MimeMessage getMessage() {
		return this.message;
	}

	@Override
	public Exception getException() {
		return this.exception;
	}

	public void setException(final Exception exception) {
		this.exception = exception;
	}

	@Override
	public ECryptographyType getCryptography() {
		return this.cryptography;
	}

	public String getMsgId() {
		return MessageUtil.getMessageId(this.message);
	}

	@Override
	public String toString() {
		// Subclasses rely on this string ending in "]", which they cut off to append their own
		// fields.
		return getClass().getSimpleName() + " [msgId=" + getMsgId() + ", cryptography=" + this.cryptography + ", exception="
				+ this.exception + "]";
	}
}
