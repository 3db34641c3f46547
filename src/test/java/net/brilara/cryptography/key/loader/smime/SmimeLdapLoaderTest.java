/*
 * Tests SmimeLdapLoader against an in-memory directory with four entries that share alice's mail
 * but hold the certificate in different forms. The forms are raw DER in userCertificate, a
 * MIME-wrapped PKCS#7 (p7m) in userSMIMECertificate, a bare PKCS#7 (p7b) in the same attribute,
 * and three junk bytes in userCertificate. Each lookup filters on one uid, so every assertion
 * shows which form the loader reads under its search and p7b flags.
 */
package net.brilara.cryptography.key.loader.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.List;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSProcessableByteArray;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedDataGenerator;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

class SmimeLdapLoaderTest {

	private static final String BASE = "dc=example,dc=org";

	private static InMemoryDirectoryServer server;
	private static X509Certificate cert;

	@BeforeAll
	static void startServer() throws Exception {
		cert = TestKeys.cert("alice@example.org", TestKeys.keyPair("RSA"));
		final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		// With certificates and no signers over empty content, the generator yields a certs-only
		// SignedData, and its encoding is the p7b payload.
		final byte[] p7b = generator.generate(new CMSProcessableByteArray(new byte[0])).getEncoded();
		final MimeMessage p7m = new MimeMessage((Session) null);
		p7m.setDataHandler(new DataHandler(new ByteArrayDataSource(p7b, "application/pkcs7-mime")));
		// The body is sent as base64, so the p7m value is a full MIME message with headers
		// followed by the base64 form of the p7b bytes.
		p7m.setHeader("Content-Transfer-Encoding", "base64");
		p7m.saveChanges();
		final ByteArrayOutputStream p7mBytes = new ByteArrayOutputStream();
		p7m.writeTo(p7mBytes);

		server = TestKeys.ldapServer(BASE);
		server.add(entry("cert", new Attribute("userCertificate", cert.getEncoded())));
		server.add(entry("p7m", new Attribute("userSMIMECertificate", p7mBytes.toByteArray())));
		server.add(entry("p7b", new Attribute("userSMIMECertificate", p7b)));
		// Three bytes are not a valid certificate, so this entry is expected to give ERROR rather
		// than NOT_FOUND.
		server.add(entry("garbled", new Attribute("userCertificate", new byte[] { 1, 2, 3 })));
	}

	private static Entry entry(final String uid, final Attribute attribute) {
		return new Entry("uid=" + uid + "," + BASE, new Attribute("objectClass", "person"), new Attribute("mail", "alice@example.org"),
				attribute);
	}

	@AfterAll
	static void stopServer() {
		server.shutDown(true);
	}

	private static SmimeLdapLoader loader() {
		// Each call builds a new loader, so flags set in one test never leak into another.
		return new SmimeLdapLoader(new LdapConnector("ldap://127.0.0.1:" + server.getListenPort(), BASE, null));
	}

	private static SmimeEncryptionKey load(final SmimeLdapLoader loader, final String uid) {
		return loader.loadKey(Pair.of("(uid=" + uid + ")", "alice@example.org"));
	}

	@Test
	void loadsCertificateFromUserCertificateAndUserSmimeCertificate() {
		assertEquals(cert, load(loader(), "cert").getKey());
		assertEquals(cert, load(loader(), "p7m").getKey());
		final SmimeLdapLoader p7bLoader = loader();
		// The bare p7b entry loads only with expectP7b set, and a default loader gives ERROR for
		// the same entry below.
		p7bLoader.setExpectP7b(true);
		final SmimeEncryptionKey key = load(p7bLoader, "p7b");
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(cert, key.getKey());
	}

	@Test
	void searchFlagsAndGarbledValues() {
		final SmimeLdapLoader loader = loader();
		loader.setSearchCert(false);
		assertEquals(EKeyValidity.NOT_FOUND, load(loader, "cert").getKeyValidity());
		// The loader is reused: cert search is switched back on while S/MIME search is off, so the
		// p7m entry, whose only certificate attribute is userSMIMECertificate, gives NOT_FOUND.
		loader.setSearchSmime(false);
		loader.setSearchCert(true);
		assertEquals(EKeyValidity.NOT_FOUND, load(loader, "p7m").getKeyValidity());

		assertEquals(EKeyValidity.ERROR, load(loader(), "garbled").getKeyValidity());
		assertEquals(EKeyValidity.ERROR, load(loader(), "p7b").getKeyValidity());
		// No entry has uid=nobody, so the search finds nothing and the result is NOT_FOUND.
		assertEquals(EKeyValidity.NOT_FOUND, load(loader(), "nobody").getKeyValidity());
	}
}
