import ibase.communication.Communication;
import ibase.ejb.E12TelegramComp;
import ibase.utility.UserInfoBean;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import stubs.ChannelStandIn;

/**
 * Back end as a caller uses it: two H2 databases (APPVIS and the user's TRANS), the channel
 * stand-in and a GreenMail SMTP server on this machine, then every job once.
 */
public class Example {

	/** Starts the stand-in, points every setting at this machine and loads the example data. */
	public static ChannelStandIn setUp() throws Exception {
		ChannelStandIn standIn = new ChannelStandIn();
		System.setProperty("telegram.api.url", standIn.url());
		System.setProperty("whatsapp.messages.url", standIn.url() + "whatsapp/messages");
		System.setProperty("sms.gateway.url", standIn.url() + "sms");
		System.setProperty("report.source", "example");
		// Must be set before ResourceConstants is first loaded, because REPORTDESTINATION reads
		// this property once in its static initializer.
		System.setProperty("report.destination", Files.createTempDirectory("reports").toString());
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("mail.from", "erp@example.com");
		for (String db : new String[] { "APPVIS", "TRANS" }) {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes,
			// so ConnDriver later reaches the loaded data through the same URL.
			System.setProperty("db." + db + ".url", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
			try (Connection conn = DriverManager.getConnection(System.getProperty("db." + db + ".url"))) {
				conn.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
				// A file path, not a classpath one, so the data scripts example/appvis.sql and
				// example/trans.sql are found relative to the working directory.
				conn.createStatement().execute("RUNSCRIPT FROM 'example/" + db.toLowerCase() + ".sql'");
			}
		}
		return standIn;
	}

	public static void main(String[] args) throws Exception {
		ChannelStandIn standIn = setUp();
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.start();
		// The finally block stops both servers even when a step throws.
		try {
		UserInfoBean userInfo = new UserInfoBean();
		userInfo.setLoginCode("U1");
		// MasterDataEJB and JasperReportGenerator open the database named here, which resolves to
		// the db.TRANS.url set in setUp.
		userInfo.setTransDB("TRANS");
		E12TelegramComp telegram = new E12TelegramComp();

		System.out.println("1 text:      " + telegram.sendTelegram("Hello", "Your order is booked", userInfo));
		System.out.println("2 document:  " + telegram.sendTelegram("example/sorder_report.jrxml", userInfo, true));
		System.out.println("3 two chats: " + telegram.sendTelegram("<Root><TOKEN_ID><![CDATA[TOKEN-U1]]></TOKEN_ID><CHAT_ID><![CDATA[1001,1002]]></CHAT_ID>"
				+ "<SUBJECT><![CDATA[Notice]]></SUBJECT><BODY_TEXT><![CDATA[Stock is updated]]></BODY_TEXT></Root>", userInfo));
		String tranData = "<Root><Detail1><sale_order>SO101</sale_order><cust_name>Acme Traders</cust_name>"
				+ "<emp_code>E7</emp_code><approver>A9</approver></Detail1></Root>";
		String template = telegram.buildXMLString(userInfo, tranData, "SO_READY");
		// Masks TOKEN- values so the printed request shows no token.
		System.out.println("4 template:  " + template.replaceAll("TOKEN-\\w+", "****"));
		System.out.println("4 sent:      " + telegram.sendTelegram(template, userInfo));
		// The second pass gives no transaction data; the label tells the two results apart.
		for (String given : new String[] { tranData, "" }) {
			String request = telegram.buildXMLString("sorder", userInfo, given, "U1,U2", "<Detail1.emp_code>,{(EMP)approver}", "",
					"sale_order", "SO101", "", "Sale order SO101", "Invoice attached", "1:sale_order", "SO101");
			System.out.println("5 " + (given.isEmpty() ? "by key:    " : "given:     ") + telegram.sendTelegram(request, userInfo));
		}
		// This is where the report step above writes its PDF, so the email below needs that step
		// to have run first.
		String pdf = System.getProperty("report.destination") + "/EmailAttachments/sorder_SO101_INV.pdf";
		Communication communication = new Communication();
		System.out.println("6 email:     " + communication.communicate("Email", "<Root><SEND_TO>a@example.com,b@example.com</SEND_TO>"
				+ "<SUBJECT>Invoice SO101</SUBJECT><BODY_TEXT>Please find the invoice.</BODY_TEXT><ATTACH_TEXT>" + pdf + "</ATTACH_TEXT></Root>",
				"", userInfo, ""));
		communication.communicate("Whatsapp", "<Root><TOKEN_ID>WA-TOKEN</TOKEN_ID><SEND_TO>919800000001,919800000002</SEND_TO>"
				+ "<BODY_TEXT>Order SO101 is dispatched</BODY_TEXT></Root>", "", userInfo, "");
		communication.communicate("SMS", "<Root><SEND_TO>919800000001</SEND_TO><BODY_TEXT>OTP 4711</BODY_TEXT></Root>", "", userInfo, "");

		System.out.println("\nThe stand-in received:");
		standIn.received.forEach(message -> System.out.println("  " + message));
		System.out.println("GreenMail received:");
		for (String address : new String[] { "a@example.com", "b@example.com" }) {
			// Index 0 takes the first mail for each address; body part 1 is the attachment because
			// EmailComm adds the text part first.
			MimeMessage mail = greenMail.getReceivedMessagesForDomain(address)[0];
			System.out.println("  " + address + ": " + mail.getSubject() + ", attachment "
					+ ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		}
		System.out.println("Report " + pdf + ":\n" + new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1));
		} finally {
			greenMail.stop();
			standIn.stop();
		}
	}
}
