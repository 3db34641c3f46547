package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.util.MessageUtil;

/**
 * Base for encryptors: validates message and keys, delegates the actual encryption to subclasses,
 * and reports failures through the result object instead of throwing, except in the deprecated
 * single-key method.
 */
public abstract class AMailEncryptor<T extends IPublicCryptographyKey<?>, R extends BaseCryptographyResult & IEncryptionResult>
		extends BaseMailCryptography
		implements IMailEncryptor<T, R> {
	/**
	 * Placeholders {1}, {2} and {4} appear only in the verbose pattern; the short one uses {0} and
	 * {3}.
	 */
	private static final String MAIL_HEADER_ENCRYPTED_PATTERN = "by {0} using {3} encryption";

	private static final String MAIL_HEADER_ENCRYPTED_DEBUG_PATTERN = "by {0} {1} at {2} using {3} encryption with {4}";

	private T senderKey;

	protected AMailEncryptor(Session session, ECryptographyType cryptography) {
		super(session, cryptography);
	}

	/**
	 * A null message is silently ignored, whereas a null or invalid key throws. If a valid sender
	 * key is set it is added so the sender can also decrypt the message.
	 */
	@Override
	public void encryptMessage(MimeMessage msg, T key) throws IOException, MessagingException {
		// if message is null do nothing
		if (msg == null) {
			return;
		}
		// else validate key
		if (key == null) {
			throw new MessagingException("Cannot encrypt message because no key was provided.");
		}
		if (!key.isValid()) {
			throw new MessagingException("Cannot encrypt message because of key having validity: " + key.getKeyValidity());
		}

		// create result container
		R result = createResult(msg);

		// get all valid keys
		Collection<T> keys = getSenderKey().isPresent() && getSenderKey().get().isValid()
				? Arrays.asList(key, getSenderKey().get())
				: Arrays.asList(key);
		encrypt(result, keys);
		if (result.getException() != null) {
			String errMsg = "Could not encrypt message with msg ID \"" + MessageUtil.getMessageId(result.getMessage())
			+ "\". Error message: " + result.getException().getMessage();
			throw new MessagingException(errMsg, result.getException());
		}
	}

	@Override
	public R encryptMessage(MimeMessage msg, Collection<T> keys) {
		// create result container
		R result = createResult(msg);

		// first validate message
		if (msg == null) {
			result.setException(new IllegalArgumentException("Cannot encrypt message because no message was provided."));
			return result;
		}
		// then validate keys
		if (keys == null || keys.isEmpty()) {
			result.setException(new IllegalArgumentException("Cannot encrypt message because no keys were provided."));
			return result;
		}
		for (T key : keys) {
			if (!key.isValid()) {
				result.setException(new IllegalArgumentException(
					"Cannot encrypt message because not all keys were valid. Not valid key: " + key));
				return result;
			}
		}

		// and encrypt
		return encrypt(result, keys);
	}

	/**
	 * saveChanges may assign a new Message-ID, so the original ID is restored afterwards.
	 * Exceptions are stored in the result and never propagated.
	 */
	private R encrypt(R result, Collection<T> validKeys) {
		MimeMessage msg = result.getMessage();
		String msgId = MessageUtil.getMessageId(msg);
		getLog().info("Encrypting message with ID \"{}\" with {}.", msgId, getCryptography());
		traceMessage(msg, "Original email:\n{}");
		try {
			encrypt(validKeys, result);

			// cleanup message
			msg.saveChanges();

			// clean up msg-id
			msg.setHeader("Message-ID", msgId);
		} catch (Exception e) {
			result.setException(e);
		}

		getLog().info("Encryption result for message with ID \"{}\": {}", msgId, result);
		traceMessage(msg, "Final email:\n{}");
		return result;
	}

	/**
	 * Creates a result container for this encryption.
	 *
	 * @param msg the message
	 * @return the container
	 */
	protected abstract R createResult(MimeMessage msg);

	/**
	 * Encrypts a MIME message.
	 *
	 * @param validKeys the valid keys
	 * @param result    the result
	 * @throws Exception if anything went wrong, e.g. invalid key, encryption
	 *                   algorithm not supported
	 */
	protected abstract void encrypt(Collection<T> validKeys, R result) throws Exception;

	/**
	 * Includes the encryption header in the message.
	 *
	 * @param msg              the MIME message
	 * @param encryptionMethod the encryption algorithm encoded in a human readable
	 *                         format (e.g. AES)
	 * @throws MessagingException if the header could not be set because of a
	 *                            messaging exception
	 */
	protected void includeEncryptionHeader(MimeMessage msg, String encryptionMethod) throws MessagingException {
		// Verbose header detail is tied to the logger's debug level.
		final String headerPattern = isVerboseHeader() ? MAIL_HEADER_ENCRYPTED_DEBUG_PATTERN : MAIL_HEADER_ENCRYPTED_PATTERN;
		includeCryptographyHeader(msg, "X-Encrypted", headerPattern, getCryptography(), encryptionMethod);
	}

	/**
	 * Should the header be more verbose.
	 *
	 * @return True, if the header should be more verbose
	 */
	protected boolean isVerboseHeader() {
		// if debugging is enabled, include additional information
		return getLog().isDebugEnabled();
	}

	/**
	 * Gets the sender key used to encrypt the message.
	 *
	 * @return the sender key
	 */
	public Optional<T> getSenderKey() {
		return Optional.ofNullable(senderKey);
	}

	/**
	 * Sets the sender key to use it together with the given key to encrypt a
	 * message.
	 *
	 * @param senderKey the sender key
	 * @deprecated should be passed in into the encrypt call
	 */
	@Deprecated
	public void setSenderPublicKey(T senderKey) {
		this.senderKey = senderKey;
	}
}
