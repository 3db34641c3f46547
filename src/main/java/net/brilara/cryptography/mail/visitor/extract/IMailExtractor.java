/*
 * Declares extraction of a sender's public key of type T from a received MIME message, on top of
 * the shared mail cryptography contract.
 */
package net.brilara.cryptography.mail.visitor.extract;

import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.IMailCryptography;

public interface IMailExtractor<T extends IPublicCryptographyKey<?>> extends IMailCryptography {

	T extractPublicKey(MimeMessage msg);

}
