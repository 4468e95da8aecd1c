/*
 * Builds and sends one MIME mail from the fields of an XML request, using the mail.* system
 * properties for the SMTP host, port and sender, and reports a failure as status E in the returned
 * XML rather than throwing.
 */
package ibase.communication;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.w3c.dom.Document;

public class EmailComm {

	/**
	 * Sends the mail that emailXMLString describes (SEND_TO, COPY_TO, BLIND_COPY, SUBJECT, BODY_TEXT,
	 * ATTACH_TEXT) through the SMTP server of the mail.* system properties.
	 */
	public String sendMail(String emailXMLString, String infoType, UserInfoBean userInfo) {
		String commErrorMsg = null;
		// Declared outside the try so the result can echo whatever fields were read before a
		// failure.
		String sendTo = null;
		String subject = null;
		String bodyText = null;
		String attachment = null;
		try {
			Document dom = new E12GenericUtility().parseString(emailXMLString);
			sendTo = Communication.tagValue(dom, "SEND_TO");
			subject = Communication.tagValue(dom, "SUBJECT");
			bodyText = Communication.tagValue(dom, "BODY_TEXT");
			attachment = Communication.tagValue(dom, "ATTACH_TEXT");

			MimeMessage mail = new MimeMessage(Session.getInstance(System.getProperties()));
			// With no argument the sender comes from the session's mail.from property.
			mail.setFrom();
			mail.setRecipients(Message.RecipientType.TO, sendTo);
			mail.setRecipients(Message.RecipientType.CC, Communication.tagValue(dom, "COPY_TO"));
			mail.setRecipients(Message.RecipientType.BCC, Communication.tagValue(dom, "BLIND_COPY"));
			mail.setSubject(subject, "UTF-8");
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(bodyText, "UTF-8");
			// The text part goes first, so any attachment is body part 1.
			MimeMultipart multipart = new MimeMultipart(textPart);
			// An empty ATTACH_TEXT means no attachment; a path to a missing file throws and ends
			// as status E.
			if (attachment.length() > 0) {
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.attachFile(attachment);
				multipart.addBodyPart(filePart);
			}
			mail.setContent(multipart);
			// An unreachable SMTP server throws here and is reported as E with the exception text.
			Transport.send(mail);
			BaseLogger.log("3", userInfo, null, "EmailComm :sendMail(): sent to [" + sendTo + "]");
		} catch (Exception e) {
			commErrorMsg = e.toString();
			BaseLogger.log("0", userInfo, null, "EmailComm :sendMail(): Error " + e);
		}
		return "<ROOT>" + Communication.resultXML("Email", commErrorMsg == null ? "S" : "E", commErrorMsg, sendTo, subject, bodyText, attachment) + "</ROOT>";
	}
}
