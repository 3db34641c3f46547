/*
 * Checks that SmimeMailExtractor takes the signer's certificate out of S/MIME signed mail. One
 * generator signs the same content twice, once as a transparent multipart/signed message and once
 * as an opaque encapsulated signature moved into a message, and both are serialised and parsed
 * before extraction. The certificate is added to the signature so the extractor can find it there,
 * and an unsigned message gives a NOT_FOUND key.
 */
package net.brilara.cryptography.mail.visitor.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESignedGenerator;

import org.junit.jupiter.api.Test;

class SmimeMailExtractorTest {

	private static final String FROM = "alice@example.org";

	/**
	 * saveChanges must come first so the MIME headers match the content before it is written;
	 * re-parsing then gives the message as a receiver would see it.
	 */
	private static MimeMessage reparse(final MimeMessage msg) throws Exception {
		msg.saveChanges();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		msg.writeTo(bytes);
		return new MimeMessage(TestKeys.SESSION, new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	void extractsSignerCertificateFromSignedMessages() throws Exception {
		final KeyPair keyPair = TestKeys.keyPair("RSA");
		final X509Certificate cert = TestKeys.cert(FROM, keyPair);
		final SMIMESignedGenerator generator = new SMIMESignedGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(SecurityUtil.getProvider())
				.build("SHA256withRSA", keyPair.getPrivate(), cert));
		// Embedding the signer certificate in the signature is what gives the extractor a
		// certificate to return.
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		final MimeBodyPart content = new MimeBodyPart();
		content.setText("signed text");
		final SmimeMailExtractor extractor = new SmimeMailExtractor(TestKeys.SESSION);

		final MimeMessage transparent = TestKeys.message(FROM, "unused");
		final MimeMultipart signed = generator.generate(content);
		// Passing the multipart's own content type keeps the multipart/signed type and its
		// parameters on the message.
		transparent.setContent(signed, signed.getContentType());
		final SmimeEncryptionKey key = extractor.extractPublicKey(reparse(transparent));
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(EKeySource.EMAIL, key.getKeySource());
		assertEquals(cert, key.getKey());

		final MimeMessage opaque = TestKeys.message(FROM, "unused");
		// The opaque form is one encapsulated part, which movePart places into the message as its
		// content.
		MessageUtil.movePart(generator.generateEncapsulated(content), opaque);
		assertEquals(cert, extractor.extractPublicKey(reparse(opaque)).getKey());

		assertEquals(EKeyValidity.NOT_FOUND, extractor.extractPublicKey(TestKeys.message(FROM, "unsigned")).getKeyValidity());
	}
}
