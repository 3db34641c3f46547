/*
 * Walks a MIME message depth first. visit(MimeMessage) clears per-message state, records the
 * message ID, then treats the message itself as a part. A part whose content is a multipart leads
 * to each of its body parts in order, and those may nest further. Subclasses hook in by overriding
 * the part and multipart visits and by extending reset for their own state.
 */
package net.brilara.cryptography.mail.visitor;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeMessageVisitor implements IMessageVisitor {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private String msgId;

	public void visit(final MimeMessage msg) throws Exception {
		// reset must run before the walk so that state from an earlier message on the same visitor
		// does not leak into this one.
		reset();
		this.msgId = MessageUtil.getMessageId(msg);
		getLog().trace("Starting visiting message: {}", this.msgId);
		visit((MimePart) msg);
		getLog().trace("Finished visiting message: {}", this.msgId);
	}

	@Override
	public void visit(final MimeMultipart multi) throws Exception {
		final int count = multi.getCount();
		for (int i = 0; i < count; i++) {
			final BodyPart part = multi.getBodyPart(i);
			// Only MimeBodyPart children are walked; any other BodyPart kind is skipped.
			if (part instanceof MimeBodyPart) {
				visit((MimeBodyPart) part);
			}
		}
	}

	@Override
	public void visit(final MimePart part) throws Exception {
		final Object content = part.getContent();
		if (content instanceof MimeMultipart) {
			visit((MimeMultipart) content);
		}
	}

	protected void reset() {
		this.msgId = null;
	}

	protected String getMsgId() {
		return this.msgId;
	}

	protected Logger getLog() {
		return this.log;
	}

}
