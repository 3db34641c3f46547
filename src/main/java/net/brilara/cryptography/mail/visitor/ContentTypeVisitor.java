/*
 * Filters a MIME walk by content type. Each part and each multipart first goes through the parent
 * walk, so nested children are handled before their container. It is then parsed into a
 * ContentType and passed to handlePart or handleMultipart only if it matches the configured type.
 * A null configured type lets every node through, and the hooks do nothing until a subclass
 * overrides them.
 */
package net.brilara.cryptography.mail.visitor;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

public class ContentTypeVisitor extends MimeMessageVisitor {

	private String contentType;

	public void visit(final MimePart part) throws Exception {
		super.visit(part);
		final ContentType contentType = new ContentType(part.getContentType());
		getLog().trace("Part Content Type: {}", contentType);
		if (isRelevant(contentType)) {
			handlePart(part);
		}
	}

	public void visit(final MimeMultipart mp) throws Exception {
		super.visit(mp);
		final ContentType contentType = new ContentType(mp.getContentType());
		getLog().trace("Multipart Content Type: {}", contentType);
		if (isRelevant(contentType)) {
			handleMultipart(mp);
		}
	}

	protected boolean isRelevant(final ContentType contentType) {
		return getContentType() == null || contentType.match(getContentType());
	}

	protected void handleMultipart(final MimeMultipart mp) throws Exception {

	}

	protected void handlePart(final MimePart part) throws Exception {

	}

	protected String getContentType() {
		return this.contentType;
	}

	protected void setContentType(final String contentType) {
		this.contentType = contentType;
	}

}
