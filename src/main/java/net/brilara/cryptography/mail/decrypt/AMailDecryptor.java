/*
 * Template for message decryption. Both entry points check their input, log and trace the message,
 * then pass it to the subclass's decrypt step. Any failure there is wrapped in a
 * MessagingException that carries the message ID. A single key is first checked for validity and
 * then turned into a provider by the subclass, so both entry points end on the provider path.
 * Subclasses can add an X-Decrypted header that carries more detail when debug logging is on.
 */
package net.brilara.cryptography.mail.decrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;

public abstract class AMailDecryptor<T extends ISecretCryptographyKey<?>, U> extends BaseMailCryptography implements IMailDecryptor<T, U> {

	/**
	 * In both patterns {3} is the cryptography type and {0} the product; the debug pattern adds
	 * version and host.
	 */
	private static final String MAIL_HEADER_DECRYPTED_PATTERN		  = "{3} by {0}";
	private static final String MAIL_HEADER_DECRYPTED_DEBUG_PATTERN	 = "{3} by {0} {1} at {2}";

	protected AMailDecryptor(final Session session, final ECryptographyType cryptography) {
		super(session, cryptography);
	}

	@Override
	public void decryptMessage(final MimeMessage msg, final T key) throws IOException, MessagingException {
		if (key == null) {
			throw new MessagingException("Cannot decrypt message because no key was provided.");
		}
		// A non-null but invalid key is rejected before any provider is built, and the error
		// reports its validity state.
		if (!key.isValid()) {
			throw new MessagingException("Cannot decrypt message because of key having validity: " + key.getKeyValidity());
		}
		decryptMessage(msg, toProvider(key));
	}

	@Override
	public void decryptMessage(final MimeMessage msg, final IKeyProvider<U, T> provider) throws IOException, MessagingException {
		// A null message is a silent no-op rather than an error.
		if (msg == null) {
			return;
		}
		if (provider == null) {
			throw new MessagingException("Cannot decrypt message because no provider was given.");
		}
		final Logger log = getLog();
		final String msgId = MessageUtil.getMessageId(msg);
		log.info("Decrypting message for {} with msg ID: {}", getCryptography(), msgId);
		traceMessage(msg, "Original email:\n{}");
		// Every exception from the subclass, checked or not, is wrapped, so callers only see
		// MessagingException with the message ID in its text.
		try {
			decrypt(msg, provider);
		} catch (final Exception e) {
			final String errMsg = "Could not decrypt message with msg ID " + msgId + ". Error message: " + e.getMessage();
			throw new MessagingException(errMsg, e);
		}
		// Success logging and the final trace run only when decrypt returned normally.
		log.info("Successfully decrypted message for {} with msg ID: {}", getCryptography(), msgId);
		traceMessage(msg, "Final email:\n{}");
	}

	protected abstract void decrypt(MimeMessage msg, IKeyProvider<U, T> provider) throws Exception;

	protected abstract IKeyProvider<U, T> toProvider(T key);

	/**
	 * Adds nothing when no product information has been set on this handler.
	 */
	protected void includeDecryptionHeader(final MimeMessage msg) throws MessagingException {
		final String headerPattern = isVerboseHeader() ? MAIL_HEADER_DECRYPTED_DEBUG_PATTERN : MAIL_HEADER_DECRYPTED_PATTERN;
		includeCryptographyHeader(msg, "X-Decrypted", headerPattern, getCryptography());
	}

	/**
	 * Header detail follows the logger's debug level, so changing the log level also changes the
	 * header text.
	 */
	protected boolean isVerboseHeader() {
		return getLog().isDebugEnabled();
	}

}
