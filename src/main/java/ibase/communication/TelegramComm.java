/*
 * Sends one message to each chat listed in a request XML through the Telegram Bot API and answers
 * with a result XML. sendTelegramMessage parses the request, joins SUBJECT and BODY_TEXT into the
 * message, splits CHAT_ID on commas and reads an optional file path from ATTACH_TEXT. For every
 * chat id it posts either a multipart sendDocument request carrying that file or a form-encoded
 * sendMessage request, recording a failure rather than stopping. The reply is a ROOT element
 * holding the tags appended during parsing followed by Communication.resultXML, and the bot token
 * is masked wherever a URL or exception text is logged.
 */
package ibase.communication;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;

public class TelegramComm {
	
	protected String sendTelegramMessage(String telegramXMLString, UserInfoBean userInfo) throws IOException, InterruptedException {
		// The reply is built in order: the channel tag, then BODY_TEXT and ATTACHMENT as they are
		// read, then the shared result tags after the sends.
		StringBuffer retString = new StringBuffer();
		boolean isError = false;
		retString.append("<ROOT>");
		retString.append("<COMMUNICATION_TYPE><![CDATA[Telegram]]></COMMUNICATION_TYPE>");
		BaseLogger.log("3",null,null,"TelegramXMLString: "+Communication.maskToken(telegramXMLString));
		String POST_URL="https://api.telegram.org/";
		final String apiUrl = System.getProperty("telegram.api.url", POST_URL);
		String chatId = null;
		String message = null;
		// Stays "" when no attachment path is read, which makes messageType "text" below.
		String document="";
		String messageType=null;
		String params="";
		String telegramToken=null;
		ArrayList<String> chatID=new ArrayList<String>();

		String commType = "Telegram";
		String commStatus = null;
		// Each failed send overwrites this, so after several failures it holds the last one's
		// reason.
		String commErrorMsg = null;
		try {
			E12GenericUtility utility = new E12GenericUtility();
			final Document dom = utility.parseString(telegramXMLString);
			// TOKEN_ID here and CHAT_ID below are read without checks: if either tag is absent or
			// empty, item(0) or getFirstChild is null and the NullPointerException goes to the
			// outer catch, so nothing is sent and the status is E.
			String tokenId = dom.getElementsByTagName("TOKEN_ID").item(0).getFirstChild().getNodeValue();
			BaseLogger.log("3",null,null,"SendTelegram :: POST result TOKEN_ID: " 
					+ (tokenId == null ? null : "****"));
			BaseLogger.log("3",null,null,"SendTelegram :: POST result SUBJECT: " 
					+ Communication.tagValue(dom, "SUBJECT"));
			BaseLogger.log("3",null,null,"SendTelegram :: POST result BODY_TEXT: " 
					+ Communication.tagValue(dom, "BODY_TEXT"));
			BaseLogger.log("3",null,null,"SendTelegram :: POST result CHAT_ID: " 
					+ dom.getElementsByTagName("CHAT_ID").item(0).getFirstChild().getNodeValue());
			if (dom.getElementsByTagName("TOKEN_ID") != null && dom.getElementsByTagName("TOKEN_ID").item(0) != null) {
				telegramToken = dom.getElementsByTagName("TOKEN_ID").item(0).getFirstChild().getNodeValue();
				
			}
			if (dom.getElementsByTagName("SUBJECT") != null && dom.getElementsByTagName("SUBJECT").item(0) != null) {				
				// An empty SUBJECT tag has no first child, so it throws here and also ends in the
				// outer catch.
				message = "" + dom.getElementsByTagName("SUBJECT").item(0).getFirstChild().getNodeValue();	
			}
			if (dom.getElementsByTagName("BODY_TEXT") != null && dom.getElementsByTagName("BODY_TEXT").item(0) != null) {
				String bodyText = dom.getElementsByTagName("BODY_TEXT").item(0).getFirstChild().getNodeValue();
				
				// With both tags the message is the subject, a blank line, then the body: SUBJECT
				// "Alert" and BODY_TEXT "Disk full" give "Alert\n\nDisk full". With only
				// BODY_TEXT, the body is used alone, and the reply's BODY_TEXT holds this joined
				// text.
				if(message != null) {
					message += "\n\n"+ bodyText;
				}else
					message = bodyText;
				retString.append("<BODY_TEXT><![CDATA["+message+"]]></BODY_TEXT>");
			}
			if (dom.getElementsByTagName("CHAT_ID" )!= null && dom.getElementsByTagName("CHAT_ID").item(0) != null) {
				chatId = dom.getElementsByTagName("CHAT_ID").item(0).getFirstChild().getNodeValue();
				
				// A list such as "111,222" becomes two chat ids, 111 and 222; the parts are not
				// trimmed, so "111, 222" keeps the space in " 222".
				if(chatId.indexOf(",") == -1) {
					chatID.add(chatId);
				}else {
					String[] chatIDs = chatId.split(",");
					chatID = new ArrayList<String>(Arrays.asList(chatIDs));
					
				}				
			}
			// A failure while reading ATTACH_TEXT, such as an empty tag, is logged and recorded as
			// a null ATTACHMENT; document keeps "" so the text send is used.
			try{
			  if (dom.getElementsByTagName("ATTACH_TEXT") != null && dom.getElementsByTagName("ATTACH_TEXT").item(0) != null) {
							BaseLogger.log("3",null,null,"SendTelegram :: POST result telegramToken:  Kiran 2" 
									+ dom.getElementsByTagName("ATTACH_TEXT").item(0).getFirstChild().getNodeValue());
							document = dom.getElementsByTagName("ATTACH_TEXT").item(0).getFirstChild().getNodeValue();
							
							retString.append("<ATTACHMENT><![CDATA["+document+"]]></ATTACHMENT>");
						}
			  }catch (final Exception ex) {
				  BaseLogger.log("3",null,null,"SendTelegram :getTelegramURI: Exception: " + ex);
			  retString.append("<ATTACHMENT><![CDATA[null]]></ATTACHMENT>");
			    }
			// Any attachment path read makes this "document", whether or not the file exists.
			messageType =  "".equals(document)?"text":"document";
			BaseLogger.log("3",null,null,"SendTelegram :: POST result telegramToken: " + (telegramToken == null ? null : "****"));
			BaseLogger.log("3",null,null,"SendTelegram :: POST result document: "+document);
			BaseLogger.log("3",null,null,"SendTelegram :: POST result message: "+message);
			BaseLogger.log("3",null,null,"SendTelegram :: POST result chatId: "+chatId);
			BaseLogger.log("3",null,null,"SendTelegram :: POST result messageType: "+messageType);
				// Each chat id gets its own request; a failed one sets isError and later successes
				// never clear it, so one failure makes the whole reply E.
				for (String tChatId : chatID) {
					if (messageType.equalsIgnoreCase("document") && document != null) {
						
						
						// The token is part of the URL path, which is why every logged URL and
						// exception text passes through maskToken.
						POST_URL = apiUrl+"bot"+telegramToken+"/sendDocument";	
						try {
							String lineEnd = "\r\n";
							String twoHyphens = "--";
							String boundary = "--------------------------";
							
							BaseLogger.log("3",null,null,"POST_URL= for sending Document" + maskToken(POST_URL, telegramToken)); 
							BaseLogger.log("3",null,null,"POST_URL= for sending Document file path" + document); 
							// The file's existence is only logged; when it is missing,
							// FileInputStream throws and the catch below marks this chat id as
							// failed.
							File file = new File(document);
							if (file.exists()) {
								BaseLogger.log("3",null,null,"FIle exit to send");
							}
							else {
								BaseLogger.log("3",null,null,"FIle not exit to send");
							}
							
							BaseLogger.log("3",null,null,"Sending new code with boundary-------------"); 
							  // Define the URL to which you want to send the POST request
					         URL url = new URL(POST_URL);

					         // Create a connection to the URL
					         HttpURLConnection con = (HttpURLConnection) url.openConnection();

					         // Set the request method to POST
					         con.setRequestMethod("POST");

					         // Set the request headers
					         con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

					         // Create the form data
					         String formData = twoHyphens + boundary + lineEnd
					                 + "Content-Disposition: form-data; name=\"chat_id\"\r\n"
					                 + lineEnd + tChatId + lineEnd
					                 + twoHyphens + boundary + lineEnd
					                 + "Content-Disposition: form-data; name=\"document\"; filename=\"" + file.getName() + "\"" + lineEnd
					                 + "Content-Type: application/pdf" + lineEnd + lineEnd;

					         // Read the file data into a byte array
					         byte[] formDataBytes = formData.getBytes("UTF-8");
					         // The whole file is held in memory as one array sized by
					         // file.length().
					         byte[] fileBytes = new byte[(int) file.length()];
					         FileInputStream fileInputStream = new FileInputStream(file);
					         fileInputStream.read(fileBytes);
					         fileInputStream.close();

					         // Append the file data to the form data
					         String end = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
					         byte[] endBytes = end.getBytes("UTF-8");
					         // The body is the part headers, the raw file bytes and the closing
					         // boundary laid end to end: with a 150-byte header and a 4000-byte
					         // file, the file starts at offset 150 and the closing boundary at
					         // 4150. The part is labelled application/pdf whatever the file is.
					         byte[] requestBytes = new byte[formDataBytes.length + fileBytes.length + endBytes.length];
					         System.arraycopy(formDataBytes, 0, requestBytes, 0, formDataBytes.length);
					         System.arraycopy(fileBytes, 0, requestBytes, formDataBytes.length, fileBytes.length);
					         System.arraycopy(endBytes, 0, requestBytes, formDataBytes.length + fileBytes.length, endBytes.length);

					         // Write the request body to the connection's output stream
					         con.setDoOutput(true);
					         OutputStream outputStream = con.getOutputStream();
					         outputStream.write(requestBytes);
					         outputStream.flush();
					         outputStream.close();

					         // Get the response code and response body from the connection's input stream
					         int responseCode = con.getResponseCode();
					         // getInputStream throws for status 400 and above, so those failures
					         // reach the catch with the exception text as the error message; the
					         // check below covers the remaining non-200 codes.
					         BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					         String inputLine;
					         StringBuffer response = new StringBuffer();

					         while ((inputLine = in.readLine()) != null) {
					             response.append(inputLine);
					         }
					         in.close();
					         BaseLogger.log("3",null,null,"file Send response=" + response.toString());
					         BaseLogger.log("3",null,null,"File send Response=" + response.toString()); // print the response
					         if(responseCode != HttpURLConnection.HTTP_OK) { 
					    			BaseLogger.log("3",null,null,"SendTelegram :: POST request not worked");
					    			isError = true;
					    			commErrorMsg = "Post Request Failed";
					    		} 
					         
						}catch(Exception e) {
							// A failure for this chat id is recorded and the loop goes on with the
							// next one; the exception text is masked because it can include the
							// URL with the token.
							BaseLogger.log("3",null,null,"SendTelegram :: POST request not worked"+ maskToken(e.toString(), telegramToken));
							isError = true;
							commErrorMsg = maskToken(e.toString(), telegramToken);
							 e.printStackTrace();
							  BaseLogger.log("3",null,null,"error in sending telegram==>"+maskToken(e.getMessage(), telegramToken));
						}
						
					}else {
						POST_URL = apiUrl + "bot" + telegramToken + "/sendMessage";
					     	// Only the message is URL-encoded (UTF-8, so a space becomes +); the
					     	// chat id goes in as given. When neither SUBJECT nor BODY_TEXT was
					     	// present, message is null, so encode throws outside the inner try and
					     	// the outer catch ends the loop, leaving later chat ids unsent.
					     	params="chat_id="+tChatId+"&text="+URLEncoder.encode(message, "UTF-8");
					     	BaseLogger.log("3",null,null,"POST_URL= for sending Text" + maskToken(POST_URL, telegramToken)); 
						
					   try {
							   URL url = new URL(POST_URL);
							   HttpURLConnection con = (HttpURLConnection)
									   url.openConnection(); con.setRequestMethod("POST");
									    con.setDoOutput(true);
									    OutputStream os = con.getOutputStream();
									    os.write(params.getBytes());
									    os.flush();
									    os.close(); int responseCode = con.getResponseCode();
									    BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream()));
									    String inputLine = ""; StringBuffer response = new StringBuffer(); 
									    while ((inputLine = in.readLine()) != null) { 
										  response.append(inputLine); } in.close(); 
										  BaseLogger.log("3",null,null,"response from telegram"+ response.toString()); 
										  if(responseCode != HttpURLConnection.HTTP_OK) { 
									    			BaseLogger.log("3",null,null,"SendTelegram :: POST request not worked");
									    			isError = true;
									    			commErrorMsg = "Post Request Failed";
									    		} } 
										  catch (Exception e) { 
										  isError = true;
									 	  commErrorMsg = maskToken(e.toString(), telegramToken);
										  e.printStackTrace(); 
										  BaseLogger.log("3",null,null,"error in sending telegram==>"+maskToken(e.getMessage(), telegramToken));
										  }
					  }
					             
					BaseLogger.log("3",null,null,"SendTelegram :: POST URL :: "+maskToken(POST_URL, telegramToken));
				}					
		} catch (final Exception ex) {
			// Parsing errors, missing required tags and a null message end up here; sends already
			// made for earlier chat ids stand, and the reason is taken from the exception text.
			isError = true;
			commErrorMsg = ex.toString();
			BaseLogger.log("3",null,null,"SendTelegram Error::" + ex);
		}
		
			commStatus = !isError?"S":"E";
		// COMM_TO carries the CHAT_ID text as received, comma list included. Subject and
		// attachment are passed as null, and chatId or message also appear as "null" when a
		// failure came before they were set.
		retString.append(Communication.resultXML(commType, commStatus, commErrorMsg, chatId, null, message, null));
		retString.append("</ROOT>");
		
		BaseLogger.log("3",null,null,"SendTelegram: response String: "+retString.toString());
		return retString.toString();
	}

	// keeps the bot token out of logged URLs
	private static String maskToken(String text, String token) {
		// A null or empty token leaves the text unchanged; otherwise every occurrence of the token
		// is replaced.
		if (text == null || token == null || token.isEmpty()) {
			return text;
		}
		return text.replace(token, "****");
	}
	
}
