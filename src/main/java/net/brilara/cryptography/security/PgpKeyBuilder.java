package net.brilara.cryptography.security;

import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.Features;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import net.brilara.thirdparty.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import net.brilara.thirdparty.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

public class PgpKeyBuilder {

	/** Stores the user id. */
	private String id;

	/** Stores the password of the secret key. */
	private char[] password;

	/** Stores the key size to generate. */
	private int size;

	/** Stores the compression algorithm. */
	private int[] compressionAlgorithms;

	/** Stores the hash algorithm. */
	private int[] hashAlgorithms;

	/** Stores the symmetric key algorithm. */
	private int[] symmetricKeyAlgorithms;

	private Instant validFrom;

	private Instant validTo;

	/** Stores the point in time of the key creation. */
	private Instant now;

	/**
	 * Builder method to create a new instance of the class.
	 *
	 * @return The {@link PgpKeyBuilder}.
	 */
	public static final PgpKeyBuilder get() {
		return new PgpKeyBuilder();
	}

	/** Stores the number of seconds the key may be used. */
	private long validSeconds = -1;

	private PgpKeyBuilder() {
	}

	public PgpKeyBuilder id(final String id) {
		this.id = id;
		return this;
	}

	public PgpKeyBuilder password(final char[] password) {
		this.password = password;
		return this;
	}

	public PgpKeyBuilder validFrom(final Instant validFrom) {
		this.validFrom = validFrom;
		return this;
	}

	public PgpKeyBuilder validTo(final Instant validTo) {
		this.validTo = validTo;
		return this;
	}

	public PgpKeyBuilder validSeconds(final long validSeconds) {
		this.validSeconds = validSeconds;
		return this;
	}

	/**
	 * Sets the key size to the given value.
	 *
	 * @param size The key size.
	 */
	public PgpKeyBuilder keySize(final int size) {
		this.size = size;
		return this;
	}

	/**
	 * Sets the compression algorithm.
	 */
	public PgpKeyBuilder compressionAlgorithms(final int... compressionAlgorithms) {
		this.compressionAlgorithms = compressionAlgorithms;
		return this;
	}

	/**
	 * Sets the hash algorithm.
	 */
	public PgpKeyBuilder hashAlgorithms(final int... hashAlgorithms) {
		this.hashAlgorithms = hashAlgorithms;
		return this;
	}

	/**
	 * Sets the symmetric key algorithm.
	 */
	public PgpKeyBuilder symmetricKeyAlgorithms(final int... symmetricKeyAlgorithms) {
		this.symmetricKeyAlgorithms = symmetricKeyAlgorithms;
		return this;
	}

	/**
	 * Creates the PGP keys.
	 *
	 * @throws PGPException
	 */
	public PGPKeyRingGenerator build() throws PGPException {
		// Every validity start that is not set explicitly falls back to this one instant, so both
		// keys of a ring share the same default start. It must be set before the generators run.
		this.now = Instant.now();
		final AsymmetricCipherKeyPairGenerator kpg = getKeyPairGenerator();
		final PGPKeyRingGenerator keyRingGen = createGenerator(kpg);
		// The subkey uses the same RSA generator, so it gets the same key size as the master key.
		// It is added only after the generator exists, because it is signed by the master key held
		// there.
		addEncryptionKey(kpg, keyRingGen);
		return keyRingGen;
	}

	/**
	 * Gets the key pair generator.
	 */
	private AsymmetricCipherKeyPairGenerator getKeyPairGenerator() {
		final RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
		// A key size of zero means keySize() was never called, and 2048 bits is used instead. Any
		// other value, including a negative one, is passed on unchanged.
		final int strength = this.size == 0 ? 2048 : this.size;
		// F4 (65537) is the RSA public exponent. The last argument is the prime certainty
		// passed to the generator, not the key size.
		kpg.init(new RSAKeyGenerationParameters(RSAKeyGenParameterSpec.F4, new SecureRandom(), strength, 12));
		return kpg;
	}

	/**
	 * Creates a generator.
	 *
	 * @throws PGPException
	 */
	private PGPKeyRingGenerator createGenerator(final AsymmetricCipherKeyPairGenerator kpg) throws PGPException {
		// First create the master (signing) key with the generator.
		final String id = this.id != null ? this.id : "user <user@pgp.net>";
		// The secret key is always protected with the caller's password; there is no default.
		if (this.password == null) {
			throw new IllegalStateException("No password set for the secret key.");
		}
		final int[] compressionAlg = this.compressionAlgorithms != null ? this.compressionAlgorithms
				: new int[] { CompressionAlgorithmTags.ZLIB, CompressionAlgorithmTags.BZIP2,
						CompressionAlgorithmTags.ZIP };
		final int[] hashAlg = this.hashAlgorithms != null ? this.hashAlgorithms
				: new int[] { HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA1 };
		final int[] symKeyAlg = this.symmetricKeyAlgorithms != null ? this.symmetricKeyAlgorithms
				: new int[] { SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192,
						SymmetricKeyAlgorithmTags.AES_128 };

		final Instant validFrom = this.validFrom != null ? this.validFrom : this.now;
		// An explicit validTo wins over validSeconds. The result is counted from validFrom, not
		// from now. If validTo lies before validFrom, the seconds come out negative.
		final long validFor = this.validTo != null ? validFrom.until(this.validTo, ChronoUnit.SECONDS)
				// Validity of keys is set in seconds...
				: this.validSeconds >= 0 ? this.validSeconds
						: 31_536_000; // 31536000 = 1 year

		final PGPSignatureSubpacketGenerator signhashgen = new PGPSignatureSubpacketGenerator();
		// The expiration is a number of seconds counted from the key creation time, which is
		// validFrom. For example, validFrom 2h ago with validSeconds 3600 gives a key that is
		// already expired.
		signhashgen.setKeyExpirationTime(false, validFor);
		// The master key may certify other keys and sign data.
		signhashgen.setKeyFlags(false, KeyFlags.SIGN_DATA + KeyFlags.CERTIFY_OTHER); // signing
		signhashgen.setPreferredCompressionAlgorithms(false, compressionAlg);
		signhashgen.setPreferredHashAlgorithms(false, hashAlg);
		signhashgen.setPreferredSymmetricAlgorithms(false, symKeyAlg);
		// Advertises support for modification detection.
		signhashgen.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);

		// The SHA-1 calculator is handed to the key ring generator for the secret key checksum.
		// Certification signatures use SHA-256 through the content signer below.
		final PGPDigestCalculator sha1Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
		final PGPDigestCalculator sha256Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256);

		// S2K iteration count in the encoded one-byte form passed to the encryptor builder.
		final int s2kcount = 0x30;
		// Create a Secret Key Encryptor from a Digest Calculator,
		// use AES-256 cipher
		final PBESecretKeyEncryptor pske = (new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha256Calc,
				s2kcount)).build(this.password);
		// The key creation time is validFrom, so a future validFrom yields a key that is not yet
		// valid. The expiration above is measured from this same time.
		final PGPKeyPair rsakp_sign = new BcPGPKeyPair(PGPPublicKey.RSA_SIGN, kpg.generateKeyPair(),
				new Date(validFrom.toEpochMilli()));

		// The user id is bound with a positive certification signed by the master key itself. Its
		// hashed subpackets carry the preferences set above.
		return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, rsakp_sign,
				id, sha1Calc, signhashgen.generate(), null,
				new BcPGPContentSignerBuilder(rsakp_sign.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), pske);
	}

	/**
	 * Adds the encryption key to the generator.
	 *
	 * @throws PGPException
	 */
	private void addEncryptionKey(final AsymmetricCipherKeyPairGenerator kpg, final PGPKeyRingGenerator keyRingGen)
			throws PGPException {
		final Instant validFrom = this.validFrom != null ? this.validFrom : this.now;
		// This must stay identical to the computation in createGenerator. Otherwise the subkey and
		// the master key would expire at different times.
		final long validFor = this.validTo != null ? validFrom.until(this.validTo, ChronoUnit.SECONDS)
				: this.validSeconds >= 0 ? this.validSeconds // Validity of keys is set in seconds...
						: 31_536_000; // 31536000 = 1 year

		// Add a subkey
		final PGPKeyPair rsakp_enc = new BcPGPKeyPair(PGPPublicKey.RSA_ENCRYPT, kpg.generateKeyPair(),
				new Date(validFrom.toEpochMilli()));
		final PGPSignatureSubpacketGenerator enchashgen = new PGPSignatureSubpacketGenerator();
		enchashgen.setKeyExpirationTime(false, validFor);
		// The key flags restrict the subkey to encrypting communications and storage. It cannot
		// sign.
		enchashgen.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS + KeyFlags.ENCRYPT_STORAGE);

		// The subkey binding signature is produced with the master key's signer and encryptor
		// given in createGenerator.
		keyRingGen.addSubKey(rsakp_enc, enchashgen.generate(), null);
	}

}
