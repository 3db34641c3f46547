/*
 * Example of the library as a caller uses it: keys made with the builders, stored into key files and
 * loaded back, one message encrypted with S/MIME and one with PGP/MIME, and both decrypted again.
 * Run after the build: java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java
 */

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import net.brilara.cryptography.key.loader.pgp.PgpPublicKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.source.KeyStoreKeySource;
import net.brilara.cryptography.key.source.PublicKeyRingKeySource;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * Runs top to bottom as one script, and later steps read state the earlier ones leave behind: the
 * key pair, the ring generator and the two files in the temporary directory.
 */
public class Example {

	private static final String EMAIL = "alice@example.org";
	private static final char[] PASSWORD = "secret".toCharArray();

	public static void main(final String[] args) throws Exception {
		// The returned provider is not kept; the call runs first so that it comes before any key,
		// certificate or message work.
		SecurityUtil.getProvider();
		// A session built from empty properties is enough here, since it only builds and parses
		// messages and nothing is sent.
		final Session session = Session.getInstance(new Properties());
		final File dir = Files.createTempDirectory("brilara-example").toFile();

		// keys made with the builders
		final KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The certificate is bound to this RSA pair, and the pair's private key is used again to
		// decrypt at the S/MIME step.
		final X509Certificate cert = SmimeCertificateBuilder.get().commonName("Alice").email(EMAIL).build(keyPair);
		System.out.println("S/MIME certificate: " + cert.getSubjectX500Principal());
		// One generator yields matching rings: the public ring for storing and encrypting, and the
		// secret ring, unlocked with PASSWORD, for decrypting.
		final PGPKeyRingGenerator ring = PgpKeyBuilder.get().id("Alice <" + EMAIL + ">").password(PASSWORD).build();
		System.out.println("PGP key ring: " + PgpUtil.getPrettyId(ring.generatePublicKeyRing().getPublicKey()));

		// stored into key files
		final KeyStoreKeySource keyStore = new KeyStoreKeySource(new File(dir, "certs.p12"), "PKCS12", PASSWORD);
		// The file is new in the fresh directory; load still runs before getSource, which the next
		// two calls depend on.
		keyStore.load();
		// The certificate is stored under the email as its alias, and the loader looks it up later
		// by that same email.
		keyStore.getSource().setCertificateEntry(EMAIL, cert);
		keyStore.store();
		final PublicKeyRingKeySource keyRings = new PublicKeyRingKeySource(new File(dir, "pubring.pgp"));
		keyRings.load();
		// setSource replaces the whole collection, so the file ends up holding exactly this one
		// public ring.
		keyRings.setSource(new PGPPublicKeyRingCollection(List.of(ring.generatePublicKeyRing())));
		keyRings.store();

		// recipient keys loaded back from the files
		final KeyStoreKeySource certs = new KeyStoreKeySource(new File(dir, "certs.p12"), "PKCS12", PASSWORD);
		certs.load();
		final SmimeEncryptionKey smimeKey = new SmimeCertificateKeyStoreLoader(certs.getSource()).loadKey(EMAIL);
		System.out.println("Loaded: " + smimeKey);
		final PublicKeyRingKeySource rings = new PublicKeyRingKeySource(new File(dir, "pubring.pgp"));
		rings.load();
		final PgpEncryptionKey pgpKey = new PgpPublicKeyStoreLoader(rings.getSource()).loadKey(EMAIL);
		System.out.println("Loaded: " + pgpKey);

		// S/MIME: encrypted and decrypted
		final MimeMessage smimeMsg = message(session, "Hello S/MIME");
		// encryptMessage rewrites smimeMsg itself; the next line reads the new content type from
		// the same object, and the decryptor then works on it. The returned result is only
		// printed.
		System.out.println("S/MIME encryption: " + new SmimeMailEncryptor(session).encryptMessage(smimeMsg, List.of(smimeKey)));
		System.out.println("Encrypted content type: " + smimeMsg.getContentType());
		// The decryption key pairs the private key with the certificate it was encrypted for.
		new SmimeMailDecryptor(session).decryptMessage(smimeMsg, new SmimeDecryptionKey(keyPair.getPrivate(), cert));
		System.out.println("Decrypted S/MIME content: " + smimeMsg.getContent());

		// PGP/MIME: encrypted, and its payload decrypted
		final MimeMessage pgpMsg = message(session, "Hello PGP");
		System.out.println("PGP encryption: " + new PgpMailEncryptor(session).encryptMessage(pgpMsg, List.of(pgpKey)));
		System.out.println("Encrypted content type: " + pgpMsg.getContentType());
		// In PGP/MIME the second body part, index 1, carries the encrypted data.
		final MimeMultipart parts = (MimeMultipart) pgpMsg.getContent();
		// decrypt returns the bytes of a whole MIME message, which the last line parses to reach
		// its text.
		final byte[] payload = PgpUtil.decrypt(parts.getBodyPart(1).getInputStream(),
				new PGPSecretKeyRingCollection(List.of(ring.generateSecretKeyRing())), PASSWORD);
		System.out.println("Decrypted PGP content: " + new MimeMessage(session, new ByteArrayInputStream(payload)).getContent());
	}

	/**
	 * The To address is EMAIL, the same email the keys were made and looked up for; saveChanges
	 * fills in headers such as Message-ID before encryption.
	 */
	private static MimeMessage message(final Session session, final String text) throws Exception {
		final MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress("bob@example.org"));
		msg.setRecipients(MimeMessage.RecipientType.TO, EMAIL);
		msg.setSubject("Example");
		msg.setText(text);
		msg.saveChanges();
		return msg;
	}
}
