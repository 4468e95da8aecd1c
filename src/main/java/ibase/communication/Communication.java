/*
 * Routes a notification request to a sender chosen by its channel name, and holds the static
 * helpers that senders share. The Telegram sender in this package calls tagValue and maskToken
 * while logging, and calls resultXML to build its reply, so the trailing tags of that reply come
 * from here. maskToken is applied before request XML reaches the log, so TOKEN_ID contents are not
 * written out.
 */
package ibase.communication;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Communication {
	/**
	 * The channel name is matched ignoring case, so "telegram" and "TELEGRAM" both reach the
	 * Telegram branch. Only the Email and Telegram branches put their reply into the returned
	 * string; the WhatsApp and SMS branches and an unknown name return "". formateCode is used
	 * only by the SMS branch.
	 */
	public String communicate(final String Communication_type, final String XMLString, final String infoType, final UserInfoBean userInfo, String formateCode) throws Exception {
		BaseLogger.log("3",null,null," Telegram Communication Type :: sendNotification() : " + Communication_type);
		BaseLogger.log("3", null, null, " Telegram Communication Type :: userINFO() : " + userInfo);
		BaseLogger.log("3",null,null,"XMLString: "+maskToken(XMLString));
		
		String returnStr = "";

		if ("Email".equalsIgnoreCase(Communication_type)) {
			EmailComm email = new EmailComm();
			returnStr = email.sendMail(XMLString, infoType, userInfo);
		} else if("Telegram".equalsIgnoreCase(Communication_type)) {
			TelegramComm telegram= new TelegramComm();
			returnStr=telegram.sendTelegramMessage(XMLString,userInfo);
			BaseLogger.log("3",null,null," Telegram XMLString :: sendNotification() : " + maskToken(XMLString));
			
		} else if("Whatsapp".equalsIgnoreCase(Communication_type)) {
			WhatsAppComm whatsapp = new WhatsAppComm();
			whatsapp.sendWhatsApp(XMLString, userInfo);
			BaseLogger.log("3",null,null," Whatsapp XMLString :: sendNotification() : " + maskToken(XMLString));
			
		}else if("SMS".equalsIgnoreCase(Communication_type)) {
			SMSComm sms= new SMSComm();
			String userId=userInfo.getLoginCode();
			// The SMS sender gets the login code twice, as loginCode and loginEmpCode, joined by
			// "~~"; a login code of U1 gives "loginCode=U1~~loginEmpCode=U1".
			String xtraParams = "loginCode=" + userId + "~~loginEmpCode=" +userId;
			sms.sendSMS(XMLString,formateCode,xtraParams,userInfo);
			BaseLogger.log("3",null,null," Telegram XMLString :: sendNotification() : " + XMLString);
		} else {
			BaseLogger.log("3",null,null,"Unknown Communication Request Request!!");
		}
		
		return returnStr;
	}

	/**
	 * Reads two counts with getDBColumnValue and parses each as an int, giving false when the
	 * first is less than or equal to the second. Any exception from the lookup or the parsing is
	 * caught and leaves the result true.
	 */
	private boolean verifyLimit(final String appId, final String tranDB) {

		BaseLogger.log("3", null, null, "Communication :verifyLimit(): - Verify Limit executed");
		BaseLogger.log("3", null, null, "Communication :verifyLimit(): -appId: " + appId);
		BaseLogger.log("3", null, null, "Communication :verifyLimit(): tranDB: " + tranDB);

		boolean isAvailable = true;
		CommonDBAccessEJB dbAccess = new CommonDBAccessEJB();
		try {
			final int maxLimit = Integer
					.parseInt(E12GenericUtility.checkNull(dbAccess.getDBColumnValue("", "Count(maxDayLimit)", "", tranDB)));
			final int sentMessageCount = Integer
					.parseInt(E12GenericUtility.checkNull(dbAccess.getDBColumnValue("", "Count(maxDayLimit)", "", tranDB)));

			if (maxLimit <= sentMessageCount) {
				isAvailable = false;
			}

		} catch (Exception ex) {
		}

		return isAvailable;
	}

	// the text of the first tag of that name, "" when there is none
	static String tagValue(Document dom, String tagName) {
		Node node = dom.getElementsByTagName(tagName).item(0);
		// getTextContent joins the text of every descendant, so CDATA content and text inside
		// nested tags come back as one string.
		return node == null ? "" : node.getTextContent();
	}

	// posts body to postUrl; gives null when it is accepted, else the reason it was not
	static String post(String postUrl, String contentType, String authorization, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(postUrl).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		if (authorization != null) {
			con.setRequestProperty("Authorization", authorization);
		}
		OutputStream os = con.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		// getResponseCode sends the written body and waits for the reply; any code but 200 counts
		// as a failure, so a 201 Created reply gives "Post Request Failed: 201 Created".
		int responseCode = con.getResponseCode();
		return responseCode == HttpURLConnection.HTTP_OK ? null : "Post Request Failed: " + responseCode + " " + con.getResponseMessage();
	}

	// hides the token of a request before it is written to the log
	public static String maskToken(String xml) {
		// (?s) lets the match span line breaks and the lazy .*? stops at the nearest closing tag,
		// so two TOKEN_ID elements are masked one by one without swallowing the text between them.
		return xml == null ? null : xml.replaceAll("(?s)<TOKEN_ID>.*?</TOKEN_ID>", "<TOKEN_ID>****</TOKEN_ID>");
	}

	// the part of the result XML that every channel gives after its own tags
	public static String resultXML(String commType, String commStatus, String commErrorMsg, String commTo, String commSubject,
			String commBody, String attachment) {
		// Values go into CDATA sections as given, and string concatenation writes a null argument
		// as the text "null", which is what the Telegram reply shows for subject and attachment.
		return "<COMM_TYPE><![CDATA[" + commType + "]]></COMM_TYPE>"
				+ "<COMM_STATUS><![CDATA[" + commStatus + "]]></COMM_STATUS>"
				+ "<COMM_ERROR_MESSAGE><![CDATA[" + commErrorMsg + "]]></COMM_ERROR_MESSAGE>"
				+ "<COMM_TO><![CDATA[" + commTo + "]]></COMM_TO>"
				+ "<COMM_SUBJECT><![CDATA[" + commSubject + "]]></COMM_SUBJECT>"
				+ "<COMM_BODY><![CDATA[" + commBody + "]]></COMM_BODY>"
				+ "<ATTACHMENT><![CDATA[" + attachment + "]]></ATTACHMENT>";
	}
}
