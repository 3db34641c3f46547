/*
 * Encrypts a MIME message in place as S/MIME enveloped data for a set of X.509 recipient
 * certificates. The encrypt override builds one recipient info generator per certificate, using
 * RSA key transport or EC key agreement with a fresh ephemeral key. It then creates the content
 * encryptor from the forced or default cipher, falling back to AES-128 CBC when the key size is
 * rejected, and records the cipher and key size on the result. Finally it generates the enveloped
 * part, moves it into the message, and adds a header naming the cipher the encryptor really uses.
 */
package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;

import net.brilara.cryptography.LazyLog;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.operator.OutputEncryptor;

import org.slf4j.Logger;

public class SmimeMailEncryptor extends AMailEncryptor<SmimeEncryptionKey, SmimeEncryptionResult> {
	/**
	 * Content cipher OID to force; null selects the AES-256 CBC default, in which case
	 * forceSymmetricKeySize is ignored.
	 */
	private ASN1ObjectIdentifier forceSymmetricKeyAlgorithm;
	/**
	 * Passed to the encryptor builder only when an algorithm is forced and this value is non-zero;
	 * 0 lets the builder choose the size.
	 */
	private int forceSymmetricKeySize;

	public SmimeMailEncryptor(Session session) {
		super(session, ECryptographyType.SMIME);
	}

	@Override
	protected SmimeEncryptionResult createResult(MimeMessage msg) {
		return new SmimeEncryptionResult(msg);
	}

	@Override
	protected void encrypt(Collection<SmimeEncryptionKey> keys, SmimeEncryptionResult result) throws Exception {
		final SMIMEEnvelopedGenerator gen = createEnvelope(keys);
		final OutputEncryptor encryptor = createOutputEncryptor(result);
		encryptMsg(result.getMessage(), gen, encryptor);
		// The name is taken from the built encryptor rather than from the configured algorithm, so
		// it reflects the AES-128 fallback when createOutputEncryptor switched to it.
		includeEncryptionHeader(result.getMessage(), SmimeUtil.getCmsName(encryptor.getAlgorithmIdentifier().getAlgorithm()));
	}

	private SMIMEEnvelopedGenerator createEnvelope(Collection<SmimeEncryptionKey> keys)
			throws IOException, CertificateEncodingException, GeneralSecurityException, CMSException {
		final SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		// Each certificate adds its own recipient info to the one generator, so every listed
		// recipient gets an entry for the same content key.
		for (SmimeEncryptionKey key : keys) {
			final X509Certificate cert = key.getKey();
			getLog().debug("Using certificate {} for: {}", new LazyLog(() -> SmimeUtil.getSerialNumber(cert)),
					new LazyLog(() -> SmimeUtil.getSubject(cert)));

			final RecipientInfoGenerator infoGenerator = createRecipientInfoGenerator(cert);

			gen.addRecipientInfoGenerator(infoGenerator);
		}

		return gen;
	}

	private RecipientInfoGenerator createRecipientInfoGenerator(X509Certificate cert)
			throws IOException, CertificateEncodingException, GeneralSecurityException, CMSException {
		final PublicKey publicKey = cert.getPublicKey();

		// The RSA test matches the algorithm name case-insensitively and runs before the EC test;
		// any other key type ends in a CMSException naming the algorithm.
		if ("RSA".equalsIgnoreCase(publicKey.getAlgorithm())) { //$NON-NLS-1$
			return new BcRSAKeyTransRecipientInfoGenerator(new JcaX509CertificateHolder(cert));
		}

		if (publicKey instanceof ECPublicKey) {
			return createKeyAgreeRecipientInfoGenerator(cert, (ECPublicKey) publicKey);
		}

		throw new CMSException("Certificate public key algorithm " + publicKey.getAlgorithm() //$NON-NLS-1$
				+ " is not supported for S/MIME encryption."); //$NON-NLS-1$
	}

	/**
	 * Each call creates a new originator key pair, so every EC recipient gets its own ephemeral
	 * key; the content key is wrapped with AES-256 key wrap under a key derived by ECDH with a
	 * SHA-256 KDF.
	 */
	private RecipientInfoGenerator createKeyAgreeRecipientInfoGenerator(X509Certificate cert, ECPublicKey recipientPublicKey)
			throws GeneralSecurityException, CertificateEncodingException {
		// Generate ephemeral originator key pair (required for KeyAgreement)
		final KeyPair originatorKeyPair = generateOriginatorKeyPair(recipientPublicKey);

		// Create the JceKeyAgreeRecipientInfoGenerator
		final var recipientInfoGenerator = new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
				originatorKeyPair.getPrivate(), originatorKeyPair.getPublic(), CMSAlgorithm.AES256_WRAP)
						.setProvider(SecurityUtil.getProvider()).setSecureRandom(new SecureRandom());

		// Set the recipient's certificate to use their public key
		return recipientInfoGenerator.addRecipient(cert);
	}

	/**
	 * Builds the pair from the recipient key's own algorithm name and curve parameters, because
	 * ECDH needs both keys on the same curve.
	 */
	private KeyPair generateOriginatorKeyPair(ECPublicKey recipientPublicKey) throws GeneralSecurityException {
		// Use the same EC parameters as the recipient's key
		final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(recipientPublicKey.getAlgorithm(),
				SecurityUtil.getProvider());
		keyPairGenerator.initialize(recipientPublicKey.getParams(), new SecureRandom());
		return keyPairGenerator.generateKeyPair();
	}

	private OutputEncryptor createOutputEncryptor(SmimeEncryptionResult result) throws CMSException {
		final Logger log = getLog();

		ASN1ObjectIdentifier symAlg = getForceSymmetricKeyAlgorithm();
		int keySize = getForceSymmetricKeySize();
		// With no forced algorithm, any forced key size is discarded. Example: a forced OID with
		// size 128 builds with (OID, 128); a forced OID with size 0 builds with the OID alone; no
		// OID builds AES-256 CBC alone.
		if (symAlg == null) {
			// default symmetric encryption algorithm
			symAlg = CMSAlgorithm.AES256_CBC;
			keySize = 0;
		}
		log.debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlg));
		if (keySize != 0) {
			log.debug("Variable key size used: {}", keySize);
		}
		// Recorded before building, so the result holds the request; the fallback path overwrites
		// both values with what was actually used.
		result.setSymmetricKeyAlgorithm(symAlg);
		result.setSymmetricKeySize(keySize);

		OutputEncryptor encryptor;
		try {
			encryptor = keySize == 0 ? new BcCMSContentEncryptorBuilder(symAlg).build()
					: new BcCMSContentEncryptorBuilder(symAlg, keySize).build();
		} catch (CMSException e) {
			// Only a key-size rejection triggers the fallback; every other CMSException propagates
			// unchanged.
			if (!e.getMessage().contains("Illegal key size")) { //$NON-NLS-1$
				throw e;
			}

			log.debug(e.getMessage(), e);

			// use fallback algorithm
			log.warn(
					"\"Java Cryptography Extension (JCE) Unlimited Strength\" is not installed on this machine. {} encryption cannot be used. "
							+ "Using fallback AES128_CBC encryption algorithm.",
					SmimeUtil.getCmsName(symAlg));
			try {
				encryptor = new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build();
				// The result is updated only after the fallback encryptor was built, so if
				// building fails it still holds the originally requested values.
				result.setSymmetricKeyAlgorithm(CMSAlgorithm.AES128_CBC);
				result.setSymmetricKeySize(0);
			} catch (CMSException e1) {
				final String errMsg = "Could not create fallback content encryptor. Error message: " + e1.getMessage(); //$NON-NLS-1$
				throw new CMSException(errMsg, e1);
			}
		}

		return encryptor;
	}

	private void encryptMsg(MimeMessage msg, SMIMEEnvelopedGenerator gen, OutputEncryptor encryptor)
			throws IOException, MessagingException, SMIMEException {
		// encrypt mail
		getLog().debug("Encrypting content."); //$NON-NLS-1$
		msg.getContent(); // ensure to load the complete content of the message into memory!

		// The enveloped part is generated from the whole message and then handed, together with
		// msg, to MessageUtil.movePart so that msg carries the encrypted body.
		final MimeBodyPart encryptedBody = gen.generate(msg, encryptor);
		MessageUtil.movePart(encryptedBody, msg);
	}

	public ASN1ObjectIdentifier getForceSymmetricKeyAlgorithm() {
		return forceSymmetricKeyAlgorithm;
	}

	public void setForceSymmetricKeyAlgorithm(ASN1ObjectIdentifier forceSymmetricKeyAlgorithm) {
		this.forceSymmetricKeyAlgorithm = forceSymmetricKeyAlgorithm;
	}

	public int getForceSymmetricKeySize() {
		return forceSymmetricKeySize;
	}

	public void setForceSymmetricKeySize(int forceSymmetricKeySize) {
		this.forceSymmetricKeySize = forceSymmetricKeySize;
	}
}
