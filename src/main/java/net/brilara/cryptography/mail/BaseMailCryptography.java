/*
 * Shared base for mail cryptography handlers that holds the mail session, the cryptography type
 * and optional product details. It gives subclasses two helpers: one writes a header built from
 * the product details plus caller values, and the other dumps the whole message text to the trace
 * log. Product details are set after construction through the setter, and until then header
 * writing does nothing.
 */
package net.brilara.cryptography.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.ProductInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMailCryptography implements IMailCryptography, ISessionProvider {

	private final Logger	log;
	private final Session	session;

	private final ECryptographyType cryptography;

	/**
	 * Optional and mutable; while it is null, includeCryptographyHeader adds no header at all.
	 */
	private ProductInformation productInfo;

	protected BaseMailCryptography(final Session session, final ECryptographyType cryptography) {
		// The logger is named after the runtime subclass, so each concrete handler logs under its
		// own class.
		this.log = LoggerFactory.getLogger(getClass());
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		if (cryptography == null) {
			throw new IllegalArgumentException("Cryptography must not be null.");
		}
		this.session = session;
		this.cryptography = cryptography;
	}

	protected void includeCryptographyHeader(final MimeMessage msg, final String headerName, final String valuePattern,
		final Object... additonalValues)
	throws MessagingException {
		final ProductInformation info = getProductInfo();
		if (info == null) {
			return;
		}

		// Pattern placeholders {0}-{2} are product, version and host; extra values follow from {3}
		final Object[] values = new Object[additonalValues.length + 3];
		values[0] = info.getProduct();
		values[1] = info.getVersion();
		values[2] = info.getHost();
		// With no extra values the array holds only the three product entries; one extra value
		// lands at index 3.
		if (additonalValues.length != 0) {
			System.arraycopy(additonalValues, 0, values, 3, additonalValues.length);
		}

		MessageUtil.setHeader(msg, headerName, valuePattern, values);
	}

	protected void traceMessage(final MimeMessage msg, final String displayPattern) {
		// The message is serialized only when trace logging is on, so nothing is written out
		// otherwise.
		if (getLog().isTraceEnabled()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				msg.writeTo(baos);
				final String msgStr = baos.toString();
				// Without a display pattern the raw text is logged as is; otherwise it fills the
				// pattern's single {} placeholder.
				if (displayPattern == null) {
					getLog().trace(msgStr);
				} else {
					getLog().trace(displayPattern, msgStr);
				}
			} catch (final IOException | MessagingException e) {
				getLog().error("Could not trace message with msg ID \"" + MessageUtil.getMessageId(msg) + "\". Error message: " + e.getMessage(), e);
			}
		}
	}

	protected Logger getLog() {
		return this.log;
	}

	@Override
	public Session getSession() {
		return this.session;
	}

	@Override
	public ECryptographyType getCryptography() {
		return this.cryptography;
	}

	public ProductInformation getProductInfo() {
		return this.productInfo;
	}

	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

}
