/*
 * Declares the two visit entry points through which a MIME tree walk reaches multiparts and single
 * parts.
 */
package net.brilara.cryptography.mail.visitor;

import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

public interface IMessageVisitor {

	void visit(final MimeMultipart mp) throws Exception;

	void visit(final MimePart part) throws Exception;

}
