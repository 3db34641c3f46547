/*
 * Round-trips S/MIME mail through SmimeMailEncryptor and SmimeMailDecryptor and checks headers,
 * cipher choice and the error path. The encrypt helper encrypts a one-line message for a single
 * certificate, serialises it and parses it back, so each test decrypts a message in the same form
 * a receiver would get. Decryption keys come either from a callback that looks up the recipient id
 * in a PKCS12 key store or from a fixed SmimeDecryptionKey. Both the encryptor and the decryptor
 * change the message in place, which is why later assertions read the same MimeMessage object.
 */
package net.brilara.cryptography.mail.decrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.key.loader.smime.SmimeDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.encrypt.SmimeEncryptionResult;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnveloped;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmimeMailDecryptorTest {

	/**
	 * Product details given to both encryptor and decryptor; the X-Encrypted and X-Decrypted
	 * header values asserted below are built from its name.
	 */
	private static final ProductInformation PRODUCT = new ProductInformation("Brilara", "1.0", "localhost");

	/**
	 * One RSA key pair and its certificate, created once in createCertificate and shared by every
	 * test, so tests must not alter them.
	 */
	private static KeyPair rsaKeys;
	private static X509Certificate rsaCert;

	@BeforeAll
	static void createCertificate() throws Exception {
		rsaKeys = TestKeys.keyPair("RSA");
		rsaCert = TestKeys.cert("to@example.org", rsaKeys);
	}

	/**
	 * Encrypts a fixed test message for one certificate and fails the test at once unless the
	 * encryptor reports success.
	 */
	private static SmimeEncryptionResult encrypt(final SmimeMailEncryptor encryptor, final X509Certificate cert) throws Exception {
		final SmimeEncryptionResult result = encryptor.encryptMessage(TestKeys.message("from@example.org", "Hello S/MIME"),
				List.of(new SmimeEncryptionKey(cert)));
		assertTrue(result.isSuccess());
		// as sent and received
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		result.getMessage().writeTo(bytes);
		// Writing the message to bytes and parsing it again drops in-memory state, so the
		// decryptor sees only what survives serialisation.
		return new SmimeEncryptionResult(new MimeMessage(TestKeys.SESSION, new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	void encryptsForRsaCertificateAndDecryptsThroughKeyProvider() throws Exception {
		final SmimeMailEncryptor encryptor = new SmimeMailEncryptor(TestKeys.SESSION);
		encryptor.setProductInfo(PRODUCT);
		final MimeMessage msg = encrypt(encryptor, rsaCert).getMessage();
		final SmimeMailDecryptor decryptor = new SmimeMailDecryptor(TestKeys.SESSION);
		decryptor.setProductInfo(PRODUCT);
		assertTrue(decryptor.isEncrypted(msg));
		assertEquals("by Brilara using S/MIME encryption", msg.getHeader("X-Encrypted", null));
		// With no forced cipher, the encryptor is expected to pick AES-256-CBC for the RSA
		// recipient.
		assertEquals(CMSAlgorithm.AES256_CBC.getId(), new SMIMEEnveloped(msg).getEncryptionAlgOID());

		final KeyStore keyStore = KeyStore.getInstance("PKCS12", SecurityUtil.getProvider());
		// A key store must be initialised by load before entries can be added; null input creates
		// an empty store.
		keyStore.load(null, null);
		keyStore.setKeyEntry("to", rsaKeys.getPrivate(), TestKeys.PASSWORD, new Certificate[] { rsaCert });
		final SmimeDecryptionKeyStoreLoader loader = new SmimeDecryptionKeyStoreLoader(keyStore, TestKeys.PASSWORD);
		// The decryptor passes each recipient id from the envelope to this callback; the cast
		// assumes key-transport recipients, which is what an RSA certificate produces.
		decryptor.decryptMessage(msg, id -> loader.loadKey((KeyTransRecipientId) id));

		// After successful decryption the message is replaced in place by its plain content, so it
		// no longer counts as encrypted.
		assertFalse(decryptor.isEncrypted(msg));
		assertEquals("Hello S/MIME", msg.getContent());
		assertEquals("S/MIME by Brilara", msg.getHeader("X-Decrypted", null));
	}

	@Test
	void encryptsForEcCertificateWithForcedCipher() throws Exception {
		final KeyPair ecKeys = TestKeys.keyPair("EC");
		// The certificate builder test expects TestKeys.cert to throw for an EC key pair, so here
		// the EC public key is certified by signing with the RSA private key.
		final X509Certificate ecCert = TestKeys.cert("to@example.org").build(ecKeys.getPublic(), rsaKeys.getPrivate());
		final SmimeMailEncryptor encryptor = new SmimeMailEncryptor(TestKeys.SESSION);
		// A forced cipher overrides the negotiated one; the assertion two lines down reads it back
		// from the envelope.
		encryptor.setForceSymmetricKeyAlgorithm(CMSAlgorithm.DES_EDE3_CBC);
		final MimeMessage msg = encrypt(encryptor, ecCert).getMessage();
		assertEquals(CMSAlgorithm.DES_EDE3_CBC.getId(), new SMIMEEnveloped(msg).getEncryptionAlgOID());

		// A fixed EC key is handed over directly instead of a lookup callback.
		new SmimeMailDecryptor(TestKeys.SESSION).decryptMessage(msg, new SmimeDecryptionKey(ecKeys.getPrivate(), ecCert));
		assertEquals("Hello S/MIME", msg.getContent());
	}

	@Test
	void leavesPlainMessageAndNamesRecipientsWithoutKey() throws Exception {
		final SmimeMailDecryptor decryptor = new SmimeMailDecryptor(TestKeys.SESSION);
		final MimeMessage plain = TestKeys.message("from@example.org", "plain");
		// A message that is not encrypted is left as it is and no exception is raised, even though
		// a key is supplied.
		decryptor.decryptMessage(plain, new SmimeDecryptionKey(rsaKeys.getPrivate(), rsaCert));
		assertEquals("plain", plain.getContent());

		final MimeMessage msg = encrypt(new SmimeMailEncryptor(TestKeys.SESSION), rsaCert).getMessage();
		// Same key pair but a different certificate, so the recipient id in the envelope does not
		// match the supplied key.
		final X509Certificate other = TestKeys.cert("other@example.org", rsaKeys);
		final MessagingException e = assertThrows(MessagingException.class,
				() -> decryptor.decryptMessage(msg, new SmimeDecryptionKey(rsaKeys.getPrivate(), other)));
		// The error message names the envelope's recipient by the certificate serial in upper-case
		// hex, letting the caller see which key was needed.
		assertTrue(e.getMessage().contains("KeyTrans of " + rsaCert.getSerialNumber().toString(16).toUpperCase()), e.getMessage());
		// A failed decryption leaves the message still encrypted.
		assertTrue(decryptor.isEncrypted(msg));
	}
}
