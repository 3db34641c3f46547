package net.brilara.cryptography.util;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for reading and rewriting messages.
 */
public class MessageUtil {

	private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

	/**
	 * Returns the Message-ID, or null for a null message or an unreadable header.
	 */
	public static final String getMessageId(final MimeMessage msg) {
		if (msg == null) {
			return null;
		}
		try {
			return msg.getMessageID();
		} catch (MessagingException e) {
			log.warn("Could not read message ID. Error message: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the email address of the first From address, if there is one.
	 */
	public static final Optional<String> getFromEmail(final MimeMessage msg) {
		// Only the first From address counts; one that is not an InternetAddress gives an empty
		// result.
		try {
			final Address[] from = msg.getFrom();
			if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
				// An InternetAddress without an address also gives an empty result.
				return Optional.ofNullable(((InternetAddress) from[0]).getAddress());
			}
		} catch (MessagingException e) {
			log.warn("Could not read From address of message with ID \"" + getMessageId(msg) + "\". Error message: " + e.getMessage(), e);
		}
		return Optional.empty();
	}

	/**
	 * Sets the header to the pattern formatted with the values by {@link MessageFormat}.
	 */
	public static final void setHeader(final MimeMessage msg, final String name, final String pattern, final Object... values)
			throws MessagingException {
		// MessageFormat rules apply: "{0} of {1}" with 1 and 2 gives "1 of 2", a single quote in
		// the pattern must be doubled to appear, and numbers are formatted for the default locale,
		// so 1000 may become "1,000".
		msg.setHeader(name, MessageFormat.format(pattern, values));
	}

	/**
	 * Moves the content and the content headers of the part onto the message, replacing the
	 * message's own content headers.
	 */
	public static final void movePart(final MimePart part, final MimeMessage msg) throws MessagingException {
		// The content moves first; the header loops below then set the content headers to match
		// it.
		msg.setDataHandler(part.getDataHandler());
		// Collections.list takes a snapshot, so headers can be removed while looping.
		for (final Header header : Collections.list(msg.getAllHeaders())) {
			// Case-insensitive match on the 8 characters of "Content-", covering Content-Type,
			// Content-Transfer-Encoding, Content-Disposition and the like.
			if (header.getName().regionMatches(true, 0, "Content-", 0, 8)) {
				msg.removeHeader(header.getName());
			}
		}
		// Only the part's Content- headers are copied; all other headers of the message stay as
		// they are.
		for (final Header header : Collections.list(part.getAllHeaders())) {
			if (header.getName().regionMatches(true, 0, "Content-", 0, 8)) {
				msg.addHeader(header.getName(), header.getValue());
			}
		}
	}

	/**
	 * Copies all headers of the part onto the message; a header the part holds replaces the
	 * message's header of that name.
	 */
	public static final void copyAllHeaders(final MimePart part, final MimeMessage msg) throws MessagingException {
		final Set<String> replaced = new HashSet<>();
		for (final Header header : Collections.list(part.getAllHeaders())) {
			// The message's header is removed only the first time a name appears, so a part with
			// two Received headers adds both instead of the second removing the first.
			if (replaced.add(header.getName().toLowerCase(Locale.ROOT))) {
				msg.removeHeader(header.getName());
			}
			// addHeader keeps every value the part holds for a name.
			msg.addHeader(header.getName(), header.getValue());
		}
	}

	private MessageUtil() {
	}
}
