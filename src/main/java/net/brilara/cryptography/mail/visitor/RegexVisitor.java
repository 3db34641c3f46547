package net.brilara.cryptography.mail.visitor;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class RegexVisitor extends ResultMessageVisitor<List<MatchResult>> {

	private final Pattern pattern;
	private boolean checkHeaders;

	public RegexVisitor(final Pattern pattern) {
		super();
		if (pattern == null) {
			throw new IllegalArgumentException("Pattern must not be null.");
		}
		getLog().trace("Pattern used: {}", pattern.pattern());
		this.pattern = pattern;
		// Setting the list here makes getResult non-null before any visit; reset replaces it at
		// each message start so results of different messages do not mix.
		setResult(new ArrayList<MatchResult>());
		setContentType("text/*");
	}

	@Override
	public void visit(final MimeMessage msg) throws Exception {
		super.visit(msg);
		if (isCheckHeaders()) {
			checkHeaders(msg);
		}
	}

	protected void handlePart(final MimePart part) throws Exception {
		getLog().trace("Found text content. Content transfer encoding: {}",
				part.getHeader("Content-Transfer-Encoding", null));
		final Object content = part.getContent();
		if (content == null) {
			getLog().warn("Null content in messge with ID: {}", getMsgId());
		} else if (content instanceof InputStream) {
			// Text subtypes without a string content handler, such as text/calendar, give a stream,
			// which is read in the part's charset.
			final String charset = new ContentType(part.getContentType()).getParameter("charset");
			// A part without a charset parameter is read as UTF-8; MimeUtility.javaCharset maps a
			// MIME charset name to the matching Java charset name.
			checkForMatch(IOUtils.toString((InputStream) content, charset != null ? MimeUtility.javaCharset(charset) : "UTF-8"));
		} else {
			checkForMatch(content.toString());
		}
	}

	private void checkHeaders(final MimeMessage msg) throws MessagingException {
		final Enumeration<Header> headers = msg.getAllHeaders();
		while (headers.hasMoreElements()) {
			final Header header = headers.nextElement();
			try {
				// decodeText turns encoded words into plain text and unfold joins folded lines, so
				// the pattern sees a single line such as "Subject: Hello".
				final String value = MimeUtility.unfold(MimeUtility.decodeText(header.getValue()));
				checkForMatch(header.getName() + ": " + value);
			} catch (final UnsupportedEncodingException e) {
				getLog().warn("Could not decode header \"" + header.getName() + "\" in message with ID \"" + getMsgId()
						+ "\". Error message: " + e.getMessage(), e);
			}
		}
	}

	private void checkForMatch(final String content) {
		final Matcher matcher = this.pattern.matcher(content);
		// Each find resumes after the previous match, so overlapping matches are not reported;
		// toMatchResult takes a snapshot that stays valid after the matcher moves on.
		while (matcher.find()) {
			getLog().trace("Found match: {}", matcher.group());
			getResult().add(matcher.toMatchResult());
		}
	}

	@Override
	protected void reset() {
		super.reset();
		setResult(new ArrayList<MatchResult>());
	}

	public boolean isCheckHeaders() {
		return this.checkHeaders;
	}

	public void setCheckHeaders(final boolean checkHeaders) {
		this.checkHeaders = checkHeaders;
	}

	@Override
	public void setContentType(final String contentType) {
		super.setContentType(contentType == null ? "text/*" : contentType);
	}

}
