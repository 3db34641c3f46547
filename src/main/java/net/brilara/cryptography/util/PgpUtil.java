/*
 * Loads OpenPGP key material and encrypts, decrypts, signs and verifies byte arrays with the
 * Bouncy Castle OpenPGP classes, and adds key comparators, e-mail lookups and display names for
 * keys and algorithms. Key loading checks whether a stream starts with an armor header, sends
 * armored text through a key-ring splitter, and then passes everything through the library's
 * decoder stream. Encryption nests literal data, optional ZIP compression, integrity-protected
 * encryption to one or more recipient keys and optional ASCII armor into one in-memory buffer.
 * Decryption unwinds the same layers, using the first recipient entry for which a key-lookup
 * function yields a private key. Signing produces a detached signature over the bytes, and
 * verification finds the signer's key through the same kind of lookup function. All members are
 * static and share no state except the logger.
 */
package net.brilara.cryptography.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import net.brilara.cryptography.Constants;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.BCPGOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.bc.BcKeyBox;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpUtil {

	private static final Logger log = LoggerFactory.getLogger(PgpUtil.class);

	public static final String ERROR_MESSAGE_FOR_WRONG_PASSWORD = "checksum mismatch at in checksum of 20 bytes";

	/**
	 * Callback that maps a key ID to a key. Decryption and verification use it so callers can
	 * fetch keys lazily from any source; returning null means no key exists for that ID.
	 */
	@FunctionalInterface
	public static interface GetKeyFunction<R> {

		/**
		 * The ID is passed boxed; a PGPException thrown here is logged and skipped during
		 * decryption but propagates out of signature verification.
		 */
		R apply(Long keyId) throws IOException, PGPException;

	}

	/**
	 * Orders key rings by their master key, using {@link #getKeyComparator()}.
	 * <code>null</code> rings are placed at the end.
	 */
	public static final Comparator<PGPPublicKeyRing> getKeyRingComparator() {
		// Rings are ranked by the key returned from getPublicKey, so only the first key of each
		// ring takes part in the ordering.
		return Comparator.nullsLast(Comparator.comparing(PGPPublicKeyRing::getPublicKey, getKeyComparator()));
	}

	/**
	 * Currently valid keys come first. Among keys of equal validity the newest key
	 * comes first; on equal creation time the key valid the longest comes first.
	 * <code>null</code> keys are placed at the end.
	 */
	public static final Comparator<PGPPublicKey> getKeyComparator() {
		// Instant.now() is read again on every comparison, so during one long sort a key that
		// expires mid-sort can be judged differently by different comparisons.
		return Comparator.nullsLast((k1, k2) -> {
			Instant now = Instant.now();
			Instant since1 = k1.getCreationTime().toInstant();
			Instant since2 = k2.getCreationTime().toInstant();
			// A validity period of zero seconds means the key never expires, so its end is set to
			// Instant.MAX rather than to its creation time.
			Instant until1 = k1.getValidSeconds() == 0 ? Instant.MAX : since1.plusSeconds(k1.getValidSeconds());
			Instant until2 = k2.getValidSeconds() == 0 ? Instant.MAX : since2.plusSeconds(k2.getValidSeconds());
			// A key counts as valid only if it was created strictly before now and expires
			// strictly after now, so a key with a future creation time ranks with expired keys.
			boolean valid1 = since1.isBefore(now) && until1.isAfter(now);
			boolean valid2 = since2.isBefore(now) && until2.isAfter(now);
			if (valid1 == valid2) {
				// The arguments are reversed to sort descending. If k1 was created two days ago
				// and k2 ten days ago, since2.compareTo(since1) is negative, so k1 comes first.
				int newer = since2.compareTo(since1);
				if (newer != 0) {
					return newer;
				}
				// On equal creation times the later expiry wins. A never-expiring key
				// (Instant.MAX) therefore ranks before one with a finite period.
				return until2.compareTo(until1);
			}
			// A valid key beats an invalid one regardless of age: a key created ten days ago with
			// no expiry ranks before one created yesterday that already expired.
			if (valid1) {
				return -1;
			}
			if (valid2) {
				return 1;
			}
			return 0;

		});
	}

	/**
	 * Use this call to get the <code>PGPPrivateKey</code> from the given
	 * <code>PGPSecretKey</code> using the private key's password.
	 * <p>
	 * In general you do not need the password for the public key, but only for its
	 * private key.
	 * 
	 * @param key
	 *            the recipient private key which requires the password to be
	 *            unlocked
	 * @param password
	 *            the password of the private key of recipient
	 * @return the <code>PGPPrivateKey</code> extracted from the given
	 *         <code>PGPSecretKey</code>
	 * @throws PGPException
	 *             in case password is incorrect or private key cannot be extracted
	 *             from the given key
	 */
	public static final PGPPrivateKey extractPrivateKey(PGPSecretKey key, char[] password) throws PGPException {
		// The decryptor is built from the password with the library's digest calculators; a wrong
		// password surfaces as a PGPException from extractPrivateKey.
		return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password));
	}

	/**
	 * Returns a public key ring that contains a single key which must be of master
	 * key type which is used for key signatures, artifact signatures and key IDs.
	 * <p>
	 * The input stream can be passed either as PGP Unarmored, PGP Armored or
	 * Base64-encoded content.
	 *
	 * @param is
	 *            the stream containing the public key ring; the stream must contain
	 *            exactly one public key ring of exactly one master public key
	 * @return the loaded public key ring as <code>PGPPublicKeyRing</code>
	 * @throws IOException
	 *             in case an IO error happened during decoding
	 */
	public static final PGPPublicKeyRing loadPublicKey(InputStream is) throws IOException {
		// Armored input passes through the splitter with the PUBLIC type before the ring is
		// parsed; the fingerprint calculator derives the key IDs.
		return new PGPPublicKeyRing(getPgpStream(is, PgpKeyRingSplitter.EPgpKeyRingSplitterType.PUBLIC), new BcKeyFingerprintCalculator());
	}

	/**
	 * Returns a collection of public key ring(s). Each of the public key rings
	 * contains a master key, which must be of master key type which is used for key
	 * signatures, artifact signatures and key IDs.
	 * <p>
	 * The input stream can be passed either as PGP Unarmored, PGP Armored or
	 * Base64-encoded content.
	 *
	 * @param is
	 *            the stream containing the public key ring(s); the stream must
	 *            contain at least one public key ring of one master public key
	 * @return the loaded public key rings as <code>PGPPublicKeyRingCollection</code>
	 * @throws IOException
	 *             in case an IO error happened during decoding
	 */
	public static final PGPPublicKeyRingCollection loadPublicKeys(InputStream is) throws IOException, PGPException {
		return new PGPPublicKeyRingCollection(getPgpStream(is, PgpKeyRingSplitter.EPgpKeyRingSplitterType.PUBLIC), new BcKeyFingerprintCalculator());
	}

	/**
	 * Returns a secret key ring that contains a single key which must be of master
	 * key type which is used for key signatures, artifact signatures and key IDs.
	 * <p>
	 * The input stream can be passed either as PGP Unarmored, PGP Armored or
	 * Base64-encoded content.
	 *
	 * @param is
	 *            the stream containing the secret key ring; the stream must contain
	 *            exactly one secret key ring of one master secret key
	 * @return the loaded secret key ring as <code>PGPSecretKeyRing</code>
	 * @throws IOException
	 *             in case an IO error happened during decoding
	 */
	public static final PGPSecretKeyRing loadSecretKey(InputStream is) throws IOException, PGPException {
		return new PGPSecretKeyRing(getPgpStream(is, PgpKeyRingSplitter.EPgpKeyRingSplitterType.PRIVATE), new BcKeyFingerprintCalculator());
	}

	/**
	 * Returns a collection of secret key ring(s). Each of the secret key rings
	 * contains a master key, which must be of master key type which is used for key
	 * signatures, artifact signatures and key IDs.
	 * <p>
	 * The input stream can be passed either as PGP Unarmored, PGP Armored or
	 * Base64-encoded content.
	 *
	 * @param is
	 *            the stream containing the secret key ring(s); the stream must
	 *            contain at least one secret key ring of one master secret key
	 * @return the loaded secret key rings as <code>PGPSecretKeyRingCollection</code>
	 * @throws IOException
	 *             in case an IO error happened during decoding
	 */
	public static final PGPSecretKeyRingCollection loadSecretKeys(InputStream is) throws IOException, PGPException {
		return new PGPSecretKeyRingCollection(getPgpStream(is, PgpKeyRingSplitter.EPgpKeyRingSplitterType.PRIVATE), new BcKeyFingerprintCalculator());
	}

	/**
	 * Reads a GnuPG keybox file. The input is buffered here, and IO errors from parsing propagate
	 * to the caller.
	 */
	public static final KeyBox loadKeyBox(InputStream is) throws IOException {
		return new BcKeyBox(new BufferedInputStream(is));
	}

	/**
	 * The returned stream wraps the caller's stream, so it must be consumed before that stream is
	 * closed.
	 */
	private static final InputStream getPgpStream(InputStream is, PgpKeyRingSplitter.EPgpKeyRingSplitterType type) throws IOException {
		InputStream stream = is;

		// Detection below needs mark and reset. A stream that already supports them is used
		// directly, and any mark it held is overwritten.
		if (!stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}

		// The prefix is 14 ASCII bytes, and the mark limit equals that length, so reading exactly
		// those bytes keeps the mark valid for reset.
		byte[] lookFor = "-----BEGIN PGP".getBytes(Constants.ASCII_CHARSET);
		stream.mark(lookFor.length);

		boolean isArmored = isPgpArmored(stream, lookFor);

		// Rewinding puts back the bytes consumed by the check; without it the armor header or the
		// first binary packet bytes would be lost.
		stream.reset();
		if (isArmored) {
			@SuppressWarnings("resource")
			Reader reader = new PgpKeyRingSplitter(new InputStreamReader(stream, Constants.ASCII_CHARSET), type);
			// The splitter's character output is turned back into ASCII bytes so the library's
			// decoder can read it like any other armored stream.
			stream = ReaderInputStream.builder().setCharset(Constants.ASCII_CHARSET).setReader(reader).get();
		}
		// The decoder stream decides between binary packets and armored or Base64 text on its own,
		// so unarmored input needs no further preparation.
		return PGPUtil.getDecoderStream(stream);
	}

	/**
	 * Consumes up to the prefix length from the stream without resetting it, so callers who want
	 * to reread must mark before calling. A null type falls back to the generic "-----BEGIN PGP"
	 * prefix, and an IO error is logged and reported as false.
	 */
	public static final boolean isPgpArmored(InputStream is, String type) {
		byte[] lookFor = (type != null ? type : "-----BEGIN PGP").getBytes(Constants.ASCII_CHARSET);
		try {
			return isPgpArmored(is, lookFor);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	private static final boolean isPgpArmored(InputStream is, byte[] lookFor) throws IOException {
		int toRead = lookFor.length;
		byte[] buffer = new byte[toRead];
		// IOUtils.read keeps reading until the buffer is full or the stream ends, so a short read
		// means the input is shorter than the prefix and cannot match.
		int read = IOUtils.read(is, buffer);
		return read == toRead && Arrays.equals(lookFor, buffer);
	}

	/**
	 * Works on the OpenPGP algorithm numbers: AES 256 (9) and Camellia 128 (11) pass, Triple DES
	 * (2) fails, and a value such as 14 fails the upper bound.
	 */
	public static final boolean isSupportedSymmetricKeyAlgorithm(int algorithm) {
		// Accepts only the algorithm IDs from IDEA to Camellia 256, except SAFER, DES and Triple
		// DES. Encryption and decryption both reject anything else.
		return algorithm > PGPEncryptedData.NULL && algorithm <= PGPEncryptedData.CAMELLIA_256 && algorithm != PGPEncryptedData.SAFER
				&& algorithm != PGPEncryptedData.DES && algorithm != PGPEncryptedData.TRIPLE_DES;
	}

	/**
	 * Single-key form of encryption. Null bytes give null rather than an exception, while a
	 * missing key or a rejected algorithm throws before any output is produced.
	 */
	public static final byte[] encrypt(byte[] bytes, PGPPublicKey publicKey, int algorithm, boolean acsiiArmored, boolean zip) throws IOException, PGPException {
		if (bytes == null) {
			return null;
		}
		if (publicKey == null) {
			throw new PGPException("No public key given to encrypt bytes.");
		}
		if (!isSupportedSymmetricKeyAlgorithm(algorithm)) {
			throw new PGPException("Unsupported symmetric key algorithm for PGP encryption: " + getSymmetricCipherName(algorithm) + " (" + algorithm + ")");
		}
		if (log.isDebugEnabled()) {
			log.debug("Encrypting for PGP key ID: {}", getPrettyId(publicKey));
			log.debug("Symmetric key algorithm used: {} ({})", getSymmetricCipherName(algorithm), algorithm);
			log.debug("ASCII Armored: {} / Zip: {}", acsiiArmored, zip);
		}
		return encrypt(bytes, algorithm, acsiiArmored, zip, new PGPPublicKey[] { publicKey });
	}

	/**
	 * Multi-recipient form: each key gets its own session-key packet, so any one of the matching
	 * private keys can decrypt the result. Null bytes return null.
	 */
	public static final byte[] encrypt(byte[] bytes, PGPPublicKey[] publicKeys, int algorithm, boolean acsiiArmored, boolean zip) throws IOException, PGPException {
		if (bytes == null) {
			return null;
		}
		if (publicKeys == null || publicKeys.length == 0) {
			throw new PGPException("No public key(s) given to encrypt bytes.");
		}
		if (!isSupportedSymmetricKeyAlgorithm(algorithm)) {
			throw new PGPException("Unsupported symmetric key algorithm for PGP encryption: " + getSymmetricCipherName(algorithm) + " (" + algorithm + ")");
		}
		if (log.isDebugEnabled()) {
			// The IDs are joined only when debug logging is on, to avoid formatting them
			// otherwise.
			String[] ids = new String[publicKeys.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = getPrettyId(publicKeys[i]);
			}
			log.debug("Encrypting for PGP key ID(s): {}", StringUtils.join(ids, ";"));
			log.debug("Symmetric key algorithm used: {} ({})", getSymmetricCipherName(algorithm), algorithm);
			log.debug("ASCII Armored: {} / Zip: {}", acsiiArmored, zip);
		}
		return encrypt(bytes, algorithm, acsiiArmored, zip, publicKeys);
	}

	/**
	 * The public overloads validate the arguments first; here every key in the array is trusted to
	 * be non-null.
	 */
	private static final byte[] encrypt(byte[] bytes, int algorithm, boolean acsiiArmored, boolean zip, PGPPublicKey... publicKeys)
			throws IOException, PGPException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		// Closing out at the end of this block writes the armor footer, which is why byteOut is
		// read only after the block.
		try (OutputStream out = acsiiArmored ? getAsciiArmoredStream(byteOut) : byteOut) {
			BcPGPDataEncryptorBuilder encBuilder = new BcPGPDataEncryptorBuilder(algorithm);
			// The integrity packet lets decrypt detect modification; decrypt rejects any message
			// that lacks it.
			encBuilder.setWithIntegrityPacket(true);
			PGPEncryptedDataGenerator encDataGen = new PGPEncryptedDataGenerator(encBuilder);
			// One key-encryption method per recipient; all of them wrap the same session key.
			for (PGPPublicKey publicKey : publicKeys) {
				BcPublicKeyKeyEncryptionMethodGenerator encMethodGen = new BcPublicKeyKeyEncryptionMethodGenerator(publicKey);
				encDataGen.addMethod(encMethodGen);
			}
			// The 64 KiB buffer (1 << 16) makes the encrypted packet use partial-length chunks of
			// that size, so the total length need not be known in advance.
			try (OutputStream encDataGenOut = encDataGen.open(out, new byte[1 << 16])) {
				if (zip) {
					PGPCompressedDataGenerator comDataGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
					OutputStream comDataOut = comDataGen.open(encDataGenOut);

					PGPLiteralDataGenerator lDataGen = new PGPLiteralDataGenerator();
					// Literal data is marked binary with the console file name and the current
					// time; its 1 KiB buffer (1 << 10) sets the chunk size of that packet.
					try (OutputStream lDataOut = lDataGen.open(comDataOut, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, PGPLiteralData.NOW, new byte[1 << 10])) {
						lDataOut.write(bytes);
					}

					// Closing the generator flushes the compressor and ends the compressed packet
					// without closing encDataGenOut, which must still be closed afterwards to
					// write the integrity trailer.
					comDataGen.close();
				} else {
					PGPLiteralDataGenerator lDataGen = new PGPLiteralDataGenerator();
					try (OutputStream lDataOut = lDataGen.open(encDataGenOut, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, PGPLiteralData.NOW, new byte[1 << 10])) {
						lDataOut.write(bytes);
					}
				}
			}
		}

		return byteOut.toByteArray();
	}

	private static final OutputStream getAsciiArmoredStream(OutputStream toWrap) {
		ArmoredOutputStream.Builder builder = ArmoredOutputStream.builder();
		if (log.isDebugEnabled()) {
			// A Version header line is added to the armor only when debug logging is enabled;
			// otherwise the armor carries no version header.
			builder.setVersion("BCPG v1.78.1");
		}
		return builder.build(toWrap);
	}

	/**
	 * Decrypts with keys from a secret key ring collection that share one password. A null stream
	 * gives null, and an empty or null collection throws.
	 */
	public static final byte[] decrypt(InputStream encrypted,
			PGPSecretKeyRingCollection pgpSecretKeyRingCollection, char[] keyPassword) throws IOException, PGPException {
				
		if (encrypted == null) {
			return null;
		}
		if (pgpSecretKeyRingCollection == null || pgpSecretKeyRingCollection.size() == 0) {
			throw new PGPException("No secret key(s) given to decrypt bytes.");
		}
		
		// Looks up the secret key for a recipient ID and unlocks it. IDs not in the collection
		// yield null, and a wrong password throws, which decryptStream logs before trying the next
		// recipient.
		GetKeyFunction<PGPPrivateKey> privateKeyFunction = id -> {
			PGPSecretKey secretKey = pgpSecretKeyRingCollection.getSecretKey(id);
			if (secretKey != null) {
				return extractPrivateKey(secretKey, keyPassword);
			}
			return null;
		};

		log.debug("Decrypting PGP message");
		
		// The decoder stream accepts armored and binary messages alike and is closed once
		// decryption finishes.
		try (InputStream decoderStream = PGPUtil.getDecoderStream(encrypted)) {
			return decryptStream(decoderStream, privateKeyFunction);
		}
	}

	/**
	 * Variant with a caller-supplied key lookup, for keys kept outside a key ring collection.
	 */
	public static final byte[] decrypt(InputStream encrypted,
			GetKeyFunction<PGPPrivateKey> decryptionKeyFunction) throws IOException, PGPException {
				
		if (encrypted == null) {
			return null;
		}
		if (decryptionKeyFunction == null) {
			throw new PGPException("No secret key(s) given to decrypt bytes.");
		}
		
		log.debug("Decrypting PGP message");
		
		try (InputStream decoderStream = PGPUtil.getDecoderStream(encrypted)) {
			return decryptStream(decoderStream, decryptionKeyFunction);
		}
	}

	/**
	 * Walks the public-key recipient entries in message order and stops at the first one whose ID
	 * the function resolves to a private key. That entry, not the first entry, is the one
	 * decrypted.
	 */
	private static byte[] decryptStream(InputStream stream, GetKeyFunction<PGPPrivateKey> decryptionKeyFunction) throws IOException, PGPException {
		Iterator<PGPPublicKeyEncryptedData> iter = getEncryptionInformation(stream);
		
		PGPPrivateKey privateKey = null;
		PGPPublicKeyEncryptedData publicEncData = null;

		while (privateKey == null && iter.hasNext()) {
			publicEncData = iter.next();
			log.debug("Looking up private key for ID: {}", getPrettyId(publicEncData.getKeyID()));
			try {
				// Only PGPException is caught, so a lookup failure such as a wrong password moves
				// on to the next recipient, while an IOException ends decryption.
				privateKey = decryptionKeyFunction.apply(Long.valueOf(publicEncData.getKeyID()));
			} catch (PGPException e) {
				log.error(e.getMessage(), e);
			}
		}
		// Reached when the message has no public-key entries or none of their IDs resolved to a
		// key.
		if (privateKey == null || publicEncData == null) {
			throw new PGPException("Found no private key to decrypt message.");
		}
		return decrypt(publicEncData, privateKey);
	}

	/**
	 * Returns the recipient entries lazily, keeping only public-key ones; password-based and other
	 * entry types are logged and skipped. The stream must already be decoded from armor.
	 */
	public static Iterator<PGPPublicKeyEncryptedData> getEncryptionInformation(InputStream stream) throws PGPException, IOException {
		BcKeyFingerprintCalculator fingerPrintCalculator = new BcKeyFingerprintCalculator();

		PGPObjectFactory pgpFactory = new PGPObjectFactory(stream, fingerPrintCalculator);
		PGPEncryptedDataList encDataList;
		Object obj = pgpFactory.nextObject();

		// If the first object is not the encrypted-data list, exactly one leading object is
		// skipped and the next object is cast to the list.
		if (obj instanceof PGPEncryptedDataList) {
			encDataList = (PGPEncryptedDataList) obj;
		} else {
			encDataList = (PGPEncryptedDataList) pgpFactory.nextObject();
		}
		if (encDataList == null) {
			throw new PGPException("Found no encrypted data.");
		}
		
		Iterator<PGPEncryptedData> encDataIter = encDataList.getEncryptedDataObjects();
		FilterIterator<PGPEncryptedData> filteredIter = new FilterIterator<>(encDataIter, data -> {
			if (data instanceof PGPPublicKeyEncryptedData) {
				return true;
			} else {
				log.info("Skipping unsupported encryption data: {}", data);
				return false;
			}
		});
		return new TransformIterator<>(filteredIter, data -> (PGPPublicKeyEncryptedData) data);
	}

	/**
	 * Unwraps one recipient entry with its private key and returns the plaintext only after the
	 * integrity check passes.
	 */
	public static byte[] decrypt(PGPPublicKeyEncryptedData encryptedData, PGPPrivateKey privateKey) throws IOException, PGPException {
		BcKeyFingerprintCalculator fingerPrintCalculator = new BcKeyFingerprintCalculator();
		BcPublicKeyDataDecryptorFactory decFactory = new BcPublicKeyDataDecryptorFactory(privateKey);
		// Getting the algorithm already decrypts the session key, so a mismatched private key
		// fails here, before any payload is read.
		int symmetricKeyAlgorithm = encryptedData.getSymmetricAlgorithm(decFactory);
		if (!isSupportedSymmetricKeyAlgorithm(symmetricKeyAlgorithm)) {
			throw new PGPException("Unsupported symmetric key algorithm for PGP decryption: " + getSymmetricCipherName(symmetricKeyAlgorithm) + " (" + symmetricKeyAlgorithm + ")");
		}
		// Messages without an integrity packet are refused outright, even though the session key
		// was recovered.
		if (!encryptedData.isIntegrityProtected()) {
			throw new PGPException("Encrypted message is not integrity protected.");
		}

		try (InputStream encDataIn = encryptedData.getDataStream(decFactory)) {
			PGPObjectFactory objFact = new PGPObjectFactory(encDataIn, fingerPrintCalculator);
			Object message = objFact.nextObject();
			// Compression is optional, so a new object factory is built over the decompressed
			// stream only when a compressed packet comes first.
			if (message instanceof PGPCompressedData) {
				log.debug("Found compressed data. Decompressing.");
				PGPCompressedData compressedData = (PGPCompressedData) message;
				objFact = new PGPObjectFactory(compressedData.getDataStream(), fingerPrintCalculator);
				message = objFact.nextObject();
			}
			// One-pass signature headers are only logged and skipped; the signatures themselves
			// are never verified here.
			if (message instanceof PGPOnePassSignatureList) {
				PGPOnePassSignatureList sigList = (PGPOnePassSignatureList) message;
				log.debug("One pass signature list encountered. Contained number of signatures: {}", sigList.size());
				for (PGPOnePassSignature sig : sigList) {
					log.debug("Found signature for key ID: {}", getPrettyId(sig.getKeyID()));
				}
				message = objFact.nextObject();
			}
			if (!(message instanceof PGPLiteralData)) {
				throw new PGPException("Expected PGP literal data package, but got unknown package instead: " + message);
			}
			log.debug("Decrypting message.");
			PGPLiteralData literalData = (PGPLiteralData) message;
			byte[] decryptedBytes;
			try (InputStream literalDataIn = literalData.getInputStream()) {
				ByteArrayOutputStream decOut = new ByteArrayOutputStream();
				int ch;
				// The literal data is copied byte by byte until end of stream; it must be read to
				// the end because verify() below can only check the integrity packet after all
				// data has passed.
				while ((ch = literalDataIn.read()) >= 0) {
					decOut.write(ch);
				}
				decryptedBytes = decOut.toByteArray();
			}
			log.debug("Checking integrity of message.");
			// The plaintext is already in memory at this point, but it is returned only if the
			// integrity check succeeds.
			if (!encryptedData.verify()) {
				throw new PGPException("Integrity violation detected. Message has been tampered with.");
			}
			log.debug("Integrity check of message successful.");
			return decryptedBytes;
		}
	}

	/**
	 * Produces a detached signature; the content itself is not included in the output. The
	 * algorithm argument is the hash algorithm, while the public-key algorithm comes from the key,
	 * and the password unlocks the secret key.
	 */
	public static final byte[] sign(byte[] bytes, PGPSecretKey key, char[] password, int algorithm, boolean acsiiArmored) throws IOException, PGPException {
		if (log.isDebugEnabled()) {
			log.debug("Signing with PGP key ID: {}", getPrettyId(key));
			log.debug("ASCII Armored: {}", acsiiArmored);
		}
		PGPPublicKey publicKey = key.getPublicKey();
		PGPPrivateKey privateKey = extractPrivateKey(key, password);
		BcPGPContentSignerBuilder builder = new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), algorithm);
		PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(builder);
		// Canonical text signatures hash the content as text with normalised line endings, so
		// verification must hash the same content the same way.
		signatureGenerator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, privateKey);
		// Takes the key's first user ID, so the key must carry at least one; it is written as the
		// signer user ID in the hashed subpackets.
		String userId = publicKey.getUserIDs().next();
		PGPSignatureSubpacketGenerator subGenerator = new PGPSignatureSubpacketGenerator();
		subGenerator.addSignerUserID(false, userId);
		signatureGenerator.setHashedSubpackets(subGenerator.generate());
		signatureGenerator.update(bytes);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// Closing sigOut before reading bOut writes the armor footer when armoring is on.
		try (OutputStream sigOut = new BCPGOutputStream(acsiiArmored ? new ArmoredOutputStream(bOut) : bOut)) {
			signatureGenerator.generate().encode(sigOut);
		}
		return bOut.toByteArray();
	}

	/**
	 * Verifies against one known key: the lookup returns the key only when the signature's issuer
	 * ID equals its key ID, so a signature by any other key yields false.
	 */
	public static final boolean verify(byte[] contentBytes, byte[] signatureBytes, PGPPublicKey publicKey) throws IOException, PGPException {
		log.debug("Verifying signature with key ID: {}", getPrettyId(publicKey));
		GetKeyFunction<PGPPublicKey> keyFunction = (id) -> publicKey.getKeyID() == id.longValue() ? publicKey : null;
		return verify(contentBytes, signatureBytes, keyFunction);
	}

	/**
	 * The signature may be armored or binary, and its first object must be a signature list. Only
	 * the list's first signature is checked; a missing key or a key algorithm differing from the
	 * signature's gives false, while errors from the lookup propagate.
	 */
	public static final boolean verify(byte[] contentBytes, byte[] signatureBytes, GetKeyFunction<PGPPublicKey> publicKeyFunction) throws IOException, PGPException {
		log.debug("Reading signature.");
		try (InputStream is = PGPUtil.getDecoderStream(new ByteArrayInputStream(signatureBytes))) {
			BcPGPObjectFactory factory = new BcPGPObjectFactory(is);
			PGPSignatureList sigList = (PGPSignatureList) factory.nextObject();
			PGPSignature sig = sigList.get(0);
			log.debug("Looking up public key with ID: {}", getPrettyId(sig.getKeyID()));
			PGPPublicKey publicKey = publicKeyFunction.apply(Long.valueOf(sig.getKeyID()));
			if (publicKey == null) {
				log.info("Verifying signature failed, as no public key with ID \"{}\" could be found.", getPrettyId(sig.getKeyID()));
				return false;
			}
			if (sig.getKeyAlgorithm() != publicKey.getAlgorithm()) {
				log.info("Verifying signature failed, as public key's algorithm is not the same as algorithm of signature. Signature / Key: {} / {}", sig.getKeyAlgorithm(),
						publicKey.getAlgorithm());
				return false;
			}
			// The signature was made over the content bytes, so the same bytes must be fed in
			// unchanged for verify to succeed.
			sig.init(new BcPGPContentVerifierBuilderProvider(), publicKey);
			sig.update(contentBytes);
			return sig.verify();
		}
	}

	/**
	 * Reads the preferences of the ring's first key; a null ring gives an empty array rather than
	 * null.
	 */
	public static final int[] getPreferredSymmetricKeyAlgorithms(PGPPublicKeyRing ring) {
		if (ring == null) {
			return new int[0];
		}
		return getPreferredSymmetricKeyAlgorithms(ring.getPublicKey());
	}

	/**
	 * Returns the preferred symmetric algorithms from the key's self-signature, in the order they
	 * are stored there. Every missing step (no key, no self-signature, no hashed subpackets, no
	 * preference list) ends in an empty array.
	 */
	public static final int[] getPreferredSymmetricKeyAlgorithms(PGPPublicKey key) {
		if (key == null) {
			return new int[0];
		}
		PGPSignature signature = getMatchingSignature(key);
		if (signature != null) {
			PGPSignatureSubpacketVector subPacket = signature.getHashedSubPackets();
			if (subPacket != null) {
				int[] preferredSymmetricAlgorithms = subPacket.getPreferredSymmetricAlgorithms();
				if (preferredSymmetricAlgorithms != null) {
					log.debug("Preferred symmetric algorithms: {}", Arrays.toString(preferredSymmetricAlgorithms));
					return preferredSymmetricAlgorithms;
				} else {
					log.debug("No preferred symmetric algorithms encountered.");	
				}
			} else {
				log.debug("No hashed sup packet encountered.");
			}
		}
		log.warn("No preferred symmetric key algorithms found for key with ID: {}", getPrettyId(key));
		return new int[0];
	}

	/**
	 * Looks for the first certification issued by the key itself, trying positive, casual, no and
	 * default certification types in that order. Within a type the first matching signature is
	 * returned, not the newest; null if none exists.
	 */
	private static PGPSignature getMatchingSignature(PGPPublicKey key) {
		long keyId = key.getKeyID();
		for (int certType : new int[] { PGPSignature.POSITIVE_CERTIFICATION, PGPSignature.CASUAL_CERTIFICATION, PGPSignature.NO_CERTIFICATION,
				PGPSignature.DEFAULT_CERTIFICATION }) {
			Iterator<PGPSignature> signatures = key.getSignaturesOfType(certType);
			while (signatures.hasNext()) {
				PGPSignature signature = signatures.next();
				if (keyId == signature.getKeyID()) {
					return signature;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first ring in the collection's iteration order whose first key is a master key
	 * carrying a user ID for the address. Null inputs or no match give null.
	 */
	public static final PGPPublicKeyRing getKeysForEmail(PGPPublicKeyRingCollection coll, String email) {
		log.debug("Looking up key ring for email <{}>.", email);
		if (coll == null || email == null) {
			return null;
		}
		for (Iterator<PGPPublicKeyRing> iterRing = coll.iterator(); iterRing.hasNext();) {
			PGPPublicKeyRing ring = iterRing.next();
			PGPPublicKey key = ring.getPublicKey();
			// Rings whose first key is missing or not a master key are skipped with a warning
			// instead of aborting the search.
			if (key == null || !key.isMasterKey()) {
				log.warn("Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt.");
				continue;
			}
			if (isKeyForEmail(key, email)) {
				log.debug("Key with ID {} matches email.", getPrettyId(key));
				return ring;
			}
		}
		log.debug("Key ring for email <{}> was not found.", email);
		return null;
	}
	
	/**
	 * Secret-ring twin of the public lookup above, with the same rules and order.
	 */
	public static final PGPSecretKeyRing getKeysForEmail(PGPSecretKeyRingCollection coll, String email) {
		log.debug("Looking up key ring for email <{}>.", email);
		if (coll == null || email == null) {
			return null;
		}
		for (Iterator<PGPSecretKeyRing> iterRing = coll.iterator(); iterRing.hasNext();) {
			PGPSecretKeyRing ring = iterRing.next();
			PGPSecretKey key = ring.getSecretKey();
			if (key == null || !key.isMasterKey()) {
				log.warn("Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt.");
				continue;
			}
			if (isKeyForEmail(key, email)) {
				log.debug("Key with ID {} matches email.", getPrettyId(key));
				return ring;
			}
		}
		log.debug("Key ring for email <{}> was not found.", email);
		return null;
	}

	/**
	 * Null key or address counts as no match; otherwise all of the key's user IDs are checked.
	 */
	public static final boolean isKeyForEmail(PGPPublicKey key, String email) {
		log.debug("Checking whether key with ID {} is valid for email <{}>.", getPrettyId(key), email);
		if (key == null || email == null) {
			log.debug("Key is not valid.");
			return false;
		}
		return isKeyForEmail(key.getUserIDs(), email);
	}

	public static final boolean isKeyForEmail(PGPSecretKey key, String email) {
		log.debug("Checking whether key with ID {} is valid for email <{}>.", getPrettyId(key), email);
		if (key == null || email == null) {
			log.debug("Key is not valid.");
			return false;
		}
		return isKeyForEmail(key.getUserIDs(), email);
	}

	private static final boolean isKeyForEmail(Iterator<String> iter, String email) {
		// Both sides are lower-cased with the root locale, so the match ignores case and does not
		// depend on the JVM's default locale.
		String lcEmail = email.toLowerCase(Locale.ROOT);
		while (iter.hasNext()) {
			String userId = iter.next().toLowerCase(Locale.ROOT);
			log.trace("Checking user ID: {}", userId);
			// The address must stand whole, alone or in angle brackets, so a longer address that
			// merely contains it does not match.
			if (userId.equals(lcEmail) || userId.contains("<" + lcEmail + ">")) {
				log.debug("Key is valid.");
				return true;
			}
		}
		log.debug("Key is not valid.");
		return false;
	}

	public static final String getPrettyId(PGPPublicKey key) {
		if (key == null) {
			return null;
		}
		return getPrettyId(key.getKeyID());
	}

	public static final String getPrettyId(PGPSecretKey key) {
		if (key == null) {
			return null;
		}
		return getPrettyId(key.getKeyID());
	}

	/**
	 * Formats the ID as uppercase hexadecimal without leading zeros: ID 0xAB12 gives "AB12". A
	 * negative ID is shown as its unsigned 64-bit value, sixteen digits long.
	 */
	public static final String getPrettyId(long id) {
		return Long.toHexString(id).toUpperCase(Locale.ROOT);
	}

	/**
	 * Maps OpenPGP symmetric algorithm numbers to display names, including ones rejected by
	 * isSupportedSymmetricKeyAlgorithm, so error messages can name them. Unknown numbers keep
	 * their value in the text.
	 */
	public static final String getSymmetricCipherName(int algorithm) {
		switch (algorithm) {
			case PGPEncryptedData.NULL:
				return "No Cipher";
			case PGPEncryptedData.IDEA:
				return "IDEA";
			case PGPEncryptedData.TRIPLE_DES:
				return "Triple DES";
			case PGPEncryptedData.CAST5:
				return "CAST5";
			case PGPEncryptedData.BLOWFISH:
				return "Blowfish";
			case PGPEncryptedData.SAFER:
				return "SAFER";
			case PGPEncryptedData.DES:
				return "DES";
			case PGPEncryptedData.AES_128:
				return "AES 128";
			case PGPEncryptedData.AES_192:
				return "AES 192";
			case PGPEncryptedData.AES_256:
				return "AES 256";
			case PGPEncryptedData.TWOFISH:
				return "Twofish";
			case PGPEncryptedData.CAMELLIA_128:
				return "Camellia 128";
			case PGPEncryptedData.CAMELLIA_192:
				return "Camellia 192";
			case PGPEncryptedData.CAMELLIA_256:
				return "Camellia 256";
			default:
				return "Unknown (" + algorithm + ")";
		}
	}

	/**
	 * Maps OpenPGP hash algorithm numbers to display names; any other number gives "Unknown (n)".
	 */
	public static final String getHashName(int algorithm) {
		switch (algorithm) {
			case HashAlgorithmTags.MD5:
				return "MD5";
			case HashAlgorithmTags.SHA1:
				return "SHA1";
			case HashAlgorithmTags.RIPEMD160:
				return "RIPEMD160";
			case HashAlgorithmTags.MD2:
				return "MD2";
			case HashAlgorithmTags.TIGER_192:
				return "TIGER";
			case HashAlgorithmTags.SHA224:
				return "SHA224";
			case HashAlgorithmTags.SHA256:
				return "SHA256";
			case HashAlgorithmTags.SHA384:
				return "SHA384";
			case HashAlgorithmTags.SHA512:
				return "SHA512";
			default:
				return "Unknown (" + algorithm + ")";
		}
	}
	
	/**
	 * Maps OpenPGP compression algorithm numbers to display names; any other number gives "Unknown
	 * (n)".
	 */
	public static final String getCompressionName(int algorithm) {
		switch (algorithm) {
			case PGPCompressedData.UNCOMPRESSED:
				return "Uncompressed";
			case PGPCompressedData.ZIP:
				return "ZIP";
			case PGPCompressedData.ZLIB:
				return "ZLIB";
			case PGPCompressedData.BZIP2:
				return "BZIP2";
			default:
				return "Unknown (" + algorithm + ")";
		}
	}

}
