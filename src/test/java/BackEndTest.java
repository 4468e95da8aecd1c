import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.communication.Communication;
import ibase.communication.EmailComm;
import ibase.communication.SMSComm;
import ibase.communication.WhatsAppComm;
import ibase.ejb.E12TelegramComp;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.w3c.dom.Document;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import stubs.ChannelStandIn;

class BackEndTest {
	/**
	 * The server listens on the ServerSetupTest SMTP port, the same port that setUp writes into
	 * mail.smtp.port.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);
	/**
	 * Shared by every test, and cleared before each one so a test sees only its own messages.
	 */
	static ChannelStandIn standIn;
	static final String TRAN_DATA = "<Root><Detail1><sale_order>SO101</sale_order><cust_name>Acme Traders</cust_name>"
			+ "<emp_code>E7</emp_code><approver>A9</approver></Detail1></Root>";
	final E12TelegramComp telegram = new E12TelegramComp();

	/**
	 * Runs setUp once; its system properties and databases then serve every test in the JVM.
	 */
	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = Example.setUp();
	}

	@BeforeEach
	void clearReceived() {
		standIn.received.clear();
	}

	static UserInfoBean user(String loginCode) {
		UserInfoBean userInfo = new UserInfoBean();
		userInfo.setLoginCode(loginCode);
		userInfo.setTransDB("TRANS");
		return userInfo;
	}

	/**
	 * Text of the first element with that name; a missing element throws NullPointerException.
	 */
	static String tag(String xml, String tagName) throws Exception {
		Document dom = new E12GenericUtility().parseString(xml);
		return dom.getElementsByTagName(tagName).item(0).getTextContent();
	}

	/**
	 * Values of one key across all received messages in arrival order; a message without the key
	 * gives null.
	 */
	static List<String> receivedBy(String key) {
		return standIn.received.stream().map(message -> message.get(key)).collect(Collectors.toList());
	}

	@Test
	void textMessageGoesToTheLoginUsersChat() throws Exception {
		List<String> logged = new ArrayList<String>();
		Handler handler = new StreamHandler() {
			public void publish(LogRecord logRecord) {
				logged.add(logRecord.getMessage());
			}
		};
		// FINE records are dropped at the default level, so the logger is opened to ALL for the
		// handler to see BaseLogger's debug output.
		Logger.getLogger("ibase").setLevel(Level.ALL);
		Logger.getLogger("ibase").addHandler(handler);
		assertEquals("S", tag(telegram.sendTelegram("Hello", "Order booked: 2+1 & 10% off, café", user("U1")), "COMM_STATUS"));
		// Removed right after the send so that later log lines are not collected.
		Logger.getLogger("ibase").removeHandler(handler);
		// The recorded text is the subject, a blank line and the body, with &, %, + and é passed
		// through unchanged.
		assertEquals(List.of(Map.of("api", "sendMessage", "chat_id", "1001", "text", "Hello\n\nOrder booked: 2+1 & 10% off, café")),
				standIn.received);
		// No logged line may contain the user's token.
		assertTrue(logged.stream().noneMatch(line -> line.contains("TOKEN-U1")));
	}

	@Test
	void fileGoesAsDocument() throws Exception {
		File file = Files.write(Files.createTempFile("report", ".pdf"), new byte[1234]).toFile();
		assertEquals("S", tag(telegram.sendTelegram(file.getPath(), user("U2"), true), "COMM_STATUS"));
		assertEquals(List.of(Map.of("api", "sendDocument", "chat_id", "1002", "document", file.getName(), "size", "1234")),
				standIn.received);
	}

	@Test
	void builtRequestGoesToEachChat() throws Exception {
		String result = telegram.sendTelegram("<Root><TOKEN_ID><![CDATA[T]]></TOKEN_ID><CHAT_ID><![CDATA[1001,1002]]></CHAT_ID>"
				+ "<BODY_TEXT><![CDATA[Stock updated]]></BODY_TEXT></Root>", user("U1"));
		assertEquals("S", tag(result, "COMM_STATUS"));
		// The comma-separated CHAT_ID gives one message per chat, in the listed order.
		assertEquals(List.of("1001", "1002"), receivedBy("chat_id"));
		assertEquals(List.of("Stock updated", "Stock updated"), receivedBy("text"));
	}

	@Test
	void failedSendsGiveStatusE() throws Exception {
		// An unknown login, a missing file and a null user with either kind of send each give E
		// instead of an exception.
		assertEquals("E", tag(telegram.sendTelegram("Hello", "Nobody", user("NOBODY")), "COMM_STATUS"));
		assertEquals("E", tag(telegram.sendTelegram("/no/such/file.pdf", user("U1"), true), "COMM_STATUS"));
		assertEquals("E", tag(telegram.sendTelegram("Hello", "No user", null), "COMM_STATUS"));
		assertEquals("E", tag(telegram.sendTelegram("/no/such/file.pdf", null, true), "COMM_STATUS"));
		String refused = telegram.sendTelegram("<Root><TOKEN_ID><![CDATA[SECRET]]></TOKEN_ID><CHAT_ID><![CDATA[]]></CHAT_ID>"
				+ "<SUBJECT><![CDATA[x]]></SUBJECT><BODY_TEXT><![CDATA[y]]></BODY_TEXT></Root>", user("U1"));
		assertEquals("E", tag(refused, "COMM_STATUS"));
		// The refused result must not echo the token from the request.
		assertFalse(refused.contains("SECRET"), refused);
		// None of these failures may reach the channel.
		assertTrue(standIn.received.isEmpty());
	}

	@Test
	void templateIsFilledFromTheTransaction() throws Exception {
		String request = telegram.buildXMLString(user("U1"), TRAN_DATA, "SO_READY");
		assertEquals("Order SO101 for Acme Traders is ready", tag(request, "BODY_TEXT"));
		assertEquals("S", tag(telegram.sendTelegram(request, user("U1")), "COMM_STATUS"));
		assertEquals(List.of("Order ready\n\nOrder SO101 for Acme Traders is ready"), receivedBy("text"));
		String unknownField = telegram.buildXMLString(user("U1"), TRAN_DATA.replace("cust_name", "customer"), "SO_READY");
		// A field missing from the transaction fills its placeholder with an empty string.
		assertEquals("Order SO101 for  is ready", tag(unknownField, "BODY_TEXT"));
		String price = telegram.buildXMLString(user("U1"), TRAN_DATA.replace("Acme Traders", "$5 \\ unit"), "SO_READY");
		// The Java literal is "$5 \ unit": the dollar sign and backslash, both special in regex
		// replacements, must appear literally.
		assertEquals("Order SO101 for $5 \\ unit is ready", tag(price, "BODY_TEXT"));
	}

	@Test
	void reportGoesOnceToEachRecipient() throws Exception {
		String request = telegram.buildXMLString("sorder", user("U1"), TRAN_DATA, "U1,U2", "U2,,NOUSER",
				"<Detail1.emp_code>,{(EMP)approver},[(EMP)emp_code]", "sale_order", "SO101", "", "Invoice", "Attached",
				"1:sale_order", "SO101");
		// The duplicate U2, the empty entry and NOUSER add no chat, so each of the four chats
		// appears once.
		assertEquals("1001,1002,1009,1007", tag(request, "CHAT_ID"));
		assertEquals("S", tag(telegram.sendTelegram(request, user("U1")), "COMM_STATUS"));
		assertEquals(List.of("1001", "1002", "1009", "1007"), receivedBy("chat_id"));
		// All messages carry the same file name, so the report is attached under one name.
		assertEquals(List.of("sorder_SO101_INV.pdf"), receivedBy("document").stream().distinct().collect(Collectors.toList()));
	}

	@Test
	void transactionIsReadByKeyWhenNotGiven() throws Exception {
		String request = telegram.buildXMLString("sorder", user("U1"), "", "", "<Detail1.emp_code>", "", "sale_order", "SO101",
				"", "Invoice", "Attached", "1:sale_order", "SO102");
		// The transaction data is empty, yet the expected chat and PDF text hold order SO101's
		// values, so they are read from the database by key.
		assertEquals("1007", tag(request, "CHAT_ID"));
		String pdfText = new PdfTextExtractor(new PdfReader(tag(request, "ATTACH_TEXT"))).getTextFromPage(1);
		assertTrue(pdfText.contains("Order: SO101") && pdfText.contains("Customer: Acme Traders") && pdfText.contains("2500"), pdfText);
	}

	@Test
	void badAttachmentEndsInITMException() {
		// The attachment arguments "sale_order" and "1:cust_name" must throw ITMException rather
		// than return a status.
		assertThrows(ITMException.class, () -> telegram.buildXMLString("sorder", user("U1"), TRAN_DATA, "U1", "", "", "sale_order",
				"SO101", "", "Invoice", "Attached", "sale_order", "SO101"));
		assertThrows(ITMException.class, () -> telegram.buildXMLString("sorder", user("U1"), TRAN_DATA, "U1", "", "", "sale_order",
				"SO101", "", "Invoice", "Attached", "1:cust_name", "SO101"));
	}

	@Test
	void emailGoesToEachAddressWithItsAttachment() throws Exception {
		File file = Files.write(Files.createTempFile("invoice", ".pdf"), new byte[100]).toFile();
		String result = new Communication().communicate("Email", "<Root><SEND_TO>a@example.com,b@example.com</SEND_TO>"
				+ "<SUBJECT>Invoice</SUBJECT><BODY_TEXT>Attached</BODY_TEXT><ATTACH_TEXT>" + file + "</ATTACH_TEXT></Root>", "", user("U1"), "");
		assertEquals("S", tag(result, "COMM_STATUS"));
		for (String address : new String[] { "a@example.com", "b@example.com" }) {
			// Each address receives the mail once, with the subject and, as body part 1, the file
			// under its own name.
			MimeMessage mail = greenMail.getReceivedMessagesForDomain(address)[0];
			assertEquals("Invoice", mail.getSubject());
			assertEquals(file.getName(), ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		}
	}

	@Test
	void whatsAppGoesToEachNumber() throws Exception {
		new Communication().communicate("Whatsapp", "<Root><TOKEN_ID>WA</TOKEN_ID><SEND_TO>911,912</SEND_TO><BODY_TEXT>Dispatched</BODY_TEXT></Root>",
				"", user("U1"), "");
		// Two numbers give two posts with the same text, in SEND_TO order.
		assertEquals(List.of("911", "912"), receivedBy("to"));
		assertEquals(List.of("Dispatched", "Dispatched"), receivedBy("text"));
	}

	@Test
	void smsCarriesTheLoginFields() throws Exception {
		new Communication().communicate("SMS", "<Root><SEND_TO>911</SEND_TO><BODY_TEXT>OTP 4711</BODY_TEXT></Root>", "", user("U1"), "");
		// The recorded form holds loginCode and loginEmpCode set to the login code, fields that
		// the XML itself does not carry.
		assertEquals(List.of(Map.of("api", "sms", "to", "911", "text", "OTP 4711", "loginCode", "U1", "loginEmpCode", "U1")),
				standIn.received);
	}

	@Test
	void refusedOrUnreachableChannelsGiveStatusE() throws Exception {
		// An empty token for WhatsApp and an empty SEND_TO for SMS must each end as status E.
		assertEquals("E", tag(new WhatsAppComm().sendWhatsApp("<Root><TOKEN_ID></TOKEN_ID><SEND_TO>911</SEND_TO><BODY_TEXT>x</BODY_TEXT></Root>",
				user("U1")), "COMM_STATUS"));
		assertEquals("E", tag(new SMSComm().sendSMS("<Root><SEND_TO></SEND_TO><BODY_TEXT>x</BODY_TEXT></Root>", "", "", user("U1")),
				"COMM_STATUS"));
		// Stopping GreenMail makes the SMTP connection fail, which sendMail reports as E.
		greenMail.stop();
		assertEquals("E", tag(new EmailComm().sendMail("<Root><SEND_TO>a@example.com</SEND_TO><SUBJECT>s</SUBJECT><BODY_TEXT>x</BODY_TEXT></Root>",
				"", user("U1")), "COMM_STATUS"));
		assertTrue(standIn.received.isEmpty());
	}
}
