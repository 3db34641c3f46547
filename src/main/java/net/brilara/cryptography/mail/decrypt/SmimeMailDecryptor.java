/*
 * Detects S/MIME enveloped-data messages and decrypts them in place. A message counts as encrypted
 * when its pkcs7-mime Content-Type carries smime-type enveloped-data, or, if that parameter is
 * missing, when its body parses as a CMS ContentInfo of the enveloped-data type. Decryption first
 * checks the content encryption algorithm. It then walks the recipient infos and asks the key
 * provider for a key matching each supported recipient id. The first valid key builds a JCE
 * recipient, and the decrypted part then replaces the message body and headers before the
 * decryption header is added and changes are saved.
 */
package net.brilara.cryptography.mail.decrypt;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.DEROctetString;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyAgreeRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.Recipient;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformationStore;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnveloped;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeMailDecryptor extends AMailDecryptor<SmimeDecryptionKey, RecipientId> {
	/**
	 * Checks if the given message is S/MIME encrypted.
	 *
	 * @param msg the message to check
	 * @return True if the message is encrypted.
	 */
	public static final boolean isMessageEncrypted(final Message msg) {
		// Without the cast, overload resolution would pick this same Message overload, since it is
		// more specific, and the call would recurse without end.
		return isMessageEncrypted((Part) msg);
	}

	/**
	 * Any exception is logged and reported as not encrypted, so callers never get an error from
	 * this check. Examples are an unparsable Content-Type or a body that is not ASN.1.
	 */
	private static final boolean isMessageEncrypted(Part msg) {
		try {
			ContentType ct = new ContentType(msg.getContentType());
			// Both the standard media type and the legacy x- prefixed one are accepted. Parameters
			// play no part in the match.
			if (ct.match("application/pkcs7-mime") || ct.match("application/x-pkcs7-mime")) {
				String smimeType = ct.getParameter("smime-type");
				if (smimeType != null) {
					// When smime-type is present, only enveloped-data counts, so signed-data parts
					// return false without their body being read.
					return "enveloped-data".equalsIgnoreCase(smimeType);
				} else {
					// Without the parameter, the body itself must be read to tell enveloped data
					// from other pkcs7 content.
					return checkAsn1Type(msg);
				}
			}
			return false;
		} catch (Exception e) {
			LoggerFactory.getLogger(SmimeMailDecryptor.class).error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Only the first ASN.1 object of the decoded part is read, and the stream is closed before
	 * that object is examined.
	 */
	private static final boolean checkAsn1Type(Part part) throws IOException, MessagingException {
		final ASN1Primitive asn1;
		try (ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			asn1 = is.readObject();
		}
		// readObject gives null on an empty stream and getInstance maps null to null, hence the
		// null check. A non-sequence object throws, and the caller's catch turns that into false.
		final ContentInfo ct = ContentInfo.getInstance(asn1);
		// OID of CMS enveloped-data
		return ct != null && "1.2.840.113549.1.7.3".equals(ct.getContentType().toString());
	}

	public SmimeMailDecryptor(Session session) {
		super(session, ECryptographyType.SMIME);
	}

	@Override
	public boolean isEncrypted(MimeMessage msg) throws IOException, MessagingException {
		// Delegates to the static check, so only enveloped-data counts; S/MIME signed messages are
		// reported as unencrypted.
		return isMessageEncrypted(msg);
	}

	/**
	 * Returns without change for unencrypted messages. Failures up to the decryption step throw
	 * before the message is modified; after that, the message is rewritten in place.
	 */
	@Override
	protected void decrypt(MimeMessage msg, IKeyProvider<RecipientId, SmimeDecryptionKey> keyProvider)
			throws Exception {
		// first make sure we got an encrypted message
		if (!isEncrypted(msg)) {
			getLog().debug("Message is not S/MIME encrypted. Content type encountered: {}", msg.getContentType());
			return;
		}
		// The id is captured before any change so that error messages can name the message.
		String msgId = MessageUtil.getMessageId(msg);
		// decrypt message
		SMIMEEnveloped enc = new SMIMEEnveloped(msg);
		// check if algorithm is supported
		ASN1ObjectIdentifier symAlgorithm = enc.getContentEncryptionAlgorithm().getAlgorithm();
		getLog().debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlgorithm));
		// An unsupported content algorithm aborts before any key lookup, so the key provider is
		// never consulted.
		if (!SmimeUtil.isSupportedSymmetricKeyAlgorithm(symAlgorithm)) {
			throw new MessagingException("Algorithm " + SmimeUtil.getCmsName(symAlgorithm)
					+ " that was used to encrypt Email with ID " + msgId + " is not supported.");
		}

		RecipientInformation recipientInfo = null;
		// Starting as NOT_FOUND makes an empty recipient list fall through to the not-found error
		// below.
		SmimeDecryptionKey decKey = new SmimeDecryptionKey(EKeyValidity.NOT_FOUND);
		RecipientInformationStore recipientInfos = enc.getRecipientInfos();
		// The first recipient whose key is valid wins, and later recipients are not tried.
		// Recipients that are unsupported or have no key yield an invalid key, and the loop goes
		// on.
		for (RecipientInformation info : recipientInfos.getRecipients()) {
			decKey = getDecryptionKey(info, keyProvider);
			if (decKey.isValid()) {
				getLog().debug("Used asymmetric encryption algorithm: {}",
					SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm()));
				recipientInfo = info;
				break;
			}
		}
		// This covers both an empty recipient list and no matching key. The helper always throws,
		// so recipientInfo is non-null after this point.
		if (!decKey.isValid()) {
			throwRecipientCertificateNotFoundException(msgId, recipientInfos);
		}

		// create recipient object
		Recipient recipient = createRecipient(recipientInfo, decKey);

		// decrypting content
		decrypt(msg, recipientInfo, recipient);

		// add decryption header
		includeDecryptionHeader(msg);

		// cleanup
		msg.saveChanges();
	}

	/**
	 * The returned provider hands back the given key only for recipient ids whose predicate
	 * accepts its certificate, and otherwise a NOT_FOUND key, so the decrypt loop moves on to the
	 * next recipient.
	 */
	@Override
	protected IKeyProvider<RecipientId, SmimeDecryptionKey> toProvider(SmimeDecryptionKey key) {
		return id -> {
			X509Certificate cert = key.getCertificate();
			// check if the certificate matches the recipient ID
			if (SmimeUtil.createPredicateForRecipientId(id).test(cert)) {
				return key;
			}
			return new SmimeDecryptionKey(EKeyValidity.NOT_FOUND);
		};
	}

	/**
	 * Filters before the provider is consulted. Kek and password recipients get INVALID, and an
	 * unsupported key encryption algorithm gets ERROR with a warning. Only the remaining ids are
	 * looked up.
	 */
	private SmimeDecryptionKey getDecryptionKey(RecipientInformation info,
			IKeyProvider<RecipientId, SmimeDecryptionKey> keyProvider) throws GeneralSecurityException {
		Logger log = getLog();

		RecipientId recipientId = info.getRID();
		if (!isSupportedRecipientType(recipientId)) {
			log.debug("Recipient Info {} is not of type Key Transport or Key Agreement.", getKeyId(recipientId));
			return new SmimeDecryptionKey(EKeyValidity.INVALID);
		}
		if (!SmimeUtil.isSupportedAsymmetricKeyAlgorithm(info.getKeyEncryptionAlgorithm().getAlgorithm())) {
			String keyId = getKeyId(recipientId);
			String cmsName = SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm());
			log.warn("{} cannot be used for decryption, as the asymmetric algorithm is not supported. Used algorithm: {}", keyId,
					cmsName);
			return new SmimeDecryptionKey(EKeyValidity.ERROR);
		}
		return keyProvider.getKey(recipientId);
	}

	/**
	 * Logs every recipient id at debug level but lists only key-transport and key-agreement ids in
	 * the error. Two supported recipients give "KeyTrans of … , KeyAgree of …", and none gives
	 * "<N/A>". This method always throws.
	 */
	private void throwRecipientCertificateNotFoundException(String msgId, RecipientInformationStore recipientInfos)
			throws MessagingException {
		// create exception message
		Collection<RecipientInformation> recipients = recipientInfos.getRecipients();
		final List<String> keyIds = new ArrayList<>(recipients.size());
		for (RecipientInformation info : recipients) {
			RecipientId id = info.getRID();
			String keyId = getKeyId(id);
			getLog().debug("Recipient ID encountered: {}", keyId);
			if (isSupportedRecipientType(id)) {
				keyIds.add(keyId);
			}
		}
		String keyIdsStr = keyIds.isEmpty() ? "<N/A>" : StringUtils.join(keyIds, ", ");
		throw new MessagingException("Found no valid private key in Key Store to decrypt Email with ID \"" + msgId
				+ "\". Certificate(s) used to encrypt email have ID(s): "
				+ keyIdsStr);
	}

	/**
	 * Requiring both the type code and the matching class means the casts made for that type
	 * cannot fail for a supported id.
	 */
	private boolean isSupportedRecipientType(RecipientId id) {
		return (id.getType() == RecipientId.keyTrans && id instanceof KeyTransRecipientId)
				|| (id.getType() == RecipientId.keyAgree && id instanceof KeyAgreeRecipientId);
	}

	/**
	 * Picks the JCE recipient for the id type using the private key. Other types throw
	 * IllegalArgumentException, which the filtering in getDecryptionKey keeps from happening.
	 */
	private Recipient createRecipient(RecipientInformation recipientInfo, SmimeDecryptionKey decKey) {
		switch (recipientInfo.getRID().getType()) {
		case RecipientId.keyTrans:
			return new JceKeyTransEnvelopedRecipient(decKey.getKey());
		case RecipientId.keyAgree:
			return new JceKeyAgreeEnvelopedRecipient(decKey.getKey());
		default:
			throw new IllegalArgumentException("Cannot create recipient for: " + getKeyId(recipientInfo.getRID()));
		}
	}

	/**
	 * Clears the disposition and transfer encoding so the envelope's values do not stay on the
	 * decrypted body. It then loads the decrypted bytes into memory under the inner part's content
	 * type and copies the inner part's headers onto the message.
	 */
	private void decrypt(MimeMessage msg, RecipientInformation recipientInfo, Recipient recipient)
			throws SMIMEException, CMSException, MessagingException, IOException {
		getLog().debug("Decrypting content.");
		MimeBodyPart decryptedPart = SMIMEUtil.toMimeBodyPart(recipientInfo.getContent(recipient));
		msg.setDisposition(null);
		msg.removeHeader("Content-Transfer-Encoding");
		try (InputStream is = decryptedPart.getInputStream()) {
			DataSource ds = new ByteArrayDataSource(is, decryptedPart.getContentType());
			msg.setDataHandler(new DataHandler(ds));
		}
		MessageUtil.copyAllHeaders(decryptedPart, msg);
	}

	/**
	 * Produces text such as "KeyTrans of <serial> issued by <issuer>". Kek, password and unknown
	 * ids give only their type label. The casts rely on the type code matching the class.
	 */
	private String getKeyId(RecipientId id) {
		switch (id.getType()) {
		case RecipientId.keyTrans: {
			KeyTransRecipientId keyTransId = (KeyTransRecipientId) id;
			return getRecipientType(id) + " of "
					+ getKeyId(keyTransId.getSerialNumber(), keyTransId.getIssuer(),
							keyTransId.getSubjectKeyIdentifier());
		}
		case RecipientId.keyAgree: {
			KeyAgreeRecipientId keyAgreeId = (KeyAgreeRecipientId) id;
			return getRecipientType(id) + " of "
					+ getKeyId(keyAgreeId.getSerialNumber(), keyAgreeId.getIssuer(),
							keyAgreeId.getSubjectKeyIdentifier());
		}
		default:
			return getRecipientType(id);
		}
	}

	/**
	 * The serial number text comes from SmimeUtil. The subject key identifier, when present, is
	 * appended in its DER octet string text form. The capacity of 200 is only a sizing hint.
	 */
	private String getKeyId(BigInteger serialNumber, X500Name issuer, byte[] subjectKeyIdentifier) {
		StringBuilder builder = new StringBuilder(200);
		builder.append(SmimeUtil.getSerialNumber(serialNumber));
		builder.append(" issued by ");
		builder.append(issuer);
		if (subjectKeyIdentifier != null) {
			builder.append(" with Subject Key Identifier ");
			builder.append(new DEROctetString(subjectKeyIdentifier));
		}
		return builder.toString();
	}

	/**
	 * Maps the type code to a short label for log and error text, and unknown codes give "<N/A>".
	 */
	private String getRecipientType(RecipientId id) {
		switch (id.getType()) {
		case RecipientId.kek:
			return "Kek";
		case RecipientId.keyAgree:
			return "KeyAgree";
		case RecipientId.keyTrans:
			return "KeyTrans";
		case RecipientId.password:
			return "Password";
		default:
			return "<N/A>";
		}
	}
}
