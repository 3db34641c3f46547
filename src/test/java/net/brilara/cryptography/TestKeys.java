/*
 * Builds the keys, certificates, messages and directory server that the tests share. PGP rings are
 * locked with one shared password. Key pairs come from the provider that SecurityUtil.getProvider
 * registers on first use. Each certificate builder takes its serial number from a shared counter,
 * and every message is built on one static mail session.
 */
package net.brilara.cryptography;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import net.brilara.cryptography.security.PgpKeyBuilder;
import net.brilara.cryptography.security.SmimeCertificateBuilder;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Keys, certificates and messages made for the tests.
 */
public final class TestKeys {

	/**
	 * Locks the secret keys of every ring made by pgp, so a test loader must be given these same
	 * characters to unlock a key.
	 */
	public static final char[] PASSWORD = "secret".toCharArray();

	/**
	 * Made with empty properties; message builds its messages on this session.
	 */
	public static final Session SESSION = Session.getInstance(new Properties());

	/**
	 * Starts at the current clock value, and incrementAndGet gives every cert call its own serial
	 * number within a run: if the counter starts at 1000, the first builder gets 1001 and the next
	 * 1002, even across threads.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/** A small key ring for the user ID "Test User <email>". */
	public static PGPKeyRingGenerator pgp(final String email) throws Exception {
		// The ring holds 1024-bit keys, and its secret keys are locked with PASSWORD.
		return PgpKeyBuilder.get().id("Test User <" + email + ">").password(PASSWORD).keySize(1024).build();
	}

	/** The armored public ring, followed by the armored secret ring where one is given. */
	public static byte[] armored(final PGPPublicKeyRing publicRing, final PGPSecretKeyRing secretRing) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each ring gets its own armored stream, closed before the next one opens, so the output
		// holds two separate BEGIN/END blocks one after the other rather than one merged block.
		try (ArmoredOutputStream out = new ArmoredOutputStream(bytes)) {
			publicRing.encode(out);
		}
		// With a null secret ring, only the public block is written.
		if (secretRing != null) {
			try (ArmoredOutputStream out = new ArmoredOutputStream(bytes)) {
				secretRing.encode(out);
			}
		}
		return bytes.toByteArray();
	}

	public static KeyPair keyPair(final String algorithm) throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, SecurityUtil.getProvider());
		// Only RSA gets an explicit 1024-bit size; any other algorithm takes the provider's
		// default parameters.
		if ("RSA".equals(algorithm)) {
			generator.initialize(1024);
		}
		return generator.generateKeyPair();
	}

	/** A builder for a certificate of the email with a serial number of its own. */
	public static SmimeCertificateBuilder cert(final String email) {
		// The email is used as the common name as well.
		return SmimeCertificateBuilder.get().email(email).commonName(email).serialNo(BigInteger.valueOf(SERIAL.incrementAndGet()));
	}

	public static X509Certificate cert(final String email, final KeyPair keyPair) throws Exception {
		return cert(email).build(keyPair);
	}

	/** An in-memory directory on loopback with schema checking off, holding the base entry. */
	public static InMemoryDirectoryServer ldapServer(final String baseDn) throws Exception {
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		// A null schema switches off schema checking, so entries with any attributes can be added.
		config.setSchema(null);
		// Port 0 makes the system pick a free loopback port, which callers read from the running
		// server.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry must exist before entries below it can be added; the server is then
		// listening, and stopping it is left to the caller.
		server.add("dn: " + baseDn, "objectClass: top", "objectClass: domain");
		server.startListening();
		return server;
	}

	public static MimeMessage message(final String from, final String text) throws Exception {
		final MimeMessage msg = new MimeMessage(SESSION);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(MimeMessage.RecipientType.TO, "to@example.org");
		msg.setSubject("Test");
		msg.setText(text);
		// Updates the derived headers, such as the MIME headers, before the message is handed to
		// the code under test.
		msg.saveChanges();
		return msg;
	}

	private TestKeys() {
	}
}
