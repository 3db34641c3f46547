/*
 * Frames public key extraction from a received mail. extractPublicKey checks the message and its
 * sender address, logs, then hands off to a subclass's doExtract and turns each outcome into a key
 * object. A missing message, a missing sender or a null result yields the subclass's NOT_FOUND
 * key. An exception from doExtract yields its ERROR key, so failures during extraction are
 * reported as a key value instead of being thrown to the caller.
 */
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;

public abstract class AMailExtractor<T extends IPublicCryptographyKey<?>> extends BaseMailCryptography
		implements IMailExtractor<T> {

	protected AMailExtractor(final Session session, final ECryptographyType cryptography) {
		super(session, cryptography);
	}

	@Override
	public T extractPublicKey(final MimeMessage msg) {
		if (msg == null) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		// The sender address is what doExtract later matches keys against, so without it there is
		// nothing to look up.
		final Optional<String> email = MessageUtil.getFromEmail(msg);
		if (!email.isPresent()) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		final Logger log = getLog();
		final String msgId = MessageUtil.getMessageId(msg);
		log.info("Extracing public key from message for {} with msg ID: {}", getCryptography(), msgId);
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			// A failure to write the trace dump is only logged, so tracing cannot stop the
			// extraction.
			try {
				msg.writeTo(debugBaos);
				log.trace("Email:\n{}\n", debugBaos.toString());
			} catch (final Exception e) {
				log.error("Could not log message. Error message: " + e.getMessage(), e);
			}
		}
		T key;
		try {
			key = doExtract(msg, email.get());
		} catch (final Exception e) {
			log.error("Could not extract public key from message with msg ID " + msgId + ". Error message: "
					+ e.getMessage(), e);
			key = getValidityKey(EKeyValidity.ERROR);
		}
		// doExtract may return null, which is treated the same as finding no key.
		if (key == null) {
			key = getValidityKey(EKeyValidity.NOT_FOUND);
		}
		log.info("Finished extracing public key from message for {} with msg ID {}. Extracted key: {}",
				getCryptography(), msgId, key);
		return key;
	}

	protected abstract T doExtract(final MimeMessage msg, final String email) throws Exception;

	protected abstract T getValidityKey(final EKeyValidity keyValidity);

}
