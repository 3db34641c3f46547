/*
 * Extends the base result with the symmetric algorithm and key size an S/MIME encryption used.
 * Both are filled in by setters after construction, so until then the algorithm is null and the
 * size is 0.
 */
package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class SmimeEncryptionResult
	extends BaseCryptographyResult
	implements IEncryptionResult {
	private ASN1ObjectIdentifier symmetricKeyAlgorithm;
	/**
	 * Stays 0 until set.
	 */
	private int symmetricKeySize;

	public SmimeEncryptionResult(MimeMessage msg) {
		super(msg, ECryptographyType.SMIME);
	}

	public ASN1ObjectIdentifier getSymmetricKeyAlgorithm() {
		return symmetricKeyAlgorithm;
	}

	public void setSymmetricKeyAlgorithm(ASN1ObjectIdentifier symmetricKeyAlgorithm) {
		this.symmetricKeyAlgorithm = symmetricKeyAlgorithm;
	}

	public int getSymmetricKeySize() {
		return symmetricKeySize;
	}

	public void setSymmetricKeySize(int symmetricKeySize) {
		this.symmetricKeySize = symmetricKeySize;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		// Drops the base string's closing "]" so the extra fields land inside the same brackets,
		// giving for example "SmimeEncryptionResult [msgId=..., cryptography=..., exception=null,
		// symmetricKeyAlgorithm=..., symmetricKeySize=0]".
		builder.deleteCharAt(builder.length() - 1);

		// additional
		builder.append(", symmetricKeyAlgorithm=");
		// A null algorithm is printed as "null" without calling getCmsName.
		builder.append(symmetricKeyAlgorithm == null ? null : SmimeUtil.getCmsName(symmetricKeyAlgorithm));
		builder.append(", symmetricKeySize=");
		builder.append(symmetricKeySize);
		builder.append("]");
		return builder.toString();
	}

}
