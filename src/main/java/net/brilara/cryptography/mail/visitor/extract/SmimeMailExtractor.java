/*
 * Takes the sender's S/MIME certificate from the signature of a signed mail. doExtract asks
 * handlePart which signing form the message uses. A transparent signed message is parsed from its
 * multipart content, an opaque signed one from the whole message, and any other message gives no
 * certificate. The certificates carried in the signature are put into a PKCS12 key store, the one
 * for the sender address is loaded from it, and it is wrapped as an email-sourced
 * SmimeEncryptionKey.
 */
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Optional;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

public class SmimeMailExtractor extends AMailExtractor<SmimeEncryptionKey> {

	public SmimeMailExtractor(final Session session) {
		super(session, ECryptographyType.SMIME);
	}

	@Override
	protected SmimeEncryptionKey doExtract(final MimeMessage msg, final String email) throws Exception {
		final Optional<X509Certificate> cert = handlePart(msg, email);
		if (!cert.isPresent()) {
			// An unsigned message, or a signature without a certificate for the sender, ends here
			// as NOT_FOUND.
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		final SmimeEncryptionKey key = new SmimeEncryptionKey(cert.get(), email);
		key.setKeySource(EKeySource.EMAIL);
		return key;
	}

	private Optional<X509Certificate> handlePart(final MimeMessage msg, final String email) throws Exception {
		final ContentType type = new ContentType(msg.getContentType());
		getLog().trace("Checking MIME type: {}", type);
		// The transparent check comes first; the content is only cast to MimeMultipart on this
		// branch.
		if (SmimeMailValidator.isMessageTransparentSigned(msg)) { // Transparent signed
			getLog().debug("Found '{}' content.", type);
			final MimeMultipart mp = (MimeMultipart) msg.getContent();
			// When the message declares a Content-Transfer-Encoding it is handed to SMIMESigned
			// along with the multipart; without one the single-argument constructor is used.
			final String encoding = msg.getEncoding();
			final SMIMESigned signed = encoding == null ? new SMIMESigned(mp) : new SMIMESigned(mp, encoding);
			// ofNullable turns a missing certificate for the sender into an empty Optional instead
			// of a null.
			return Optional.ofNullable(extract(signed, email));
		} else if (SmimeMailValidator.isMessageOpaqueSigned(msg)) { // Opaque signed
			getLog().debug("Found '{}' content.", type);
			// Opaque signing wraps the content inside the signature itself, so SMIMESigned is
			// built from the whole message, not from a multipart.
			final SMIMESigned signed = new SMIMESigned(msg);
			return Optional.ofNullable(extract(signed, email));
		}
		return Optional.empty();
	}

	private X509Certificate extract(final SMIMESigned signed, final String email) throws Exception {
		getLog().debug("Extracting public key for email: {}", email);
		final Store<X509CertificateHolder> certificateHolders = signed.getCertificates();
		// The signature's certificate store is converted into a PKCS12 key store so that the
		// generic key store loader can look up the certificate by the sender's email.
		final KeyStore keyStore = SmimeUtil.convertToKeyStore(certificateHolders, "PKCS12", null);
		final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(keyStore);
		final SmimeEncryptionKey key = loader.loadKey(email);
		return key.getKey();
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(final EKeyValidity keyValidity) {
		return new SmimeEncryptionKey(keyValidity, EKeySource.EMAIL);
	}

}
