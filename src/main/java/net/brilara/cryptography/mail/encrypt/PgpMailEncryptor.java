/*
 * Encrypts a whole MIME message with OpenPGP and rewrites it in place as a PGP/MIME
 * multipart/encrypted message. The encrypt override first picks one symmetric cipher id, either
 * the forced value or the first id that all recipient key rings prefer, and stores it on the
 * result. It then serializes the message, encrypts those bytes for every recipient public key,
 * replaces the message content with a two-part wrapper, and adds an encryption header naming the
 * cipher.
 */
package net.brilara.cryptography.mail.encrypt;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.slf4j.Logger;

public class PgpMailEncryptor extends AMailEncryptor<PgpEncryptionKey, PgpEncryptionResult> {
	/**
	 * Symmetric cipher id used regardless of key preferences; -1 means unset, so the id is
	 * negotiated from the recipients' key rings.
	 */
	private int forceSymmetricKeyAlgorithm = -1;

	public PgpMailEncryptor(Session session) {
		super(session, ECryptographyType.PGP);
	}

	@Override
	protected PgpEncryptionResult createResult(MimeMessage msg) {
		return new PgpEncryptionResult(msg);
	}

	@Override
	protected void encrypt(Collection<PgpEncryptionKey> keys, PgpEncryptionResult result) throws Exception {
		final MimeMessage msg = result.getMessage();
		// The chosen id is stored on the result first and read back from it, so the encryption,
		// the header and the returned result all name the same cipher.
		result.setSymmetricKeyAlgorithm(getSymmetricKeyAlgorithm(keys));
		final byte[] encryptedBytes = encrypt(msg, toPgpKeys(keys), result.getSymmetricKeyAlgorithm());
		// Must run after the message was serialized, because setContent in wrapIntoMessage
		// replaces the body that was just encrypted.
		wrapIntoMessage(msg, encryptedBytes);
		includeEncryptionHeader(msg, PgpUtil.getSymmetricCipherName(result.getSymmetricKeyAlgorithm()));
	}

	protected int getSymmetricKeyAlgorithm(Collection<PgpEncryptionKey> keys) {
		final Logger log = getLog();

		if (getForceSymmetricKeyAlgorithm() != -1) {
			log.debug("Forced symmetric key algorithm: {}", PgpUtil.getSymmetricCipherName(getForceSymmetricKeyAlgorithm()));
			return getForceSymmetricKeyAlgorithm();
		}

		// Keeps the first usable key's preference order; later keys can only remove entries, never
		// add or reorder them. Keys with an empty preference list are skipped and do not narrow
		// the choice. Example: the first key prefers 9, 8, 7 (all supported), giving 9, 8, 7; a
		// second key offering 7, 9 removes 8, leaving 9, 7, so 9 is returned.
		List<Integer> sharedAlgorithms = new ArrayList<>();
		boolean first = true;
		for (PgpEncryptionKey key : keys) {
			final int[] algos = PgpUtil.getPreferredSymmetricKeyAlgorithms(key.getKeyRing());
			if (algos.length == 0) {
				continue;
			}
			if (first) {
				for (int i : algos) {
					if (PgpUtil.isSupportedSymmetricKeyAlgorithm(i)) {
						sharedAlgorithms.add(i);
						continue;
					}
					log.warn("Symmetric key algorithm {} for key {} is not supported.", PgpUtil.getSymmetricCipherName(i),
							PgpUtil.getPrettyId(key.getKey()));
				}
				first = false;
			} else {
				// Sorted so binarySearch can test membership; the ranking still comes from the
				// first key's order.
				Arrays.sort(algos);
				for (Iterator<Integer> iter = sharedAlgorithms.iterator(); iter.hasNext();) {
					if (Arrays.binarySearch(algos, iter.next()) < 0) {
						iter.remove();
					}
				}
			}
			// Once nothing is shared, no later key can restore an entry, so the loop stops; this
			// also happens when none of the first key's ids is supported.
			if (sharedAlgorithms.isEmpty()) {
				break;
			}
		}

		if (!sharedAlgorithms.isEmpty()) {
			int algo = sharedAlgorithms.get(0);
			log.debug("Found shared algorithm: {} ({})", PgpUtil.getSymmetricCipherName(algo), algo);
			return algo;
		}

		// Reached when keys is empty, no key lists preferences, or no supported id is common to
		// all of them.
		log.info("No supported algorithm shared between recipient and sender key. Using fallback of AES 128.");
		return SymmetricKeyAlgorithmTags.AES_128;
	}

	private byte[] encrypt(MimeMessage msg, PGPPublicKey[] encryptionKeys, int encryptionAlgorithm)
			throws IOException, MessagingException, PGPException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		msg.writeTo(baos);
		return PgpUtil.encrypt(baos.toByteArray(), encryptionKeys, encryptionAlgorithm, true, true);
	}

	private PGPPublicKey[] toPgpKeys(Collection<PgpEncryptionKey> keys) {
		// The array follows the collection's iteration order, with one entry per recipient key.
		return keys.stream().map(PgpEncryptionKey::getKey).collect(Collectors.toList()).toArray(new PGPPublicKey[keys.size()]);
	}

	private void wrapIntoMessage(MimeMessage msg, byte[] encryptedBytes) throws IOException, MessagingException {
		// become PGP/MIME conform

		final var partVersion = new MimeBodyPart();
		final DataSource dsVersion = new ByteArrayDataSource("Version: 1\r\n", "application/pgp-encrypted"); //$NON-NLS-1$ //$NON-NLS-2$
		partVersion.setDataHandler(new DataHandler(dsVersion));
		partVersion.setDescription("PGP/MIME version identification"); //$NON-NLS-1$

		final var partEncrypted = new MimeBodyPart();
		final DataSource dsEncrypted = new ByteArrayDataSource(encryptedBytes, "application/octet-stream"); //$NON-NLS-1$
		partEncrypted.setDataHandler(new DataHandler(dsEncrypted));
		partEncrypted.setDisposition("inline; filename=\"encrypted.asc\""); //$NON-NLS-1$
		partEncrypted.setDescription("OpenPGP encrypted message"); //$NON-NLS-1$

		// construct message multipart
		final var multipart = new MimeMultipart("encrypted;\r\n\tprotocol=\"application/pgp-encrypted\""); //$NON-NLS-1$
		// The version part is added before the encrypted part, matching the PGP/MIME layout of
		// version identification first and encrypted data second.
		multipart.addBodyPart(partVersion);
		multipart.addBodyPart(partEncrypted);

		// add multipart to original message
		msg.setContent(multipart);
	}

	public int getForceSymmetricKeyAlgorithm() {
		return forceSymmetricKeyAlgorithm;
	}

	public void setForceSymmetricKeyAlgorithm(int forceSymmetricKeyAlgorithm) {
		this.forceSymmetricKeyAlgorithm = forceSymmetricKeyAlgorithm;
	}
}
