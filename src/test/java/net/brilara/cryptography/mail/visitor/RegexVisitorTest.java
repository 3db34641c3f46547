package net.brilara.cryptography.mail.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.brilara.cryptography.TestKeys;

import org.junit.jupiter.api.Test;

class RegexVisitorTest {

	@Test
	void findsMatchesInTextPartsAndDecodedHeaders() throws Exception {
		final MimeMessage msg = TestKeys.message("from@example.org", "unused");
		msg.setSubject(MimeUtility.encodeText("Ticket #5 für Sie", "UTF-8", "Q"));
		final MimeMultipart multipart = new MimeMultipart();
		final MimeBodyPart text = new MimeBodyPart();
		text.setText("See #1 and #2");
		multipart.addBodyPart(text);
		final MimeBodyPart html = new MimeBodyPart();
		html.setContent("<b>#3</b>", "text/html");
		multipart.addBodyPart(html);
		final MimeBodyPart attachment = new MimeBodyPart();
		attachment.setContent("#4", "application/x-data");
		multipart.addBodyPart(attachment);
		msg.setContent(multipart);
		msg.saveChanges();

		final RegexVisitor visitor = new RegexVisitor(Pattern.compile("#\\d( für)?"));
		visitor.visit(msg);
		assertEquals(List.of("#1", "#2", "#3"), visitor.getResult().stream().map(MatchResult::group).toList());

		visitor.setCheckHeaders(true);
		visitor.visit(msg);
		assertEquals(List.of("#1", "#2", "#3", "#5 für"), visitor.getResult().stream().map(MatchResult::group).toList());
	}
}
