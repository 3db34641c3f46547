/*
 * Encrypts a message inline with OpenPGP by rewriting single MIME parts instead of wrapping the
 * whole message. The symmetric algorithm is chosen from the keys and stored on the result, and
 * every part encryption reads it back from there. A visitor replaces each text/plain part with
 * ASCII-armored ciphertext. Each attachment becomes binary octet-stream data named with ".pgp" or
 * stays armored under its own type, depending on the binaryAttachment flag. The encryption header
 * is added only when some part changed.
 */
package net.brilara.cryptography.mail.encrypt;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.stream.Collectors;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.apache.commons.io.IOUtils;

public class InlinePgpMailEncryptor extends PgpMailEncryptor {

	/**
	 * Defaults to false, so attachments are armored unless the setter is called before encrypting.
	 */
	private boolean binaryAttachment;

	public InlinePgpMailEncryptor(Session session) {
		super(session);
	}

	@Override
	protected void encrypt(Collection<PgpEncryptionKey> keys, PgpEncryptionResult result) throws Exception {
		// get symmetric key algorithm
		result.setSymmetricKeyAlgorithm(getSymmetricKeyAlgorithm(keys));

		// create message visitor
		// TODO can we extend ManipulateMessageVisitor to include any MIME type -
		// except html?
		ManipulateMessageVisitor visitor = new ManipulateMessageVisitor() {
			// The keys are converted once per call and shared by every part the visitor encrypts.
			private final PGPPublicKey[] pgpKeys = keys.stream().map(PgpEncryptionKey::getKey).collect(Collectors.toList())
				.toArray(new PGPPublicKey[keys.size()]);

			@Override
			protected void handlePart(MimePart part) throws Exception {
				// text/plain is tested first, so a text/plain attachment goes through the text
				// branch rather than the attachment rule. Other parts, such as text/html inline
				// content, are left untouched.
				if (part.isMimeType("text/plain")) {
					encryptText(part);
					setChanged(true);
				} else if ("attachment".equalsIgnoreCase(part.getDisposition())) {
					if (InlinePgpMailEncryptor.this.isBinaryAttachment()) {
						encryptAttachmentBinary(part);
					} else {
						encryptAttachmentArmored(part);
					}
					setChanged(true);
				}
			}

			private void encryptText(MimePart part) throws MessagingException, IOException, PGPException {
				getLog().debug("Found text/plain to encrypt.");

				// fetch content type
				ContentType contentType = new ContentType(part.getContentType());

				// get text
				String text = (String) part.getContent();
				// A missing charset falls back to US-ASCII, both for turning the text into bytes
				// and for labelling the new text.
				String charset = contentType.getParameter("charset");
				// TODO make encoding configurable somehow?
				charset = charset == null ? "US-ASCII" : charset;

				// encrypt text and set ASCII armored Base64 encoded text at message
				byte[] encrypted = PgpUtil.encrypt(text.getBytes(charset), pgpKeys, result.getSymmetricKeyAlgorithm(),
						true, true);
				// The armored output is ASCII, so decoding it as ASCII is lossless, while the part
				// keeps its original charset label.
				part.setText(new String(encrypted, Constants.ASCII_CHARSET), charset);
			}

			private void encryptAttachmentBinary(MimePart part) throws MessagingException, IOException, PGPException {
				getLog().debug("Found attachment to encrypt. Binary style.");

				// get filename
				String filename = part.getFileName();
				// For example, "report.pdf" becomes "report.pdf.pgp", and an unnamed attachment
				// becomes "attachment.pgp".
				if (filename != null) {
					filename = filename + ".pgp";
				} else {
					filename = "attachment.pgp";
				}

				// get content
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try (InputStream is = part.getInputStream()) {
					IOUtils.copy(is, os);
				}

				// encrypt content and set non ASCII armored content at message
				byte[] encrypted = PgpUtil.encrypt(os.toByteArray(), pgpKeys, result.getSymmetricKeyAlgorithm(), false,
						true);
				// Binary ciphertext gets the generic octet-stream type because the original type
				// no longer describes the bytes.
				final DataSource dsEncrypted = new ByteArrayDataSource(encrypted, "application/octet-stream");
				part.setDataHandler(new DataHandler(dsEncrypted));
				part.setFileName(filename);
			}

			private void encryptAttachmentArmored(MimePart part) throws MessagingException, IOException, PGPException {
				getLog().debug("Found attachment to encrypt. Ascii armored style.");

				// get content
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try (InputStream is = part.getInputStream()) {
					IOUtils.copy(is, os);
				}

				// encrypt content and set ASCII armored content at message
				byte[] encrypted = PgpUtil.encrypt(os.toByteArray(), pgpKeys, result.getSymmetricKeyAlgorithm(), true,
						true);
				// Armored attachments keep their original content type even though the content is
				// now ciphertext.
				final DataSource dsEncrypted = new ByteArrayDataSource(encrypted, part.getContentType());
				part.setDataHandler(new DataHandler(dsEncrypted));
			}
		};

		// A failure inside the visitor is recorded on the result instead of being thrown. Parts
		// already encrypted stay changed, and the header step below still runs.
		try {
			visitor.visit(result.getMessage());
		} catch (Exception e) {
			result.setException(e);
		}

		// include header
		if (visitor.isChanged()) {
			includeEncryptionHeader(result.getMessage(), PgpUtil.getSymmetricCipherName(result.getSymmetricKeyAlgorithm()));
		} else if (result.isSuccess()) {
			getLog().warn(
				"Found no text/plain content part, nor an attachment in message with ID {}. Nothing was encrypted.",
				result.getMsgId());
		}
	}

	public boolean isBinaryAttachment() {
		return binaryAttachment;
	}

	/**
	 * Should the attachment be transferred binary or as ASCII armored string?
	 *
	 * @param binaryAttachment true, if the attachment should be transferred binary
	 */
	public void setBinaryAttachment(boolean binaryAttachment) {
		this.binaryAttachment = binaryAttachment;
	}
}
