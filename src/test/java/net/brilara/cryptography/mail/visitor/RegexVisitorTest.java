/*
 * Checks which parts and headers RegexVisitor searches when it walks a multipart message. The
 * message has plain text, HTML, an application part and a calendar part, plus a Q-encoded subject.
 * The first visit collects matches from the text, HTML and calendar parts in part order and skips
 * the application part; after setCheckHeaders(true) a second visit also matches in the decoded
 * subject. Because the second result lists five matches rather than adding to the first four, each
 * visit reports only its own matches.
 */
package net.brilara.cryptography.mail.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.activation.DataHandler;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.brilara.cryptography.TestKeys;

import org.junit.jupiter.api.Test;

class RegexVisitorTest {

	@Test
	void findsMatchesInTextPartsAndDecodedHeaders() throws Exception {
		final MimeMessage msg = TestKeys.message("from@example.org", "unused");
		// The subject is stored Q-encoded; the optional group in the pattern can only match the
		// non-ASCII word after the header is decoded.
		msg.setSubject(MimeUtility.encodeText("Ticket #5 für Sie", "UTF-8", "Q"));
		final MimeMultipart multipart = new MimeMultipart();
		final MimeBodyPart text = new MimeBodyPart();
		text.setText("See #1 and #2");
		multipart.addBodyPart(text);
		final MimeBodyPart html = new MimeBodyPart();
		html.setContent("<b>#3</b>", "text/html");
		multipart.addBodyPart(html);
		final MimeBodyPart attachment = new MimeBodyPart();
		// A non-text content type, so this part is expected to be skipped.
		attachment.setContent("#4", "application/x-data");
		multipart.addBodyPart(attachment);
		final MimeBodyPart calendar = new MimeBodyPart();
		// The calendar part is text with an explicit charset and is searched like the other text
		// parts.
		calendar.setDataHandler(new DataHandler(new ByteArrayDataSource("SUMMARY:#6", "text/calendar; charset=UTF-8")));
		multipart.addBodyPart(calendar);
		msg.setContent(multipart);
		msg.saveChanges();

		final RegexVisitor visitor = new RegexVisitor(Pattern.compile("#\\d( für)?"));
		visitor.visit(msg);
		assertEquals(List.of("#1", "#2", "#3", "#6"), visitor.getResult().stream().map(MatchResult::group).toList());

		visitor.setCheckHeaders(true);
		visitor.visit(msg);
		// Header matches come after the body matches, and the decoded subject gives the longer
		// match that includes the optional group.
		assertEquals(List.of("#1", "#2", "#3", "#6", "#5 für"), visitor.getResult().stream().map(MatchResult::group).toList());
	}
}
