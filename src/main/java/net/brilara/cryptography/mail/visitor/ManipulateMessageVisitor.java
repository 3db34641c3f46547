/*
 * Tracks whether a walk altered the message. A subclass marks a change with setChanged(true).
 * After the walk, a changed message gets saveChanges so its headers match the new content, and
 * with trace logging it is written out in full.
 */
package net.brilara.cryptography.mail.visitor;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;

public class ManipulateMessageVisitor extends ContentTypeVisitor {

	private boolean changed;

	@Override
	public void visit(final MimeMessage msg) throws Exception {
		super.visit(msg);
		if (isChanged()) {
			msg.saveChanges();
			if (getLog().isTraceEnabled()) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				msg.writeTo(baos);
				getLog().trace("Message changed. Final email:\n{}\n", baos.toString());
			}
		}
	}

	@Override
	protected void reset() {
		super.reset();
		// reset runs at the start of each message visit, so the flag reflects only the current
		// message.
		setChanged(false);
	}

	public boolean isChanged() {
		return this.changed;
	}

	protected void setChanged(final boolean changed) {
		this.changed = changed;
	}

}
