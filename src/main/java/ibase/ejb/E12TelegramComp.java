/*
 * Builds a small XML request (a Root element holding TOKEN_ID, CHAT_ID, BODY_TEXT, SUBJECT and
 * sometimes ATTACH_TEXT, each in CDATA) and hands it to Communication.communicate under the
 * channel name "Telegram". The token comes from the USER_ACC_CHANNEL row of the login user with
 * APP_ID 'TLG_APPVIS', read one column at a time by getColumnValue. The format-driven builder
 * reads its body, subject and attachment from COMM_FORMAT and fills "<Detail1.col>" placeholders
 * from the first Detail1 element of a transaction DOM. The recipient builder turns send-to, copy
 * and blind-copy specs into chat ids, removes empties and duplicates, and generates a PDF report
 * whose expected path becomes the attachment. Each send call overwrites the userInfo field, and
 * several helpers log with or read whatever user was stored last.
 */
package ibase.ejb;

import ibase.communication.Communication;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.MasterDataEJB;
import ibase.webitm.ejb.TransactionEmailTempltEJB;
import ibase.webitm.reports.utility.JasperReportGenerator;
import ibase.webitm.reports.utility.ResourceConstants;
import ibase.webitm.reports.utility.XSDParser;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class E12TelegramComp {
	/**
	 * Set by each sendTelegram overload. getChatIdFromUserCode and domToString log with it, and
	 * the three-argument getChatId reads the login code from it, so that getChatId needs a send to
	 * have run first on this instance.
	 */
	private UserInfoBean userInfo;
	/**
	 * Only the first two send overloads assign this field; the third takes its XML from a
	 * parameter of the same name, which shadows it.
	 */
	String XMLString;
	String message;
	Communication communication;

	/**
	 * Shared by every builder and helper that parses a string into a DOM or serializes a node back
	 * to a string.
	 */
	E12GenericUtility genericUtility = new E12GenericUtility();

	public String sendTelegram() {
		return "";
	}

	/**
	 * Sends a plain text message built from the caller's subject and message. Returns whatever
	 * communicate returns. An exception is logged, never rethrown, and returned as a result
	 * whose COMM_STATUS is "E".
	 */
	public String sendTelegram(String subject, String message, UserInfoBean userInfo) {
		String resultStr = "SEND_SUCCESS";
		try {

			// Stored before building because the builder and the helpers take the user from here
			// or from their own parameter, and both must be the same caller.
			this.userInfo = userInfo;
			this.message = message;

			communication = new Communication();
			// An empty filePath makes the private builder take its text branch, so BODY_TEXT and
			// SUBJECT carry the caller's message and subject.
			XMLString = buildXMLString(this.userInfo, subject, message, "");
			// Whatever string communicate returns is passed back to the caller unchanged; only an
			// exception produces the locally built error result.
			resultStr = communication.communicate("Telegram", XMLString, "", userInfo, "");

			BaseLogger.log("3", userInfo, null, "ResultStr=[" + resultStr + "]");
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in sendTelegramMessage " + e.getMessage());
			resultStr = "<ROOT>" + Communication.resultXML("Telegram", "E", e.toString(), null, null, null, null) + "</ROOT>";
		}
		return resultStr;
	}

	/**
	 * Sends a file reference instead of text: given a non-empty filePath, the private builder puts
	 * it in ATTACH_TEXT with the fixed body "Please download" and subject "Report File". The
	 * boolean only tells this overload apart from the others; its value does not change what is
	 * built. Errors are logged and returned as a result with status "E", as in the other
	 * overloads.
	 */
	public String sendTelegram(String filePath, UserInfoBean userInfo, boolean sendFile) {
		String resultStr = "SEND_SUCCESS";
		try {

			this.userInfo = userInfo;
			// A null or empty filePath becomes "" through checkNull, so the builder falls back to
			// its text branch with an empty subject and body.
			XMLString = buildXMLString(this.userInfo, "", "", filePath);
			communication = new Communication();
			resultStr = communication.communicate("Telegram", XMLString, "", userInfo, "");

			BaseLogger.log("3", userInfo, null, "ResultStr=[" + resultStr + "]");
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in sendTelegramMessage " + e.getMessage());
			// Communication.resultXML builds the entry from the channel name, status "E" and the
			// exception text; the ROOT wrapper is added here.
			resultStr = "<ROOT>" + Communication.resultXML("Telegram", "E", e.toString(), null, null, null, null) + "</ROOT>";
		}
		return resultStr;
	}

	/**
	 * Sends XML the caller has already built, without changing it. The token is masked only in the
	 * log line; the token inside XMLString is sent as given. A failure is returned as a result
	 * whose COMM_STATUS is "E".
	 */
	public String sendTelegram(String XMLString, UserInfoBean userInfo) {
		// Logged before the try, so the masked input is recorded even when the send then fails.
		BaseLogger.log("3", userInfo, null, "E12TelegramComp XMLString=[" + maskToken(XMLString) + "]");
		String resultStr = "SEND_SUCCESS";
		try {

			this.userInfo = userInfo;
			communication = new Communication();
			resultStr = communication.communicate("Telegram", XMLString, "", userInfo, "");

			BaseLogger.log("3", userInfo, null, "ResultStr=[" + resultStr + "]");
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in sendTelegramMessage " + e.getMessage());
			resultStr = "<ROOT>" + Communication.resultXML("Telegram", "E", e.toString(), null, null, null, null) + "</ROOT>";
		}
		return resultStr;
	}

	// hides the bot token before the XML is written to the log
	private static String maskToken(String xml) {
		// The same mask as Communication's log lines, so a TOKEN_ID with or without CDATA is
		// hidden. For example, "<TOKEN_ID><![CDATA[abc]]></TOKEN_ID>" becomes
		// "<TOKEN_ID>****</TOKEN_ID>".
		return Communication.maskToken(xml);
	}

	/**
	 * Builds the request for the two simpler sends. Token and chat id are both read for the login
	 * user, so the message goes to that user's own chat. All lookups happen before anything is
	 * appended, so a failed lookup is logged, swallowed and yields just "<Root></Root>".
	 */
	private String buildXMLString(UserInfoBean userInfo, String subject, String message, String filePath) {
		StringBuilder XMLString = new StringBuilder("<Root>");

		String tblName = "USER_ACC_CHANNEL";
		String tokenId = "";
		String chatId = "";
		String file = E12GenericUtility.checkNull(filePath);
		String transDB = userInfo.getTransDB();
		// The lookups below use the "APPVIS" connection name in place of the value read from
		// userInfo on the line above.
		transDB = "APPVIS";
		try {
			// getColumnValue returns "" when no row matches, so a user without a channel row gets
			// an empty TOKEN_ID and CHAT_ID rather than an error.
			tokenId = getColumnValue("SELECT TOKEN_ID FROM " + tblName + " WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
					userInfo.getLoginCode(), transDB);
			chatId = getColumnValue("SELECT CHANNEL_UUID FROM " + tblName + " WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
					userInfo.getLoginCode(), transDB);
			// Only "****" or an empty string is logged, which shows whether a token was found
			// without writing the token itself.
			BaseLogger.log("3", userInfo, null, "sendTelegramMessage tokenId=[" + (E12GenericUtility.checkNull(tokenId).length() > 0 ? "****" : "") + "]");
			BaseLogger.log("3", userInfo, null, "Got Telegram Chat Id=[" + chatId + "]");
			BaseLogger.log("3", userInfo, null, "Got Telegram Message =[" + message + "]");

			XMLString.append("<TOKEN_ID><![CDATA[").append(tokenId).append("]]></TOKEN_ID>");
			XMLString.append("<CHAT_ID><![CDATA[").append(chatId).append("]]></CHAT_ID>");
			if (!E12GenericUtility.checkNull(filePath).equals("")) {
				BaseLogger.log("3", userInfo, null, "Sendin file to telegram");
				// In the file branch the caller's subject and message are ignored and fixed texts
				// are sent with the file reference.
				XMLString.append("<ATTACH_TEXT><![CDATA[").append(file).append("]]></ATTACH_TEXT>");
				XMLString.append("<BODY_TEXT><![CDATA[Please download]]></BODY_TEXT>");
				XMLString.append("<SUBJECT><![CDATA[Report File]]></SUBJECT>");
			} else {
				XMLString.append("<BODY_TEXT><![CDATA[").append(E12GenericUtility.checkNull(message)).append("]]></BODY_TEXT>");
				XMLString.append("<SUBJECT><![CDATA[").append(E12GenericUtility.checkNull(subject)).append("]]></SUBJECT>");
			}

		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in generateXMLStringForTelegram " + e.getMessage());
		}
		XMLString.append("</Root>");
		BaseLogger.log("3", userInfo, null, "XMLString from generateXMLStringForTelegram ==>" + maskToken(XMLString.toString()));

		return XMLString.toString();
	}

	/**
	 * Builds a request from a COMM_FORMAT row selected by formatCode. transDom is an XML string,
	 * parsed first and used to fill the body's "<Detail1.col>" placeholders; subject and
	 * ATTACH_TEXT are inserted as read. Token and chat id are the login user's. Any exception,
	 * including one from the placeholder fill, is logged and swallowed, and because appends come
	 * after every lookup, it yields "<Root></Root>".
	 */
	public String buildXMLString(UserInfoBean userInfo, String transDom, String formatCode) {
		BaseLogger.log("3", userInfo, null, "in E12TelegramCom buildXMLString");

		StringBuilder XMLString = new StringBuilder("<Root>");

		String tblName = "USER_ACC_CHANNEL";
		String tokenId = "";
		String chatId = "";
		String message = "";
		String subject = "";
		String attachText = "";
		Document currentDom = null;
		String transDB = userInfo.getTransDB();
		transDB = "APPVIS";
		try {

			currentDom = genericUtility.parseString(transDom);
			BaseLogger.log("3", userInfo, null, "sendTelegramMessage currentDom=[" + currentDom + "]");

			tokenId = getColumnValue("SELECT TOKEN_ID FROM " + tblName + " WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
					userInfo.getLoginCode(), transDB);
			chatId = getColumnValue("SELECT CHANNEL_UUID FROM " + tblName + " WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
					userInfo.getLoginCode(), transDB);
			// No format row gives "", which leaves nothing for getFormatedMessageBody to replace.
			message = E12GenericUtility.checkNull(getColumnValue("SELECT BODY_TEXT FROM COMM_FORMAT WHERE COMM_FORMAT = ?", formatCode, transDB));
			message = getFormatedMessageBody(message, currentDom);
			subject = E12GenericUtility.checkNull(getColumnValue("SELECT subject FROM COMM_FORMAT WHERE COMM_FORMAT = ?", formatCode, transDB));
			attachText = E12GenericUtility.checkNull(getColumnValue("SELECT ATTACH_TEXT FROM COMM_FORMAT WHERE COMM_FORMAT = ?", formatCode, transDB));
			BaseLogger.log("3", userInfo, null, "sendTelegramMessage tokenId=[" + (E12GenericUtility.checkNull(tokenId).length() > 0 ? "****" : "") + "]");
			BaseLogger.log("3", userInfo, null, "Got Telegram Chat Id=[" + chatId + "]");
			BaseLogger.log("3", userInfo, null, "Got Telegram Message =[" + message + "]");

			XMLString.append("<TOKEN_ID><![CDATA[").append(tokenId).append("]]></TOKEN_ID>");
			XMLString.append("<CHAT_ID><![CDATA[").append(chatId).append("]]></CHAT_ID>");
			XMLString.append("<BODY_TEXT><![CDATA[").append(E12GenericUtility.checkNull(message)).append("]]></BODY_TEXT>");
			XMLString.append("<SUBJECT><![CDATA[").append(E12GenericUtility.checkNull(subject)).append("]]></SUBJECT>");
			// An ATTACH_TEXT of "x" in either case is left out of the request.
			if (attachText != "" && !attachText.equalsIgnoreCase("x")) {
				XMLString.append("<ATTACH_TEXT><![CDATA[").append(attachText).append("]]></ATTACH_TEXT>");
			}

		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in generateXMLStringForTelegram " + e.getMessage());
		}
		XMLString.append("</Root>");
		BaseLogger.log("3", userInfo, null, "XMLString from generateXMLStringForTelegram ==>" + maskToken(XMLString.toString()));

		return XMLString.toString();
	}

	/**
	 * Builds a request for explicit recipients. It gets a transaction DOM from tranDataStr or by
	 * loading the record by key, resolves sendTo, copyTo and blindCopy into chat ids, joins and
	 * deduplicates them, reads the login user's token and generates a PDF attachment through
	 * getAttachmentPath. Subject and message go in as the caller passes them. Unlike the other
	 * builders it throws ITMException on failure instead of returning partial XML.
	 */
	public String buildXMLString(String objName, UserInfoBean userInfo, String tranDataStr, String sendTo,
			String copyTo, String blindCopy, String tranPKNames, String tranPKValues, String formatCode,
			String subject, String message, String attachmentText, String tranId) throws ITMException {
		StringBuilder XMLString = new StringBuilder("<Root>");
		try {

			// Each pass overwrites currentPkTranDom, so only the DOM from the last key survives
			// the loop; with tranDataStr set, every pass parses the same string. A null
			// tranPKValues throws here and reaches the caller as ITMException.
			String[] pkValues = tranPKValues.split(",");
			Document currentPkTranDom = null;
			for (int pkCount = 0; pkCount < pkValues.length; pkCount++) {
				try {
					if (E12GenericUtility.checkNull(tranDataStr).length() > 0) {
						currentPkTranDom = genericUtility.parseString(tranDataStr);
					} else {
						currentPkTranDom = getCurrentTranDom(pkValues[pkCount], userInfo, objName);
					}
				} catch (Exception e) {
					System.out.println(
							"TransactionEmailTempltEJB.sendMail() Exception tranDataStr : [" + tranDataStr + "]");
					currentPkTranDom = getCurrentTranDom(pkValues[pkCount], userInfo, objName);
				}
			}
			BaseLogger.log("3", userInfo, null, "in E12TelegramCom currentPkTranDom=[" + currentPkTranDom + "]");
			BaseLogger.log("3", userInfo, null, "in E12TelegramCom buildXMLString");

			DBAccessEJB dbAccess = new DBAccessEJB();

			String chatId = "";

			// A "<" anywhere in sendTo sends the whole spec to getChatId, which resolves field
			// references against the DOM; without one, sendTo is read as a plain comma list of
			// user codes.
			if (sendTo.contains("<")) {
				String sendToChatId = getChatId(sendTo, currentPkTranDom, userInfo, dbAccess);
				BaseLogger.log("3", userInfo, null, "from chatId  sendTo=" + sendToChatId);
				chatId = sendToChatId;
			} else {
				// The list round trip rebuilds the comma list with every space removed: " a, b"
				// splits to [" a", " b"], prints as "[ a,  b]" and ends as "a,b".
				String userCodes = Arrays.asList(sendTo.split(",")).toString().replace("[", "").replace("]", "")
						.replace(" ", "");
				chatId = getChatIdFromUserCode(userCodes, dbAccess);
			}
			if (copyTo.contains("<")) {
				String copyToChatId = getChatId(copyTo, currentPkTranDom, userInfo, dbAccess);
				BaseLogger.log("3", userInfo, null, "from chatId  copyTo=" + copyToChatId);
				// Each part is appended after a comma even when it is empty, so chatId can hold
				// entries such as ",," that the loop below drops.
				chatId = chatId + "," + copyToChatId;
			} else {
				String userCodes = Arrays.asList(copyTo.split(",")).toString().replace("[", "").replace("]", "")
						.replace(" ", "");
				chatId = chatId + "," + getChatIdFromUserCode(userCodes, dbAccess);
			}
			if (blindCopy.contains("<")) {
				String blindCopyChatId = getChatId(blindCopy, currentPkTranDom, userInfo, dbAccess);
				BaseLogger.log("3", userInfo, null, "from chatId  blindCopy=" + blindCopyChatId);
				chatId = chatId + "," + blindCopyChatId;
			} else {
				String userCodes = Arrays.asList(blindCopy.split(",")).toString().replace("[", "").replace("]", "")
						.replace(" ", "");
				chatId = chatId + "," + getChatIdFromUserCode(userCodes, dbAccess);
			}

			// drop empty entries and duplicates
			String[] chatIdArray = chatId.split(",");
			// Order of first appearance is kept: "11,,22,11" becomes "11,22". The first id is also
			// put in the set so a later copy of it is skipped.
			StringBuilder allChatId = new StringBuilder();
			HashSet<String> set = new HashSet<String>();
			for (String chId : chatIdArray) {
				if (!chId.equals("")) {
					if (allChatId.length() == 0) {
						set.add(chId);
						allChatId.append(chId);
					} else {
						if (set.add(chId)) {
							allChatId.append("," + chId);
						}
					}
				}
			}
			chatId = allChatId.toString();
			BaseLogger.log("3", userInfo, null, "All Chat Id=" + chatId);

			String tblName = "USER_ACC_CHANNEL";
			String tokenId = "";
			String attachText = "";
			String transDB = userInfo.getTransDB();
			transDB = "APPVIS";

			// The token is the login user's even though the chat ids belong to the recipients.
			tokenId = getColumnValue("SELECT TOKEN_ID FROM " + tblName + " WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
					userInfo.getLoginCode(), transDB);
			BaseLogger.log("3", userInfo, null, "objName bxs:: [" + attachText + "]");
			BaseLogger.log("3", userInfo, null, "attachmentText bxs:: [" + attachmentText + "]");
			BaseLogger.log("3", userInfo, null, "currentPkTranDom bxs:: [" + currentPkTranDom + "]");
			BaseLogger.log("3", userInfo, null, "tranId bxs:: [" + tranId + "]");
			// attachmentText must look like "formNo:fieldName"; getAttachmentPath splits on ":"
			// and fails, as ITMException, when there is no colon or the text is null.
			attachText = getAttachmentPath(objName, attachmentText, userInfo, currentPkTranDom, tranId, "pdf");
			BaseLogger.log("3", userInfo, null, "attachText bxs:: [" + attachText + "]");
			BaseLogger.log("3", userInfo, null, "sendTelegramMessage tokenId=[" + (E12GenericUtility.checkNull(tokenId).length() > 0 ? "****" : "") + "]");
			BaseLogger.log("3", userInfo, null, "Got Telegram Chat Id=[" + chatId + "]");
			BaseLogger.log("3", userInfo, null, "Got Telegram Message =[" + message + "]");

			XMLString.append("<TOKEN_ID><![CDATA[").append(tokenId).append("]]></TOKEN_ID>");
			XMLString.append("<CHAT_ID><![CDATA[").append(chatId).append("]]></CHAT_ID>");
			XMLString.append("<BODY_TEXT><![CDATA[").append(E12GenericUtility.checkNull(message)).append("]]></BODY_TEXT>");
			XMLString.append("<SUBJECT><![CDATA[").append(E12GenericUtility.checkNull(subject)).append("]]></SUBJECT>");
			// An attachment path of "x" in either case is left out, the same rule the format
			// builder uses.
			if (attachText != "" && !attachText.equalsIgnoreCase("x")) {
				XMLString.append("<ATTACH_TEXT><![CDATA[").append(attachText).append("]]></ATTACH_TEXT>");
			}
			XMLString.append("</Root>");
		} catch (ITMException itme) {
			BaseLogger.log("0", userInfo, null, "Exception :TransactionEmailTempltEJB :sendMail :==>");
			throw itme;
		} catch (Exception e) {

			BaseLogger.log("0", userInfo, null, "Exception :TransactionEmailTempltEJB :sendMail :==>");
			throw new ITMException(e);
		}
		BaseLogger.log("3", userInfo, null, "BuildXMLString() XMLString=[" + maskToken(XMLString.toString()) + "]");

		return XMLString.toString();
	}

	/**
	 * Runs the report linked to a form field and returns the path where its output is expected. It
	 * reads the OBJ_LINKS row with LINK_TYPE "5" for objName, form and field, builds report
	 * arguments from the report's argument metadata, the link arguments and the transaction DOM,
	 * and asks JasperReportGenerator to write into "EmailAttachments". The path is built whether
	 * or not createReport succeeded, because that failure is only logged.
	 */
	private String getAttachmentPath(String objName, String attachObjLink,UserInfoBean userInfo,Document currentPkTranDom,String tranId,String attachType) throws ITMException {
		BaseLogger.log("3", userInfo, null, "Inside getAttachmentPath");
		String attachmentPath="";
		PreparedStatement pstmt = null;
		ResultSet rs = null ;
		// This connection uses the user's own transDB rather than "APPVIS", and it is opened
		// before the try, so a failure here leaves getConnection's ITMException as is.
		Connection conn = getConnection(userInfo);
		try {
			String selSql =""; 
			String[] attachFormField = attachObjLink.split(":");
			String formNo= attachFormField[0];
			String formField =attachFormField[1]; 
			String reportFileName = "";
			String linkArgs = "";
			String linkTitle ="";
			selSql = "SELECT TARGET_OBJ_NAME,LINK_ARG,LINK_TITLE FROM OBJ_LINKS WHERE OBJ_NAME = ? AND FORM_NO = ? AND FIELD_NAME = ? AND LINK_TYPE = ?";
			pstmt = conn.prepareStatement(selSql);
			pstmt.setString(1,objName);
			pstmt.setString(2,formNo);
			pstmt.setString(3,formField);
			pstmt.setString(4,"5");
			rs = pstmt.executeQuery();
			// Only the first matching row is used; with none, report name, link arguments and
			// title all stay "".
			if(rs.next()){
				reportFileName = E12GenericUtility.checkNull(rs.getString("TARGET_OBJ_NAME"));
				linkArgs = E12GenericUtility.checkNull(rs.getString("LINK_ARG"));
				linkTitle = E12GenericUtility.checkNull(rs.getString("LINK_TITLE"));
			}

			// For objName "sorder", tranId "S1" and title "Invoice" the name is
			// "sorder_S1_Invoice", giving REPORTDESTINATION/EmailAttachments/sorder_S1_Invoice.pdf
			// once attachType "pdf" is added below.
			String outputFilename = objName + "_"+tranId+"_"+linkTitle;
			XSDParser xsdParser = new XSDParser(reportFileName,userInfo);
			BaseLogger.log("3", userInfo, null, "xsdParser:: [" + xsdParser+ "]");
			String argXmlString = xsdParser.getArgumentMetaDataString();
			BaseLogger.log("3", userInfo, null,"xsdParser.getArgumentMetaDataString():: [" + argXmlString+ "]");
			TransactionEmailTempltEJB transactionEmailTemplateEJB = new TransactionEmailTempltEJB();
			String reportArgString = transactionEmailTemplateEJB.genReportArgStr(reportFileName, attachType,
					argXmlString, currentPkTranDom, linkArgs, userInfo);
			BaseLogger.log("3", userInfo, null, "ReportArgString[" + reportArgString + "]");
			JasperReportGenerator jasperReport = new JasperReportGenerator(userInfo);
			TreeMap<String, String> argMap = jasperReport.createArgMap(reportArgString);
			BaseLogger.log("3", userInfo, null, "reportFileName:::->" + reportFileName);
			BaseLogger.log("3", userInfo, null, "xsdParser:::->" + xsdParser);
			BaseLogger.log("3", userInfo, null, "outputFilename:::->" + outputFilename);
			// Throwable is caught, Errors included, so a failed report still lets the method
			// return the expected path.
			try {
				jasperReport.createReport(reportFileName, argMap, xsdParser, "EmailAttachments",outputFilename);
			} catch (Throwable exp) {
				BaseLogger.log("0", null, null,"Exception in createReport" );
				exp.printStackTrace();
			}
			BaseLogger.log("3", userInfo, null,"b attachmentPath TransactionEmailTempltEJB:::->" + attachmentPath);
			attachmentPath = ResourceConstants.REPORTDESTINATION+
			File.separator + "EmailAttachments" + File.separator + 
			outputFilename + "." + attachType;
			BaseLogger.log("3", userInfo, null,"a attachmentPath TransactionEmailTempltEJB:::->" + attachmentPath);
			// Resources are closed here and set to null so the finally block skips them; when an
			// exception interrupts the try, the finally block closes whatever is still open.
			if (rs !=null){
				rs.close();
				rs = null;
			}
			if (pstmt !=null)	{  
				pstmt.close();
				pstmt = null;
			}
			if (conn !=null)	{  
				conn.close();
				conn = null;
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}finally {
			try {
				if (rs !=null){
					rs.close();
					rs = null;
				}

				if (pstmt !=null)	{  
					pstmt.close();
					pstmt = null;
				}
				if (conn !=null)	{  
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
			}
		}    
		BaseLogger.log("3", userInfo, null,"attachmentPath TransactionEmailTempltEJB:::->" + attachmentPath); 
		return attachmentPath;
	}
	
	/**
	 * Looks up each non-empty code's chat id in order and joins them with commas, keeping
	 * duplicates. A code with no row is appended as an empty entry only after the list is
	 * non-empty: codes "a,b" where only a has id "11" give "11,", while only b having "22" gives
	 * "22". Any failure is logged with the userInfo field and returns "", losing ids already
	 * found.
	 */
	private String getChatIdFromUserCode(String userCode, DBAccessEJB dbAccess) {
		try {
			StringBuilder allChatId = new StringBuilder();
			String[] userArray = userCode.split(",");
			
			for (String code : userArray) {
				if (!code.equals("")) {
					String chatId = E12GenericUtility
							.checkNull(
									getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
											code, "APPVIS"));
					if (allChatId.length() == 0) {
						allChatId.append(chatId);
					} else {

						allChatId.append("," + chatId);
					}
				}
			}
			return allChatId.toString();
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null,
					"getChatIdFromUserCode() Error=[" + e.getMessage() + "]");
		}
		return "";	
	}
	
	/**
	 * Resolves a comma-separated recipient spec against the first Detail1 of tranDom.
	 * "<Detail1.col>" entries take that column's text as a user code; "{(type)col}" and
	 * "[(type)col]" entries go to getAddressValue, which already returns a chat id; any other
	 * entry is taken as a literal user code. Collected codes without "@" are then looked up in
	 * USER_ACC_CHANNEL and appended. All errors become ITMException.
	 */
	private String getChatId(String sendToFlds, Document tranDom, UserInfoBean userInfo, DBAccessEJB dbAccess)
			throws ITMException {
		String userCodes = "";
		String chatId = "";
		NodeList detailNodeList = null;
		Node detailNode = null;
		Document detailDom = null;
		String userCodeFldArr[] = sendToFlds.split(",");
		String currentAddrFld = "";
		String currentAddrVal = "";
		String currentAddrFldFull = "";
		String findStr = "<Detail1.";
		String entityType = "";

		try {
			detailNodeList = tranDom.getElementsByTagName("Detail1");
			detailNode = detailNodeList.item(0);

			// Detail1 is serialized and reparsed as its own document, so the tag lookups below
			// only match inside that first Detail1.
			detailDom = genericUtility.parseString(genericUtility.serializeDom(detailNode));

			for (int fldIndex = 0; fldIndex < userCodeFldArr.length; fldIndex++) {
				currentAddrVal = "";
				currentAddrFldFull = userCodeFldArr[fldIndex];

				if (currentAddrFldFull.startsWith(findStr)) {
					// "<Detail1." is nine characters, so "<Detail1.emp_code>" gives "emp_code",
					// the text between it and the last ">".
					currentAddrFld = currentAddrFldFull.substring(findStr.length(),
							currentAddrFldFull.lastIndexOf(">"));
					BaseLogger.log("3", userInfo, null, currentAddrFld);
					// A missing element, or one with no child node, leaves currentAddrVal "", so
					// that field adds no user code.
					if (detailDom.getElementsByTagName(currentAddrFld).item(0) == null)
						;
					else if (detailDom.getElementsByTagName(currentAddrFld).item(0).getFirstChild() == null)
						;
					else
						currentAddrVal = detailDom.getElementsByTagName(currentAddrFld).item(0).getFirstChild()
								.getNodeValue();
				} else {
					if (currentAddrFldFull.startsWith("{")) {
						entityType = "";
						// An entry of just "{" has no second character and throws here; one
						// without "(" right after the brace adds nothing. For "{(T)col}"
						// entityType is "T" and the field is "col".
						if (currentAddrFldFull.charAt(1) == '(') {
							entityType = currentAddrFldFull.substring(currentAddrFldFull.indexOf("(") + 1,
									currentAddrFldFull.indexOf(")"));
							currentAddrFld = currentAddrFldFull.substring(currentAddrFldFull.indexOf(")") + 1,
									currentAddrFldFull.indexOf("}"));
							BaseLogger.log("3", userInfo, null, "entityType=" + entityType);
							BaseLogger.log("3", userInfo, null, "currentAddrFld=" + currentAddrFld);

							// getAddressValue already returns a chat id, not a user code, so it
							// goes straight into chatId instead of the user codes looked up below.
							chatId = chatId + "," + getAddressValue(entityType, currentAddrFld, tranDom, userInfo);
							BaseLogger.log("3", userInfo, null, "currentAddrVal=" + currentAddrVal);
						}
					} else if (currentAddrFldFull.startsWith("[")) {
						entityType = "";
						if (currentAddrFldFull.charAt(1) == '(') {
							entityType = currentAddrFldFull.substring(currentAddrFldFull.indexOf("(") + 1,
									currentAddrFldFull.indexOf(")"));
							currentAddrFld = currentAddrFldFull.substring(currentAddrFldFull.indexOf(")") + 1,
									currentAddrFldFull.indexOf("]"));
							BaseLogger.log("3", userInfo, null, "entityType=" + entityType);
							BaseLogger.log("3", userInfo, null, "currentAddrFld=" + currentAddrFld);

							// chatId starts as "", so the first address value leaves a leading
							// comma, as in ",42"; the caller's dedup loop drops that empty entry.
							chatId = chatId + "," + getAddressValue(entityType, currentAddrFld, tranDom, userInfo);
							BaseLogger.log("3", userInfo, null, "currentAddrVal=" + currentAddrVal);
						}
					} else {
						currentAddrVal = currentAddrFldFull;
					}
				}
				// Each kept value is followed by a comma, so userCodes ends with one; split drops
				// that trailing empty string.
				if (currentAddrVal != null && currentAddrVal.length() > 0)
					userCodes = userCodes + currentAddrVal + ",";
			}

			// With no codes collected, split returns a single empty string, which is still looked
			// up below as USER_ID "".
			String[] users = userCodes.split(",");
			String transDB = "APPVIS";
			for (int userIndex = 0; userIndex < users.length; userIndex++) {
				// Values containing "@" get no chat id lookup and add nothing.
				if (!users[userIndex].contains("@")) {
					String chid = E12GenericUtility
							.checkNull(
									getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
											users[userIndex], transDB));
					if (chatId.equals("")) {
						chatId = chid;
					} else {
						chatId =  chatId+","+chid;
					}
				}
			}

			return chatId;
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	/**
	 * Reads argName's text from the first Detail1 and returns the chat id of the user with that
	 * code, or "" when that user has no channel row. A missing or empty column leaves the code ""
	 * and that empty code is looked up as is. Failures are logged and rethrown as ITMException.
	 */
	private String getAddressValue(String entityType, String argName, Document tranDom, UserInfoBean userInfo)
			throws ITMException {
		String chatId = "";
		NodeList detailNodeList = null;
		Node detailNode = null;
		Document detailDom = null;
		String whereFieldValue = "";
		try {
			detailNodeList = tranDom.getElementsByTagName("Detail1");
			detailNode = detailNodeList.item(0);

			detailDom = genericUtility.parseString(genericUtility.serializeDom(detailNode));

			BaseLogger.log("3", userInfo, null, "genericUtility.serializeDom(detailDom):"
					+ genericUtility.serializeDom(detailDom));
			BaseLogger.log("3", userInfo, null, "AgrName:" + argName);
			if (detailDom.getElementsByTagName(argName) == null)
				;
			else if (detailDom.getElementsByTagName(argName).item(0) == null)
				;
			else if (detailDom.getElementsByTagName(argName).item(0).getFirstChild() == null)
				;
			else
				whereFieldValue = detailDom.getElementsByTagName(argName).item(0).getFirstChild().getNodeValue();
			BaseLogger.log("3", userInfo, null, "getAddressValue()whereFieldValue =[" + whereFieldValue);
			chatId = getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
					whereFieldValue, "APPVIS");
			BaseLogger.log("3", userInfo, null, "getAddressValue()chatId =[" + chatId);
		} catch (Exception e) {
			BaseLogger.log("3", userInfo, null, "Error in getAddressValue()" + e.getMessage());
			throw new ITMException(e);
		}

		return chatId;
	}
	
	/**
	 * Reads SEND_TO, COPY_TO and BLIND_COPY from the COMM_FORMAT row and looks each whole value up
	 * as one USER_ID, so a comma list there only matches a user whose code is that entire string.
	 * Non-empty ids are joined; an empty SEND_TO id with copy id "7" gives ",7". If the joined ids
	 * contain "<", the login user's chat id from the userInfo field replaces them. Errors are
	 * logged and whatever was gathered is returned.
	 */
	private String getChatId(String transDB, DBAccessEJB dbAccess, String formatCode) {
		String chatId = "";
		try {
			String sendTo = E12GenericUtility
					.checkNull(getColumnValue("SELECT SEND_TO FROM COMM_FORMAT WHERE COMM_FORMAT = ?", formatCode, transDB));
			String copyTo = E12GenericUtility
					.checkNull(getColumnValue("SELECT COPY_TO FROM COMM_FORMAT WHERE comm_format = ?", formatCode, transDB));
			String blindCopy = E12GenericUtility
					.checkNull(getColumnValue("SELECT BLIND_COPY FROM COMM_FORMAT WHERE comm_format = ?", formatCode, transDB));

			String sentTochatId = E12GenericUtility
					.checkNull(getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
							sendTo, transDB));
			String copyTochatId = E12GenericUtility
					.checkNull(getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
							copyTo, transDB));
			String blindCopychatId = E12GenericUtility
					.checkNull(getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
							blindCopy, transDB));
			if (!sentTochatId.equals("")) {
				chatId = sentTochatId;
			}
			if (!copyTochatId.equals("")) {
				chatId = chatId + "," + copyTochatId;
			}
			if (!blindCopychatId.equals("")) {
				chatId = chatId + "," + blindCopychatId;
			}
			if (chatId.contains("<")) {
				chatId = getColumnValue("SELECT CHANNEL_UUID FROM USER_ACC_CHANNEL WHERE USER_ID = ? AND APP_ID = 'TLG_APPVIS'",
						userInfo.getLoginCode(), transDB);
			}
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "getChatId() Error=[" + e.getMessage() + "]");
		}
		BaseLogger.log("0", userInfo, null, "getChatId() chatId=[" + chatId + "]");
		return chatId;
	}

	/**
	 * Replaces each "<Detail1.col>" in bodyTextData, left to right, with the trimmed text of col
	 * from the first Detail1 of tranDom; a missing or empty column becomes "". Example: "Hi
	 * <Detail1.name>!" with name " Ann " finds the placeholder at 3, replaces it with "Ann" and
	 * continues at 6, giving "Hi Ann!". A null body is returned as null.
	 */
	private String getFormatedMessageBody(String bodyTextData, Document tranDom) throws ITMException {
		NodeList detailNodeList = null;
		Node detailNode = null;
		Document detailDom = null;
		String findStr = "<Detail1.";
		String colFullName = "";
		String colName = "";
		String currColVal = "";
		int currentIndex = 0;
		int nextSearchIndex = 0;
		try {

			BaseLogger.log("3", null, null, "Telegram Message tranDome:"
					+ genericUtility.parseString(genericUtility.serializeDom(tranDom)));
			BaseLogger.log("3", null, null, "Telegram Message bodyTextData:" + bodyTextData);
			BaseLogger.log("3", null, null, "Telegram Message tranDom string:" + domToString(tranDom));
			BaseLogger.log("3", null, null, "Telegram Message findStr string:" + findStr);
			detailNodeList = tranDom.getElementsByTagName("Detail1");

			if (bodyTextData == null) {
			} else {
				detailNode = detailNodeList.item(0);
				detailDom = genericUtility.parseString(genericUtility.serializeDom(detailNode));
				BaseLogger.log("3", null, null, "detaildom: " + detailDom);
				while ((bodyTextData.indexOf(findStr, nextSearchIndex)) != -1) {
					BaseLogger.log("3", null, null, nextSearchIndex);
					currColVal = "";
					currentIndex = bodyTextData.indexOf(findStr, nextSearchIndex);
					String firstPart = bodyTextData.substring(0, currentIndex);
					String lastPart = bodyTextData.substring(currentIndex, bodyTextData.length());
					// The placeholder ends at the first ">" after it. Without one, indexOf gives
					// -1, colFullName becomes "" and the colName substring below throws, which
					// ends as ITMException.
					colFullName = lastPart.substring(0, lastPart.indexOf(">") + 1);
					BaseLogger.log("3", null, null, "Telegram Message colFullName:" + colFullName);
					colName = colFullName.substring(findStr.length(), colFullName.lastIndexOf(">"));
					BaseLogger.log("3", null, null, "telegram Message colName:" + colName);
					if (detailDom.getElementsByTagName(colName).item(0) == null)
						;
					else if (detailDom.getElementsByTagName(colName).item(0).getFirstChild() == null)
						;
					else
						currColVal = detailDom.getElementsByTagName(colName).item(0).getFirstChild().getNodeValue();

					// Both are quoted, so colFullName and currColVal are taken literally, "$" and "\"
					// included. Only the first occurrence inside lastPart is replaced.
					bodyTextData = firstPart + lastPart.replaceFirst(Pattern.quote(colFullName), Matcher.quoteReplacement(currColVal.trim()));
					// The search continues after the inserted trimmed text, so a value that itself
					// contains "<Detail1." is not expanded again.
					nextSearchIndex = currentIndex + currColVal.trim().length();
					BaseLogger.log("3", null, null, "bodyTextData for Telegram message=" + bodyTextData);
				}
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Error in getFormatedMessageBody()=" + e.getMessage());
			throw new ITMException(e);
		}
		BaseLogger.log("3", null, null, "getFormatedMessageBody bodyTextData:" + bodyTextData);
		return bodyTextData;
	}

	/**
	 * Works like getFormatedMessageBody but for a body whose brackets are escaped, such as
	 * "<Detail1.col&gt;", where only the closing bracket is the entity. Unlike the first version,
	 * it inserts values without trimming them.
	 */
	private String getFormatedMessageBody2(String bodyTextData, Document tranDom) throws ITMException {
		NodeList detailNodeList = null;
		Node detailNode = null;
		Document detailDom = null;
		String findStr = "<Detail1.";
		String colFullName = "";
		String colName = "";
		String currColVal = "";
		int currentIndex = 0;
		int nextSearchIndex = 0;
		try {

			BaseLogger.log("3", null, null, "Telegram Message tranDome:"
					+ genericUtility.parseString(genericUtility.serializeDom(tranDom)));
			BaseLogger.log("3", null, null, "Telegram Message bodyTextData:" + bodyTextData);
			BaseLogger.log("3", null, null, "Telegram Message tranDom string:" + domToString(tranDom));
			BaseLogger.log("3", null, null, "Telegram Message findStr string:" + findStr);
			detailNodeList = tranDom.getElementsByTagName("Detail1");

			if (bodyTextData == null) {
			} else {
				detailNode = detailNodeList.item(0);
				detailDom = genericUtility.parseString(genericUtility.serializeDom(detailNode));
				BaseLogger.log("3", null, null, "detaildom: " + detailDom);
				while ((bodyTextData.indexOf(findStr, nextSearchIndex)) != -1) {
					BaseLogger.log("3", null, null, nextSearchIndex);
					currColVal = "";
					currentIndex = bodyTextData.indexOf(findStr, nextSearchIndex);
					String firstPart = bodyTextData.substring(0, currentIndex);
					String lastPart = bodyTextData.substring(currentIndex, bodyTextData.length());
					// Adding 4 keeps the whole "&gt;" entity inside colFullName.
					colFullName = lastPart.substring(0, lastPart.indexOf("&gt;") + 4);
					BaseLogger.log("3", null, null, "Telegram Message colFullName:" + colFullName);
					colName = colFullName.substring(findStr.length(), colFullName.lastIndexOf("&gt;"));
					BaseLogger.log("3", null, null, "telegram Message colName:" + colName);
					if (detailDom.getElementsByTagName(colName).item(0) == null)
						;
					else if (detailDom.getElementsByTagName(colName).item(0).getFirstChild() == null)
						;
					else
						currColVal = detailDom.getElementsByTagName(colName).item(0).getFirstChild().getNodeValue();
					// Values are inserted untrimmed, so the search resumes after the full value
					// length: "Dear <Detail1.name&gt;" with name "Bo" gives "Dear Bo" and resumes
					// at 7.
					bodyTextData = firstPart + lastPart.replaceFirst(Pattern.quote(colFullName), Matcher.quoteReplacement(currColVal));

					nextSearchIndex = currentIndex + currColVal.length();
					BaseLogger.log("3", null, null, "bodyTextData for Telegram message=" + bodyTextData);
				}
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Error in getFormatedMessageBody()=" + e.getMessage());
			throw new ITMException(e);
		}
		BaseLogger.log("3", null, null, "getFormatedMessageBody bodyTextData:" + bodyTextData);
		return bodyTextData;
	}

	/**
	 * Serializes a DOM with the transformer's defaults except for the XML declaration, which is
	 * left out; here it only feeds log lines. A failure is logged and "" is returned.
	 */
	private String domToString(Document dom) {
		String xmlStr = "";
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StringWriter stringWriter = new StringWriter();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(dom), new StreamResult(stringWriter));
			xmlStr = stringWriter.toString();
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "domToString() Error=[" + e.getMessage() + "]");
		}
		BaseLogger.log("3", null, null, "domToString() xmlStr:" + xmlStr);
		return xmlStr;
	}

	/**
	 * Loads the record for objName keyed by pkValues as XML through MasterDataEJB and parses it. A
	 * load failure is wrapped in ITMException; the parse runs after the try.
	 */
	private Document getCurrentTranDom(String pkValues, UserInfoBean userInfo, String objName) throws ITMException {
		String tranXml = "";
		try {
			MasterDataEJB masterDataEJB = new MasterDataEJB();

			tranXml = masterDataEJB.getXMLFromDBForBrow(objName, "1", "2", pkValues, null, null, userInfo);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
		return genericUtility.parseString(tranXml);
	}
	/**
	 * Runs a one-parameter query on its own connection for transDB and returns the first column of
	 * the first row, with null turned into "" by checkNull; no row also gives "". Every call opens
	 * and closes a separate connection, so a builder making several lookups uses several
	 * connections in turn. Query errors become ITMException; errors while closing are ignored.
	 */
	private String getColumnValue(String selSql, String keyValue, String transDB) throws ITMException {
		String value = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = new ConnDriver().getConnectDB(transDB);
			pstmt = conn.prepareStatement(selSql);
			pstmt.setString(1, keyValue);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				value = E12GenericUtility.checkNull(rs.getString(1));
			}
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Opens a connection for the user's own transDB; the caller owns it and must close it, as
	 * getAttachmentPath does in both its try and finally blocks.
	 */
	private Connection getConnection(UserInfoBean userInfo) throws ITMException {
		ConnDriver connDriver =null;
		Connection conn = null;
		String transDB = userInfo.getTransDB();
		
		try {
			connDriver = new ConnDriver();
			if(userInfo != null){
				transDB = userInfo.getTransDB();
			}
			conn = connDriver.getConnectDB(transDB);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
		return conn;
	}
}
