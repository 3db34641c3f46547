/*
 * Static checks that tell the two S/MIME signing forms apart. The transparent form is a
 * multipart/signed message with a detached signature and is judged from the Content-Type alone.
 * The opaque form carries signed data inside pkcs7-mime content and falls back to reading the body
 * when the smime-type parameter is missing.
 */
package net.brilara.cryptography.mail.validate;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;

/**
 * Tells how a message is S/MIME signed.
 */
public class SmimeMailValidator {

	/**
	 * Checks for multipart/signed content with a pkcs7-signature protocol.
	 */
	public static final boolean isMessageTransparentSigned(final Part msg) throws MessagingException {
		final ContentType type = new ContentType(msg.getContentType());
		final String protocol = type.getParameter("protocol");
		// The protocol is matched as a case-insensitive suffix, so "application/pkcs7-signature"
		// and "application/x-pkcs7-signature" both pass; match compares only the base type and
		// ignores parameters.
		return type.match("multipart/signed") && protocol != null && protocol.toLowerCase(Locale.ROOT).endsWith("pkcs7-signature");
	}

	/**
	 * Checks for pkcs7-mime content with smime-type signed-data, or a CMS signed-data body where
	 * the parameter is missing.
	 */
	public static final boolean isMessageOpaqueSigned(final Part msg) throws MessagingException, IOException {
		final ContentType type = new ContentType(msg.getContentType());
		if (!type.match("application/pkcs7-mime") && !type.match("application/x-pkcs7-mime")) {
			return false;
		}
		final String smimeType = type.getParameter("smime-type");
		// A present parameter decides on its own, so for example smime-type=enveloped-data returns
		// false without the body being read.
		if (smimeType != null) {
			return "signed-data".equalsIgnoreCase(smimeType);
		}
		// Reads only the first ASN.1 object of the body, takes it as a CMS ContentInfo, and closes
		// both streams when done.
		try (InputStream is = msg.getInputStream(); ASN1InputStream asn1 = new ASN1InputStream(is)) {
			return CMSObjectIdentifiers.signedData.equals(ContentInfo.getInstance(asn1.readObject()).getContentType());
		}
	}

	private SmimeMailValidator() {
	}
}
