package net.brilara.cryptography.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.IETFUtils;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyPurposeId;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.thirdparty.org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for X.509 certificates and CMS algorithms used by S/MIME.
 */
public class SmimeUtil {

	private static final Logger log = LoggerFactory.getLogger(SmimeUtil.class);

	/** Content encryption algorithms that are produced and can be opened. */
	private static final Set<ASN1ObjectIdentifier> SYMMETRIC_KEY_ALGORITHMS = Set.of(CMSAlgorithm.AES128_CBC,
			CMSAlgorithm.AES192_CBC, CMSAlgorithm.AES256_CBC, CMSAlgorithm.DES_EDE3_CBC);

	/** Key encryption algorithms: RSA key transport and ECDH key agreement. */
	private static final Set<ASN1ObjectIdentifier> ASYMMETRIC_KEY_ALGORITHMS = Set.of(PKCSObjectIdentifiers.rsaEncryption,
			CMSAlgorithm.ECDH_SHA1KDF, CMSAlgorithm.ECDH_SHA224KDF, CMSAlgorithm.ECDH_SHA256KDF, CMSAlgorithm.ECDH_SHA384KDF,
			CMSAlgorithm.ECDH_SHA512KDF);

	/**
	 * Creates a key store of the given type from the BRILARA-BC provider, holding each certificate
	 * of the store as a certificate entry.
	 */
	public static final KeyStore convertToKeyStore(final Store<X509CertificateHolder> certs, final String type, final char[] password)
			throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance(type, SecurityUtil.getProvider());
		// Loading with a null stream sets up an empty store; entries cannot be set before a load.
		keyStore.load(null, password);
		final JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider());
		int i = 0;
		// A null selector matches every certificate of the store.
		for (final X509CertificateHolder holder : certs.getMatches(null)) {
			final X509Certificate cert = converter.getCertificate(holder);
			// The alias is the hex serial, '-' and a running index, e.g. serial 255 as the first
			// entry gives "FF-0"; the index keeps aliases apart when serials repeat.
			keyStore.setCertificateEntry(getSerialNumber(cert) + '-' + i++, cert);
		}
		return keyStore;
	}

	/**
	 * Creates a certificate from its DER or PEM encoding.
	 */
	public static final X509Certificate createCertificate(final byte[] bytes) throws CertificateException {
		// Uses the default provider, and only the first certificate in the bytes is read.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
	}

	/**
	 * Checks, ignoring case, the rfc822 names of the subject alternative names and the email
	 * attribute of the subject.
	 */
	public static final boolean isCertForEmail(final X509Certificate cert, final String email) throws CertificateException {
		if (cert == null || email == null) {
			return false;
		}
		final Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
		if (altNames != null) {
			for (final List<?> altName : altNames) {
				// Each entry is a list of type number and value; for rfc822Name the value is a
				// String.
				if (Integer.valueOf(GeneralName.rfc822Name).equals(altName.get(0)) && email.equalsIgnoreCase((String) altName.get(1))) {
					return true;
				}
			}
		}
		// The subject is parsed by BouncyCastle so the email attribute can be found by its OID.
		for (final RDN rdn : getSubject(cert).getRDNs(BCStyle.EmailAddress)) {
			if (email.equalsIgnoreCase(IETFUtils.valueToString(rdn.getFirst().getValue()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the key usage and the extended key usage. Encryption and decryption need key
	 * encipherment or key agreement, signing and validation digital signature or non-repudiation;
	 * without key usage every purpose is allowed. An extended key usage must allow e-mail
	 * protection.
	 */
	public static final boolean isCertForPurpose(final X509Certificate cert, final EKeyPurpose purpose) {
		// Bits as in RFC 5280: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 4
		// keyAgreement. null means there is no key usage extension.
		final boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null) {
			final boolean allowed;
			switch (purpose) {
				case ENCRYPTION:
				case DECRYPTION:
					allowed = keyUsage[2] || keyUsage[4];
					break;
				case SIGNING:
				case VALIDATION:
					allowed = keyUsage[0] || keyUsage[1];
					break;
				// Purposes not listed are not limited by key usage.
				default:
					allowed = true;
			}
			if (!allowed) {
				return false;
			}
		}
		try {
			final List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
			// anyExtendedKeyUsage is accepted as well as e-mail protection.
			return extendedKeyUsage == null || extendedKeyUsage.contains(KeyPurposeId.id_kp_emailProtection.getId())
					|| extendedKeyUsage.contains(KeyPurposeId.anyExtendedKeyUsage.getId());
		} catch (CertificateParsingException e) {
			// An unreadable extended key usage counts as not allowed.
			log.warn("Could not read extended key usage of certificate with serial number " + getSerialNumber(cert) + ".", e);
			return false;
		}
	}

	public static final boolean isCertCurrentlyValid(final X509Certificate cert) {
		try {
			// Checked against the current time; it throws on expired or not yet valid
			// certificates.
			cert.checkValidity();
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return false;
		}
	}

	/**
	 * False where the certificate carries a critical extension that cannot be honoured.
	 */
	public static final boolean isCertCriticalExtensionSatisfied(final X509Certificate cert) {
		return !cert.hasUnsupportedCriticalExtension();
	}

	public static final Predicate<X509Certificate> createPredicateForEmail(final String email) {
		return cert -> {
			try {
				// A null certificate or email gives false, not an exception.
				return isCertForEmail(cert, email);
			} catch (CertificateException e) {
				log.warn("Could not check email <" + email + "> of certificate with serial number " + getSerialNumber(cert) + ".", e);
				return false;
			}
		};
	}

	public static final Predicate<X509Certificate> createPredicateForPurpose(final EKeyPurpose purpose) {
		return cert -> isCertForPurpose(cert, purpose);
	}

	/**
	 * A key transport or key agreement recipient ID matches its certificate by issuer and serial
	 * number, or by subject key identifier.
	 */
	public static final Predicate<X509Certificate> createPredicateForRecipientId(final RecipientId id) {
		return cert -> {
			try {
				// A null certificate gives false without logging; the exception comes only from
				// encoding, so the log line always has a certificate.
				return cert != null && id.match(new JcaX509CertificateHolder(cert));
			} catch (CertificateEncodingException e) {
				log.warn("Could not encode certificate with serial number " + getSerialNumber(cert) + ".", e);
				return false;
			}
		};
	}

	/**
	 * Currently valid certificates come first, then the newest, then the one valid the longest.
	 * <code>null</code> certificates are placed at the end.
	 */
	public static final Comparator<X509Certificate> getCertificateComparator() {
		// false sorts before true, so valid certificates come first: a valid certificate from last
		// year precedes an expired one from yesterday. Ties go to the later notBefore, then to the
		// later notAfter.
		return Comparator.nullsLast(Comparator.comparing((X509Certificate c) -> !isCertCurrentlyValid(c))
				.thenComparing(c -> c.getNotBefore().toInstant(), Comparator.<Instant>reverseOrder())
				.thenComparing(c -> c.getNotAfter().toInstant(), Comparator.<Instant>reverseOrder()));
	}

	public static final String getSerialNumber(final X509Certificate cert) {
		return getSerialNumber(cert.getSerialNumber());
	}

	/**
	 * Formats the serial number as upper-case hex.
	 */
	public static final String getSerialNumber(final BigInteger serialNumber) {
		// A negative serial keeps its sign, e.g. -255 gives "-FF".
		return serialNumber.toString(16).toUpperCase(Locale.ROOT);
	}

	public static final X500Name getSubject(final X509Certificate cert) {
		// Rebuilt from the DER bytes so BouncyCastle attribute lookups work on it.
		return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
	}

	public static final X500Name getIssuer(final X509Certificate cert) {
		return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
	}

	/**
	 * A readable name of a CMS algorithm, the OID itself where it is unknown.
	 */
	public static final String getCmsName(final ASN1ObjectIdentifier oid) {
		// A new finder is made on every call.
		return new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
	}

	public static final boolean isSupportedSymmetricKeyAlgorithm(final ASN1ObjectIdentifier oid) {
		return SYMMETRIC_KEY_ALGORITHMS.contains(oid);
	}

	public static final boolean isSupportedAsymmetricKeyAlgorithm(final ASN1ObjectIdentifier oid) {
		return ASYMMETRIC_KEY_ALGORITHMS.contains(oid);
	}

	private SmimeUtil() {
	}
}
