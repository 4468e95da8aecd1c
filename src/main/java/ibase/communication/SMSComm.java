/*
 * Sends one SMS per SEND_TO number as a form POST through Communication.post and folds the
 * outcomes into one result XML with status S or E.
 */
package ibase.communication;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.net.URLEncoder;

import org.w3c.dom.Document;

public class SMSComm {

	/**
	 * Posts BODY_TEXT to the SMS gateway of the system property sms.gateway.url once for each number
	 * of SEND_TO, as the form fields "to" and "text" followed by each "name=value" pair of
	 * xtraParams ("name=value~~name=value").
	 */
	public String sendSMS(String smsXMLString, String formatCode, String xtraParams, UserInfoBean userInfo) {
		String commErrorMsg = null;
		String sendTo = null;
		String bodyText = null;
		try {
			Document dom = new E12GenericUtility().parseString(smsXMLString);
			sendTo = Communication.tagValue(dom, "SEND_TO");
			bodyText = Communication.tagValue(dom, "BODY_TEXT");
			StringBuilder xtraFields = new StringBuilder();
			// Pairs without "=" are skipped, and each pair splits at its first "=", so "a=b=c"
			// gives the field a with the value "b=c".
			for (String param : E12GenericUtility.checkNull(xtraParams).split("~~")) {
				if (param.indexOf("=") != -1) {
					xtraFields.append("&").append(URLEncoder.encode(param.substring(0, param.indexOf("=")), "UTF-8"))
							.append("=").append(URLEncoder.encode(param.substring(param.indexOf("=") + 1), "UTF-8"));
				}
			}
			for (String number : sendTo.split(",")) {
				// Each number is trimmed, and the same extra fields go with every number.
				String form = "to=" + URLEncoder.encode(number.trim(), "UTF-8") + "&text=" + URLEncoder.encode(bodyText, "UTF-8") + xtraFields;
				String error = Communication.post(System.getProperty("sms.gateway.url"), "application/x-www-form-urlencoded", null, form);
				BaseLogger.log("3", userInfo, null, "SMSComm :sendSMS(): [" + number + "] error [" + error + "]");
				// A non-null return is kept as the error, and a later success does not clear it:
				// for "911,912" with only 911 failing, the status is still E.
				commErrorMsg = error == null ? commErrorMsg : error;
			}
		} catch (Exception e) {
			commErrorMsg = e.toString();
			BaseLogger.log("0", userInfo, null, "SMSComm :sendSMS(): Error " + e);
		}
		return "<ROOT>" + Communication.resultXML("SMS", commErrorMsg == null ? "S" : "E", commErrorMsg, sendTo, null, bodyText, null) + "</ROOT>";
	}
}
