/*
 * Contract for decrypting mail: it checks whether a message is encrypted and offers two ways to
 * decrypt, one with a fixed secret key and one with a provider that supplies the key for an owner
 * of type U.
 */
package net.brilara.cryptography.mail.decrypt;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.IMailCryptography;

public interface IMailDecryptor<T extends ISecretCryptographyKey<?>, U> extends IMailCryptography {

	boolean isEncrypted(MimeMessage msg) throws IOException, MessagingException;

	void decryptMessage(MimeMessage msg, T key) throws IOException, MessagingException;

	void decryptMessage(MimeMessage msg, IKeyProvider<U, T> provider) throws IOException, MessagingException;

}
