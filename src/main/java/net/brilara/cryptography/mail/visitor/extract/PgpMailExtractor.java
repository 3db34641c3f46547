/*
 * Finds the sender's PGP public key in a mail's parts. doExtract runs ExtractVisitor over the
 * message. For each part that is application/pgp-keys or looks like a .asc key attachment, the
 * visitor loads its key rings and merges them into one collection. The ring for the sender address
 * is then picked from that collection and wrapped as a PgpEncryptionKey marked as coming from
 * email. If no ring matches, a NOT_FOUND key is returned.
 */
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.visitor.ResultMessageVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

public class PgpMailExtractor extends AMailExtractor<PgpEncryptionKey> {

	protected static final class ExtractVisitor extends ResultMessageVisitor<PGPPublicKeyRingCollection> {

		/**
		 * No content type filter is set on this visitor, so every part reaches this method and the
		 * key-part check is done here.
		 */
		@Override
		protected void handlePart(final MimePart part) throws Exception {
			final ContentType type = new ContentType(part.getContentType());
			getLog().trace("MIME type: {}", type);
			if (type.match("application/pgp-keys") || isKeyAttachment(part)) {
				getLog().debug("Found PGP keys attached to message with ID: {}", getMsgId());
				final PGPPublicKeyRingCollection keys = PgpUtil.loadPublicKeys(part.getInputStream());
				// The first key part found becomes the result as loaded; rings from later key
				// parts are merged into it one by one.
				if (getResult() == null) {
					setResult(keys);
				} else {
					for (final PGPPublicKeyRing ring : keys) {
						// addPublicKeyRing returns a new collection, which becomes the result. It refuses
						// a ring whose key it holds already, so a key sent twice is added once.
						if (!getResult().contains(ring.getPublicKey().getKeyID())) {
							setResult(PGPPublicKeyRingCollection.addPublicKeyRing(getResult(), ring));
						}
					}
				}
			}
		}

		/**
		 * An attachment named *.asc counts as a key file unless its MIME type marks it as PGP
		 * encrypted data or a signature, so armored payloads and signatures with that extension
		 * are not loaded as keys.
		 */
		private boolean isKeyAttachment(final MimePart part) throws MessagingException {
			final String disposition = part.getDisposition();
			if (disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT)) {
				final String fileName = part.getFileName();
				// The suffix check is case sensitive, so a file named KEY.ASC is not matched here.
				if (fileName != null && fileName.endsWith(".asc")) {
					if (!part.isMimeType("application/pgp-encrypted") && !part.isMimeType("application/pgp-signature")) {
						return true;
					}
				}
			}
			return false;
		}

	}

	public PgpMailExtractor(final Session session) {
		super(session, ECryptographyType.PGP);
	}

	@Override
	protected PgpEncryptionKey doExtract(final MimeMessage msg, final String email) throws Exception {
		final ExtractVisitor visitor = new ExtractVisitor();
		visitor.visit(msg);
		// The visitor's result is still null here when the message held no key part at all.
		final PGPPublicKeyRing ring = PgpUtil.getKeysForEmail(visitor.getResult(), email);
		// Having no ring for the sender counts as not found, not as an error.
		if (ring == null) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		final PgpEncryptionKey key = new PgpEncryptionKey(ring, email);
		key.setKeySource(EKeySource.EMAIL);
		return key;
	}

	@Override
	protected PgpEncryptionKey getValidityKey(final EKeyValidity keyValidity) {
		return new PgpEncryptionKey(keyValidity, EKeySource.EMAIL);
	}

}
