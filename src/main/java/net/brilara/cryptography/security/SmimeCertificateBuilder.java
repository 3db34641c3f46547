package net.brilara.cryptography.security;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500NameBuilder;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import net.brilara.thirdparty.org.bouncycastle.cert.CertIOException;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.X509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import net.brilara.thirdparty.org.bouncycastle.crypto.util.PrivateKeyFactory;
import net.brilara.thirdparty.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import net.brilara.thirdparty.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import net.brilara.thirdparty.org.bouncycastle.operator.OperatorCreationException;
import net.brilara.thirdparty.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.bc.BcEdECContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

public class SmimeCertificateBuilder {

	/**
	 * Builder method to create a new instance.
	 *
	 * @return The instance to build certificates with.
	 */
	public static final SmimeCertificateBuilder get() {
		return new SmimeCertificateBuilder();
	}

	/** Stores the name of the issuer. */
	private X500Name issuer;

	/** Stores the name of the subject. */
	private X500Name subject;

	/** Stores the email (use either subject or email and cn). */
	private String email;

	/** Stores the common name of the subject (use either subject or email and cn). */
	private String commonName;

	/** Stores the point in time when the certificate is valid from. */
	private Instant validFrom;

	/** Stores the point in time when the certificate is valid to. */
	private Instant validTo;

	/** Stores the serial number of the certificate. */
	private BigInteger serialNo;

	/** Stores a collection of {@link Extension} to add to the certificate. */
	private final Collection<Extension> extensions = new ArrayList<Extension>();

	/** Private constructor to be used within the get() method. */
	private SmimeCertificateBuilder() {};

	/**
	 * Set the issuer name of the certificate.
	 *
	 * @param issuer The {@link X500Name} defining the issuer name.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder issuer(final X500Name issuer) {
		this.issuer = issuer;
		return this;
	}

	/**
	 * Set the subject name of the certificate.
	 *
	 * @param subject The {@link X500Name} defining the subject name.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder subject(final X500Name subject) {
		this.subject = subject;
		return this;
	}

	/**
	 * Set the email address of the certificate.
	 *
	 * @param email The {@link String} defining the email address.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder email(final String email) {
		this.email = email;
		return this;
	}

	/**
	 * Set the common name of the certificate.
	 *
	 * @param commonName The {@link String} defining the common name.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder commonName(final String commonName) {
		this.commonName = commonName;
		return this;
	}

	/**
	 * Set the starting date of the certificate's validity.
	 *
	 * @param validFrom The {@link Instant} defining the starting date of the
	 *                  certificate's validity.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder validFrom(final Instant validFrom) {
		this.validFrom = validFrom;
		return this;
	}

	/**
	 * Set the ending date of the certificate's validity.
	 *
	 * @param validTo The {@link Instant} defining the ending date of the
	 *                certificate's validity.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder validTo(final Instant validTo) {
		this.validTo = validTo;
		return this;
	}

	/**
	 * Set the serial number of the certificate.
	 *
	 * @param serialNo The serial number.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder serialNo(final BigInteger serialNo) {
		this.serialNo = serialNo;
		return this;
	}

	/**
	 * Add an extension to the certificate.
	 *
	 * @param extension The extension to add.
	 * @return The instance itself for method chaining.
	 */
	public SmimeCertificateBuilder addExtension(final Extension extension) {
		// Null extensions are ignored. Duplicates are kept and passed to the certificate builder
		// in insertion order.
		if (extension != null) {
			this.extensions.add(extension);
		}
		return this;
	}

	/**
	 * Build a X.509 certificate using the given key pair. Both the subject and the
	 * issuer keys are the parts of the given key pair.
	 *
	 * @param keyPair The key pair to use for both sides (subject and issuer).
	 * @return The new X.509 certificate.
	 * @throws IOException               If an I/O error occurs.
	 * @throws CertificateException      If a certificate encoding error occurs.
	 * @throws OperatorCreationException If the content signer cannot be created.
	 */
	public X509Certificate build(final KeyPair keyPair)
			throws IOException, CertificateException, OperatorCreationException {
		return build(keyPair.getPublic(), keyPair.getPrivate());
	}

	/**
	 * Build a X.509 certificate using the given public and private key. Both the
	 * subject and the issuer keys can be a different one.
	 *
	 * @param subjectKey The subject's public key used to build the certificate's public
	 *                   key information.
	 * @param issuerKey  The issuer's private key used for signing the certificate.
	 * @return The new X.509 certificate.
	 * @throws IOException               If an I/O error occurs.
	 * @throws CertificateException      If a certificate encoding error occurs.
	 * @throws OperatorCreationException If the content signer cannot be created.
	 */
	public X509Certificate build(final PublicKey subjectKey, final PrivateKey issuerKey)
			throws IOException, CertificateException, OperatorCreationException {
		// The subject set with subject() takes precedence. Otherwise the subject name is built
		// from commonName and email.
		final X509v3CertificateBuilder certBuilder = getCertBuilder(subjectKey, getSubjectName());
		// Only RSA and Ed25519 issuer keys are accepted. Any other algorithm throws
		// IllegalArgumentException before signing.
		final BcContentSignerBuilder signerBuilder = getSignerBuilder(issuerKey.getAlgorithm());
		// The JCA private key is converted to a lightweight key parameter through its encoding,
		// because the Bc signer builders need that form.
		final AsymmetricKeyParameter privateKeyParam = PrivateKeyFactory.createKey(issuerKey.getEncoded());
		final X509CertificateHolder holder = certBuilder.build(signerBuilder.build(privateKeyParam));
		return (new JcaX509CertificateConverter())
				.setProvider(SecurityUtil.getProvider()).getCertificate(holder);
	}

	/**
	 * Gets the {@link X500Name} by using the given information.
	 *
	 * @return The {@link X500Name}.
	 */
	private X500Name getSubjectName() {
		// An explicit subject ignores commonName and email entirely. Without it, each missing part
		// gets a fixed default.
		if (this.subject != null) {
			return this.subject;
		} else {
			final X500NameBuilder nameBuilder = new X500NameBuilder();
			nameBuilder.addRDN(BCStyle.CN, this.commonName != null ? this.commonName : "user");
			nameBuilder.addRDN(BCStyle.E, this.email != null ? this.email : "user@smime.net");
			return nameBuilder.build();
		}
	}

	/**
	 * Creates a builder instance for the certificate which is to build.
	 *
	 * @param key     The subject's public key used to build the certificate's public key
	 *                information.
	 * @param subject The subject's name used in the certificate.
	 * @return A builder instance used to construct a v3 certificate.
	 * @throws CertIOException If an extension cannot be added.
	 */
	private X509v3CertificateBuilder getCertBuilder(final PublicKey key, final X500Name subject)
			throws CertIOException {
		// Without an explicit issuer, the certificate names itself as issuer, which makes it
		// self-issued. With build(KeyPair) it is also self-signed.
		final X500Name issuer = this.issuer != null ? this.issuer : subject;
		// Truncating to whole seconds keeps the default dates exact, since certificate times carry
		// no fractions. The default serial number is random, so certificates made in the same
		// second still differ.
		final Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		final Date validFrom = this.validFrom != null ? new Date(this.validFrom.toEpochMilli())
				: new Date(now.toEpochMilli());
		final Date validTo = this.validTo != null ? new Date(this.validTo.toEpochMilli())
				: new Date(now.plus(365, ChronoUnit.DAYS).toEpochMilli());
		final BigInteger serialNo = this.serialNo != null ? this.serialNo
				: new BigInteger(64, new SecureRandom());
		final SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(key.getEncoded());
		final X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuer, serialNo, validFrom, validTo,
				subject, keyInfo);
		for (final Extension extension : this.extensions) {
			certBuilder.addExtension(extension);
		}
		return certBuilder;
	}

	/**
	 * Provides a {@link BcContentSignerBuilder} for the given algorithm.
	 *
	 * @param algorithm The algorithm to get the builder for.
	 * @return The builder for the given algorithm.
	 */
	private BcContentSignerBuilder getSignerBuilder(final String algorithm) {
		switch (algorithm) {
		case "RSA":
			return getRsaSignerBuilder();
		case "Ed25519":
			return getEdSignerBuilder();
		default:
			throw new IllegalArgumentException("Unknown key algorithm to sign with.");
		}
	}

	/**
	 * Provides a {@link BcContentSignerBuilder} for RSA.
	 *
	 * @return The builder for RSA.
	 */
	private BcContentSignerBuilder getRsaSignerBuilder() {
		// RSA certificates are signed with SHA-256 with RSA. The digest identifier is derived from
		// that signature algorithm.
		final AlgorithmIdentifier sigAlgId = (new DefaultSignatureAlgorithmIdentifierFinder()).find("SHA256WITHRSA");
		final AlgorithmIdentifier digAlgId = (new DefaultDigestAlgorithmIdentifierFinder()).find(sigAlgId);
		return new BcRSAContentSignerBuilder(sigAlgId, digAlgId);
	}

	/**
	 * Provides a {@link BcContentSignerBuilder} for Ed25519.
	 *
	 * @return The builder for Ed25519.
	 */
	private BcContentSignerBuilder getEdSignerBuilder() {
		// Ed25519 hashes internally, so no separate digest identifier is needed.
		final AlgorithmIdentifier sigAlgId = (new DefaultSignatureAlgorithmIdentifierFinder()).find("ED25519");
		return new BcEdECContentSignerBuilder(sigAlgId);
	}

}
