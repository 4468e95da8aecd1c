package ibase.communication;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

public class Communication {
	public String communicate(final String Communication_type, final String XMLString, final String infoType, final UserInfoBean userInfo, String formateCode) throws Exception {
		BaseLogger.log("3",null,null," Telegram Communication Type :: sendNotification() : " + Communication_type);
		BaseLogger.log("3", null, null, " Telegram Communication Type :: userINFO() : " + userInfo);
		BaseLogger.log("3",null,null,"XMLString: "+XMLString);
		
		String returnStr = "";

		if ("Email".equalsIgnoreCase(Communication_type)) {
			EmailComm email = new EmailComm();
			returnStr = email.sendMail(XMLString, infoType, userInfo);
		} else if("Telegram".equalsIgnoreCase(Communication_type)) {
			TelegramComm telegram= new TelegramComm();
			returnStr=telegram.sendTelegramMessage(XMLString,userInfo);
			BaseLogger.log("3",null,null," Telegram XMLString :: sendNotification() : " + XMLString);
			
		} else if("Whatsapp".equalsIgnoreCase(Communication_type)) {
			WhatsAppComm whatsapp = new WhatsAppComm();
			whatsapp.sendWhatsApp(XMLString, userInfo);
			BaseLogger.log("3",null,null," Whatsapp XMLString :: sendNotification() : " + XMLString);
			
		}else if("SMS".equalsIgnoreCase(Communication_type)) {
			SMSComm sms= new SMSComm();
			String userId=userInfo.getLoginCode();
			String xtraParams = "loginCode=" + userId + "~~loginEmpCode" +userId;
			sms.sendSMS(XMLString,formateCode,xtraParams,userInfo);
			BaseLogger.log("3",null,null," Telegram XMLString :: sendNotification() : " + XMLString);
		} else {
			BaseLogger.log("3",null,null,"Unknown Communication Request Request!!");
		}
		
		return returnStr;
	}

	private boolean verifyLimit(final String appId, final String tranDB) {

		BaseLogger.log("3", null, null, "Communication :verifyLimit(): - Verify Limit executed");
		BaseLogger.log("3", null, null, "Communication :verifyLimit(): -appId: " + appId);
		BaseLogger.log("3", null, null, "Communication :verifyLimit(): tranDB: " + tranDB);

		boolean isAvailable = true;
		CommonDBAccessEJB genUtility = new CommonDBAccessEJB();
		try {
			final int maxLimit = Integer
					.parseInt(E12GenericUtility.checkNull(genUtility.getDBColumnValue("", "Count(maxDayLimit)", "", tranDB)));
			final int sentMessageCount = Integer
					.parseInt(E12GenericUtility.checkNull(genUtility.getDBColumnValue("", "Count(maxDayLimit)", "", tranDB)));

			if (maxLimit <= sentMessageCount) {
				isAvailable = false;
			}

		} catch (Exception ex) {
		}

		return isAvailable;
	}

}
