/*
 * Holds the outcome of a PGP encryption and adds the chosen symmetric algorithm code to the base
 * result and to its text form.
 */
package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.util.PgpUtil;

public class PgpEncryptionResult
	extends BaseCryptographyResult
	implements IEncryptionResult {
	/**
	 * PGP symmetric algorithm code. It stays 0 until the encryptor sets it.
	 */
	private int symmetricKeyAlgorithm;

	public PgpEncryptionResult(MimeMessage msg) {
		super(msg, ECryptographyType.PGP);
	}

	public int getSymmetricKeyAlgorithm() {
		return symmetricKeyAlgorithm;
	}

	public void setSymmetricKeyAlgorithm(int symmetricKeyAlgorithm) {
		this.symmetricKeyAlgorithm = symmetricKeyAlgorithm;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		// Removes the base text's last character and later appends "]", so "…]" becomes "…,
		// symmetricKeyAlgorithm=<name>]".
		builder.deleteCharAt(builder.length() - 1);

		// additional
		builder.append(", symmetricKeyAlgorithm=");
		builder.append(PgpUtil.getSymmetricCipherName(symmetricKeyAlgorithm));
		builder.append("]");
		return builder.toString();
	}

}
