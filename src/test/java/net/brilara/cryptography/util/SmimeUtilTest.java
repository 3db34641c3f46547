/*
 * Checks SmimeUtil's certificate and algorithm predicates against certificates built by TestKeys
 * with chosen extensions, and against fixed object identifiers. The first test covers e-mail
 * matching, key purposes and critical extensions. The second covers CMS display names and which
 * symmetric and asymmetric algorithms are accepted. All certificates in the first test share one
 * RSA key pair, so they differ only in subject and extensions.
 */
package net.brilara.cryptography.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.DERNull;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyPurposeId;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;

import org.junit.jupiter.api.Test;

class SmimeUtilTest {

	@Test
	void emailPurposeAndCriticalExtensionRules() throws Exception {
		final KeyPair keyPair = TestKeys.keyPair("RSA");
		// The subject is replaced by CN=Alt, and the mail address sits only in the subject
		// alternative name, in mixed case. Key usage is critical and allows key encipherment only,
		// and extended key usage allows only e-mail protection.
		final X509Certificate altName = TestKeys.cert("x@example.org").subject(new X500Name("CN=Alt"))
				.addExtension(new Extension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.rfc822Name, "Alt@Example.org")).getEncoded()))
				.addExtension(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment).getEncoded()))
				.addExtension(new Extension(Extension.extendedKeyUsage, false,
						new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection).getEncoded()))
				.build(keyPair);
		assertTrue(SmimeUtil.isCertForEmail(altName, "alt@example.org"));
		// The address first passed to TestKeys.cert must not match once the subject is CN=Alt and
		// the alternative name carries a different address.
		assertFalse(SmimeUtil.isCertForEmail(altName, "x@example.org"));
		// Key encipherment together with e-mail protection must allow DECRYPTION, but it must not
		// allow VALIDATION.
		assertTrue(SmimeUtil.isCertForPurpose(altName, EKeyPurpose.DECRYPTION));
		assertFalse(SmimeUtil.isCertForPurpose(altName, EKeyPurpose.VALIDATION));
		// The only critical extension here is key usage, which must count as understood.
		assertTrue(SmimeUtil.isCertCriticalExtensionSatisfied(altName));

		final X509Certificate serverAuth = TestKeys.cert("a@example.org").addExtension(new Extension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).getEncoded())).build(keyPair);
		// An extended key usage naming only server authentication must rule out ENCRYPTION, even
		// though this certificate has no key usage extension.
		assertFalse(SmimeUtil.isCertForPurpose(serverAuth, EKeyPurpose.ENCRYPTION));

		final X509Certificate unknownCritical = TestKeys.cert("a@example.org")
				.addExtension(new Extension(new ASN1ObjectIdentifier("1.2.3.4.5"), true, DERNull.INSTANCE.getEncoded())).build(keyPair);
		// A critical extension under an arbitrary identifier with a null value must make the check
		// fail.
		assertFalse(SmimeUtil.isCertCriticalExtensionSatisfied(unknownCritical));
	}

	@Test
	void cmsNamesAndSupportedAlgorithms() {
		// An identifier without a known name comes back in its dotted form.
		assertEquals("1.2.3.4.5", SmimeUtil.getCmsName(new ASN1ObjectIdentifier("1.2.3.4.5")));
		assertEquals("AES-128/CBC", SmimeUtil.getCmsName(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2")));
		assertTrue(SmimeUtil.isSupportedSymmetricKeyAlgorithm(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2")));
		// Identifiers outside the accepted lists must give false, for symmetric and asymmetric
		// checks alike.
		assertFalse(SmimeUtil.isSupportedSymmetricKeyAlgorithm(new ASN1ObjectIdentifier("1.2.840.113549.3.2")));
		assertTrue(SmimeUtil.isSupportedAsymmetricKeyAlgorithm(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1")));
		assertFalse(SmimeUtil.isSupportedAsymmetricKeyAlgorithm(new ASN1ObjectIdentifier("1.2.840.113549.1.1.7")));
	}
}
