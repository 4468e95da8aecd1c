/*
 * Posts one JSON text message per SEND_TO number with a Bearer token, and returns a result XML
 * whose status is E if any post reported an error or a step threw.
 */
package ibase.communication;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.util.Map;

import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.ObjectMapper;

public class WhatsAppComm {

	/**
	 * Sends BODY_TEXT as one WhatsApp Cloud API text message to each number of SEND_TO, with
	 * TOKEN_ID as the access token, to the messages address of the system property
	 * whatsapp.messages.url.
	 */
	public String sendWhatsApp(String whatsAppXMLString, UserInfoBean userInfo) {
		String commErrorMsg = null;
		String sendTo = null;
		String bodyText = null;
		try {
			Document dom = new E12GenericUtility().parseString(whatsAppXMLString);
			String tokenId = Communication.tagValue(dom, "TOKEN_ID");
			sendTo = Communication.tagValue(dom, "SEND_TO");
			bodyText = Communication.tagValue(dom, "BODY_TEXT");
			// Read on every call, so a changed property takes effect at once.
			String postUrl = System.getProperty("whatsapp.messages.url");
			ObjectMapper mapper = new ObjectMapper();
			for (String number : sendTo.split(",")) {
				// Jackson serializes the nested maps into the message body; the key order may
				// vary, which JSON readers ignore.
				String message = mapper.writeValueAsString(Map.of("messaging_product", "whatsapp", "to", number.trim(),
						"type", "text", "text", Map.of("body", bodyText)));
				String error = Communication.post(postUrl, "application/json", "Bearer " + tokenId, message);
				BaseLogger.log("3", userInfo, null, "WhatsAppComm :sendWhatsApp(): [" + number + "] error [" + error + "]");
				// Keeps the last non-null error, so one failed number makes the whole result E.
				commErrorMsg = error == null ? commErrorMsg : error;
			}
		} catch (Exception e) {
			commErrorMsg = e.toString();
			BaseLogger.log("0", userInfo, null, "WhatsAppComm :sendWhatsApp(): Error " + e);
		}
		return "<ROOT>" + Communication.resultXML("Whatsapp", commErrorMsg == null ? "S" : "E", commErrorMsg, sendTo, null, bodyText, null) + "</ROOT>";
	}
}
