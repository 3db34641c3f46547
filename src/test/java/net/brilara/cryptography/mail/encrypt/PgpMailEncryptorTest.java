/*
 * Exercises PGP/MIME and inline PGP encryption of mail messages and decrypts the output with the
 * matching secret rings. A recipient ring and a sender ring are built once; the sender ring
 * prefers Twofish, then AES-128. The PGP/MIME tests check the multipart/encrypted layout,
 * encryption to the sender as well, cipher negotiation versus forcing, and error results for
 * unusable keys. The inline tests check that text parts become armored blocks and attachments are
 * encrypted either as binary files with a new name or as armored text, and that a message with
 * nothing to encrypt is left alone.
 */
package net.brilara.cryptography.mail.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpMailEncryptorTest {

	private static PGPKeyRingGenerator recipient;
	private static PGPKeyRingGenerator sender;

	@BeforeAll
	static void createKeys() throws Exception {
		// TestKeys.pgp supplies the recipient ring; the sender ring is built explicitly with a
		// small key size and a chosen cipher preference list.
		recipient = TestKeys.pgp("to@example.org");
		sender = PgpKeyBuilder.get().id("<from@example.org>").password(TestKeys.PASSWORD).keySize(1024)
				.symmetricKeyAlgorithms(SymmetricKeyAlgorithmTags.TWOFISH, SymmetricKeyAlgorithmTags.AES_128).build();
	}

	/**
	 * Decrypts PGP data using only the secret key ring generated from the given generator,
	 * unlocked with the shared test password.
	 */
	private static byte[] decrypt(final byte[] encrypted, final PGPKeyRingGenerator ring) throws Exception {
		return PgpUtil.decrypt(new ByteArrayInputStream(encrypted), new PGPSecretKeyRingCollection(List.of(ring.generateSecretKeyRing())),
				TestKeys.PASSWORD);
	}

	/**
	 * Reads the decoded bytes of a body part, that is the content after transfer decoding.
	 */
	private static byte[] content(final BodyPart part) throws Exception {
		return IOUtils.toByteArray(part.getInputStream());
	}

	@Test
	void encryptsAsPgpMimeForRecipientAndSender() throws Exception {
		final MimeMessage msg = TestKeys.message("from@example.org", "Hello PGP/MIME");
		final String msgId = msg.getMessageID();
		final PgpMailEncryptor encryptor = new PgpMailEncryptor(TestKeys.SESSION);
		encryptor.setProductInfo(new ProductInformation("Brilara", "1.0", "localhost"));
		encryptor.setSenderPublicKey(new PgpEncryptionKey(sender.generatePublicKeyRing()));
		// Encryption rewrites msg in place; the assertions below inspect the same object.
		encryptor.encryptMessage(msg, new PgpEncryptionKey(recipient.generatePublicKeyRing()));

		assertTrue(msg.isMimeType("multipart/encrypted"));
		// The Message-ID survives encryption, so replies and threading still match the original.
		assertEquals(msgId, msg.getMessageID());
		assertEquals("by Brilara using PGP encryption", msg.getHeader("X-Encrypted", null));
		final MimeMultipart multipart = (MimeMultipart) msg.getContent();
		// The protocol parameter on the multipart content type must name the control part's type,
		// as PGP/MIME requires.
		assertEquals("application/pgp-encrypted", new jakarta.mail.internet.ContentType(multipart.getContentType()).getParameter("protocol"));
		assertTrue(multipart.getBodyPart(0).isMimeType("application/pgp-encrypted"));
		// The first part is the fixed version control part; the ciphertext is in the second part.
		assertEquals("Version: 1\r\n", new String(content(multipart.getBodyPart(0)), StandardCharsets.US_ASCII));
		final byte[] encrypted = content(multipart.getBodyPart(1));
		// Setting a sender public key adds the sender as a recipient, so both the recipient ring
		// and the sender ring must open the same ciphertext.
		for (final PGPKeyRingGenerator ring : List.of(recipient, sender)) {
			// The decrypted bytes are a full MIME message, so parsing them gives back the original
			// text body.
			final MimeMessage original = new MimeMessage(TestKeys.SESSION, new ByteArrayInputStream(decrypt(encrypted, ring)));
			assertEquals("Hello PGP/MIME", original.getContent());
		}
	}

	@Test
	void negotiatesOrForcesTheCipher() throws Exception {
		// Overriding isVerboseHeader makes the X-Encrypted header include version, host and cipher
		// name, as asserted below.
		final PgpMailEncryptor encryptor = new PgpMailEncryptor(TestKeys.SESSION) {
			@Override
			protected boolean isVerboseHeader() {
				return true;
			}
		};
		encryptor.setProductInfo(new ProductInformation("Brilara", "1.0", "localhost"));
		final List<PgpEncryptionKey> keys = List.of(new PgpEncryptionKey(recipient.generatePublicKeyRing()),
				new PgpEncryptionKey(sender.generatePublicKeyRing()));

		final PgpEncryptionResult negotiated = encryptor.encryptMessage(TestKeys.message("from@example.org", "text"), keys);
		assertTrue(negotiated.isSuccess());
		// Without a forced cipher the result reports AES-128, although the sender ring lists
		// Twofish first.
		assertEquals(SymmetricKeyAlgorithmTags.AES_128, negotiated.getSymmetricKeyAlgorithm());

		// Forcing a cipher takes precedence over negotiation; the setting stays on this encryptor
		// for any later call.
		encryptor.setForceSymmetricKeyAlgorithm(SymmetricKeyAlgorithmTags.CAMELLIA_256);
		final PgpEncryptionResult forced = encryptor.encryptMessage(TestKeys.message("from@example.org", "text"), keys);
		assertEquals(SymmetricKeyAlgorithmTags.CAMELLIA_256, forced.getSymmetricKeyAlgorithm());
		assertEquals("by Brilara 1.0 at localhost using PGP encryption with Camellia 256",
				forced.getMessage().getHeader("X-Encrypted", null));
		final byte[] encrypted = content(((MimeMultipart) forced.getMessage().getContent()).getBodyPart(1));
		// The check uses endsWith because the decrypted bytes are the whole MIME message, whose
		// body ends with the text.
		assertTrue(new String(decrypt(encrypted, recipient), StandardCharsets.US_ASCII).endsWith("text"));
	}

	@Test
	void invalidOrMissingKeysGiveErrorResult() throws Exception {
		final PgpMailEncryptor encryptor = new PgpMailEncryptor(TestKeys.SESSION);
		final MimeMessage msg = TestKeys.message("from@example.org", "text");
		// A key marked INVALID and an empty key list both give an error result rather than an
		// exception.
		assertTrue(encryptor.encryptMessage(msg, List.of(new PgpEncryptionKey(EKeyValidity.INVALID))).isError());
		assertTrue(encryptor.encryptMessage(msg, List.of()).isError());
		// Neither failed call changed the message, which is still plain text.
		assertTrue(msg.isMimeType("text/plain"));
	}

	@Test
	void inlineEncryptsTextAndAttachments() throws Exception {
		final byte[] attachment = { 0, 1, 2, 3, (byte) 0xFF };
		final InlinePgpMailEncryptor encryptor = new InlinePgpMailEncryptor(TestKeys.SESSION);
		final List<PgpEncryptionKey> keys = List.of(new PgpEncryptionKey(recipient.generatePublicKeyRing()));

		// Each pass rebuilds the message, since encryption rewrites it in place; the pass with
		// binary set to true comes first.
		for (final boolean binary : new boolean[] { true, false }) {
			final MimeMessage msg = TestKeys.message("from@example.org", "unused");
			final MimeMultipart mixed = new MimeMultipart();
			final MimeBodyPart text = new MimeBodyPart();
			text.setText("Inline secret", "UTF-8");
			mixed.addBodyPart(text);
			final MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new jakarta.activation.DataHandler(new ByteArrayDataSource(attachment, "application/pdf")));
			file.setFileName("report.pdf");
			file.setDisposition(MimeBodyPart.ATTACHMENT);
			mixed.addBodyPart(file);
			msg.setContent(mixed);
			// saveChanges updates the MIME headers so the content type reflects the multipart just
			// set.
			msg.saveChanges();

			encryptor.setBinaryAttachment(binary);
			assertTrue(encryptor.encryptMessage(msg, keys).isSuccess());
			// Re-parsing shows what a receiver would see after the message is serialised.
			final MimeMessage sent = reparse(msg);
			final MimeMultipart parts = (MimeMultipart) sent.getContent();
			final String armoredText = (String) parts.getBodyPart(0).getContent();
			assertTrue(armoredText.startsWith("-----BEGIN PGP MESSAGE-----"));
			assertEquals("Inline secret", new String(decrypt(armoredText.getBytes(StandardCharsets.US_ASCII), recipient), StandardCharsets.UTF_8));
			final BodyPart encryptedFile = parts.getBodyPart(1);
			// Binary mode appends .pgp to the attachment name; armored mode keeps the original
			// name.
			assertEquals(binary ? "report.pdf.pgp" : "report.pdf", encryptedFile.getFileName());
			// ISO-8859-1 maps every byte to one character, so arbitrary binary content can be
			// tested for the armor header; only armored output starts with it.
			assertEquals(binary, !new String(content(encryptedFile), StandardCharsets.ISO_8859_1).startsWith("-----BEGIN PGP MESSAGE-----"));
			assertArrayEquals(attachment, decrypt(content(encryptedFile), recipient));
		}
	}

	@Test
	void inlineLeavesMessageWithoutTextOrAttachmentUnchanged() throws Exception {
		final MimeMessage msg = TestKeys.message("from@example.org", "unused");
		// A message with only an HTML body has neither a plain text part nor an attachment for the
		// inline encryptor to process.
		msg.setContent("<p>html</p>", "text/html");
		msg.saveChanges();
		assertTrue(new InlinePgpMailEncryptor(TestKeys.SESSION)
				.encryptMessage(msg, List.of(new PgpEncryptionKey(recipient.generatePublicKeyRing()))).isSuccess());
		assertEquals("<p>html</p>", reparse(msg).getContent());
		// No X-Encrypted header is added when nothing was encrypted.
		assertNull(msg.getHeader("X-Encrypted"));
	}

	/**
	 * Serialises the message and parses it again, giving an independent copy as it would be
	 * received.
	 */
	private static MimeMessage reparse(final MimeMessage msg) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		msg.writeTo(bytes);
		return new MimeMessage(TestKeys.SESSION, new ByteArrayInputStream(bytes.toByteArray()));
	}
}
