package net.brilara.cryptography.mail.encrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Collection;

import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.IMailCryptography;

/**
 * Encrypts messages with one or more recipients' public keys.
 */
public interface IMailEncryptor<T extends IPublicCryptographyKey<?>, R extends IEncryptionResult>
		extends IMailCryptography {
	/**
	 * Encrypts a MIME message.
	 *
	 * @param msg    the MIME message
	 * @param pubKey the public key of the recipient to encrypt the message
	 * @throws IOException if the encrypting cannot be done because of an I/O error
	 * @throws MessagingException if the encrypting cannot be done because of an messaging error
	 * @deprecated code should use {@link #encryptMessage(MimeMessage, Collection)} as it is more type safe
	 */
	@Deprecated
	void encryptMessage(MimeMessage msg, T pubKey) throws IOException, MessagingException;

	/**
	 * Encrypts a MIME message.
	 *
	 * @param msg     the MIME message
	 * @param pubKeys a list of public keys of the recipients to encrypt the message
	 * @return result
	 */
	R encryptMessage(MimeMessage msg, Collection<T> pubKeys);
}
