/*
 * Checks that PgpMailExtractor finds the sender's public key among armored key parts of a message.
 * A helper builds a multipart message with a text part followed by any number of key parts, and
 * the extractor returns a PgpEncryptionKey whose validity shows whether a key for the From address
 * was found. Key parts are recognised by the application/pgp-keys type or by an attachment named
 * with the .asc extension, and keys for other addresses are passed over.
 */
package net.brilara.cryptography.mail.visitor.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpMailExtractorTest {

	private static PGPKeyRingGenerator alice;
	private static PGPKeyRingGenerator bob;

	@BeforeAll
	static void createKeys() throws Exception {
		alice = TestKeys.pgp("alice@example.org");
		bob = TestKeys.pgp("bob@example.org");
	}

	/**
	 * Builds a body part carrying one armored public key ring; a file name, if given, also marks
	 * the part as an attachment.
	 */
	private static MimeBodyPart keyPart(final PGPKeyRingGenerator ring, final String type, final String fileName) throws Exception {
		final MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new jakarta.activation.DataHandler(
				new ByteArrayDataSource(TestKeys.armored(ring.generatePublicKeyRing(), null), type)));
		if (fileName != null) {
			part.setFileName(fileName);
			part.setDisposition(MimeBodyPart.ATTACHMENT);
		}
		return part;
	}

	/**
	 * Each call builds a fresh message with the given sender, a plain text part first and then the
	 * key parts in order, and runs a new extractor on it.
	 */
	private static PgpEncryptionKey extract(final String from, final MimeBodyPart... keyParts) throws Exception {
		final MimeMessage msg = TestKeys.message(from, "unused");
		final MimeMultipart multipart = new MimeMultipart();
		final MimeBodyPart text = new MimeBodyPart();
		text.setText("Here is my key");
		multipart.addBodyPart(text);
		for (final MimeBodyPart part : keyParts) {
			multipart.addBodyPart(part);
		}
		msg.setContent(multipart);
		msg.saveChanges();
		return new PgpMailExtractor(TestKeys.SESSION).extractPublicKey(msg);
	}

	@Test
	void extractsSenderKeyFromKeyPartOrAscAttachment() throws Exception {
		final PgpEncryptionKey key = extract("alice@example.org", keyPart(alice, "application/pgp-keys", null));
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		// The key is tagged as coming from email.
		assertEquals(EKeySource.EMAIL, key.getKeySource());
		assertEquals(alice.generatePublicKeyRing().getPublicKey().getKeyID(), key.getMasterKey().getKeyID());

		// A generic octet-stream type is accepted when the attachment name ends in .asc.
		assertEquals(EKeyValidity.VALID, extract("alice@example.org", keyPart(alice, "application/octet-stream", "alice.asc")).getKeyValidity());
		// The key belongs to a different address than the sender, so it is not used and the result
		// is NOT_FOUND.
		assertEquals(EKeyValidity.NOT_FOUND, extract("carol@example.org", keyPart(alice, "application/pgp-keys", null)).getKeyValidity());
		// With no key parts at all the result is also NOT_FOUND rather than an exception.
		assertEquals(EKeyValidity.NOT_FOUND, extract("alice@example.org").getKeyValidity());
	}

	@Test
	void findsSenderKeyInSecondKeyPart() throws Exception {
		// The first key part holds a key for another address; the extractor must go on to the
		// second part.
		final PgpEncryptionKey key = extract("bob@example.org", keyPart(alice, "application/pgp-keys", null),
				keyPart(bob, "application/pgp-keys", null));
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(List.of(bob.generatePublicKeyRing().getPublicKey().getKeyID()), List.of(key.getMasterKey().getKeyID()));

		// Two parts holding the same key for the sender still give a single valid result.
		assertEquals(EKeyValidity.VALID, extract("alice@example.org", keyPart(alice, "application/pgp-keys", null),
				keyPart(alice, "application/octet-stream", "alice.asc")).getKeyValidity());
	}
}
