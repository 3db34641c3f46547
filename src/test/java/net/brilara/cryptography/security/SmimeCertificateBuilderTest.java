/*
 * Checks certificates made by SmimeCertificateBuilder. Given only a name and an address, the
 * builder makes a self-signed certificate whose subject and issuer match and that verifies with
 * its own public key. With an explicit issuer, subject, extension and issuer private key, it signs
 * another key's certificate, applies a default validity of about a year and a fresh serial number
 * on each build. Ed25519 key pairs are accepted for self-signed certificates while EC pairs are
 * refused.
 */
package net.brilara.cryptography.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;

import org.junit.jupiter.api.Test;

class SmimeCertificateBuilderTest {

	@Test
	void buildsSelfSignedRsaCertificate() throws Exception {
		final KeyPair keyPair = TestKeys.keyPair("RSA");
		final Instant from = Instant.parse("2026-01-01T00:00:00Z");
		final Instant to = Instant.parse("2030-01-01T00:00:00Z");
		final X509Certificate cert = SmimeCertificateBuilder.get().commonName("Alice").email("alice@example.org").validFrom(from)
				.validTo(to).serialNo(BigInteger.valueOf(42)).build(keyPair);

		// Common name and email address together form the subject name.
		assertEquals(new X500Name("CN=Alice,E=alice@example.org"), SmimeUtil.getSubject(cert));
		assertEquals(SmimeUtil.getSubject(cert), SmimeUtil.getIssuer(cert));
		assertEquals(BigInteger.valueOf(42), cert.getSerialNumber());
		assertEquals("SHA256withRSA", cert.getSigAlgName());
		assertEquals(Date.from(from), cert.getNotBefore());
		assertEquals(Date.from(to), cert.getNotAfter());
		// The address check matches even though the local part differs in case.
		assertTrue(SmimeUtil.isCertForEmail(cert, "ALICE@example.org"));
		// verify throws if the signature does not check, so this line proves the certificate is
		// self-signed.
		cert.verify(keyPair.getPublic());
	}

	@Test
	void buildsCertificateSignedByIssuerWithExtensions() throws Exception {
		final KeyPair issuerKeys = TestKeys.keyPair("RSA");
		final KeyPair subjectKeys = TestKeys.keyPair("EC");
		final X500Name issuer = new X500Name("CN=Test CA");
		final SmimeCertificateBuilder builder = SmimeCertificateBuilder.get().issuer(issuer).subject(new X500Name("CN=Bob,E=bob@example.org"))
				.addExtension(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyAgreement).getEncoded()));
		final X509Certificate cert = builder.build(subjectKeys.getPublic(), issuerKeys.getPrivate());

		assertEquals(issuer, SmimeUtil.getIssuer(cert));
		assertEquals(subjectKeys.getPublic(), cert.getPublicKey());
		// X.509 key usage bits in order; only index 4, key agreement, is set, matching the
		// extension added above.
		assertArrayEquals(new boolean[] { false, false, false, false, true, false, false, false, false }, cert.getKeyUsage());
		// No validity period was set, so the default must last at least 364 days from now.
		assertTrue(Instant.now().plus(364, ChronoUnit.DAYS).isBefore(cert.getNotAfter().toInstant()));
		cert.verify(issuerKeys.getPublic());
		// Building twice from the same builder gives different serial numbers.
		assertNotEquals(cert.getSerialNumber(), builder.build(subjectKeys.getPublic(), issuerKeys.getPrivate()).getSerialNumber());
	}

	@Test
	void buildsEd25519CertificateAndRefusesOtherKeys() throws Exception {
		final KeyPair edKeys = TestKeys.keyPair("Ed25519");
		TestKeys.cert("ed@example.org", edKeys).verify(edKeys.getPublic());

		final KeyPair ecKeys = TestKeys.keyPair("EC");
		// TestKeys.cert with an EC key pair is expected to throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> TestKeys.cert("ec@example.org", ecKeys));
	}
}
