/*
 * Builds the argument string for a report from a transaction. Each argument that the report
 * declares is filled from the transaction's Detail1 fields, either through an explicit link or by
 * a matching name.
 */
package ibase.webitm.ejb;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransactionEmailTempltEJB {

	/**
	 * Gives each argument of argXmlString the text of the Detail1 field that linkArgs
	 * ("param=field~~param=field") maps it to, else of the field of its own name, adds OUTPUT_TYPE,
	 * and returns "name=value~~...~~OUTPUT_TYPE=attachType". A field missing from tranDom gives "".
	 */
	public String genReportArgStr(String reportFileName, String attachType, String argXmlString, Document tranDom,
			String linkArgs, UserInfoBean userInfo) throws ITMException {
		StringBuilder reportArgStr = new StringBuilder();
		HashMap<String, String> linkArgMap = new HashMap<String, String>();
		for (String linkArg : E12GenericUtility.checkNull(linkArgs).split("~~")) {
			if (linkArg.indexOf("=") != -1) {
				// Names and fields are trimmed; a parameter given twice keeps its last mapping.
				linkArgMap.put(linkArg.substring(0, linkArg.indexOf("=")).trim(), linkArg.substring(linkArg.indexOf("=") + 1).trim());
			}
		}
		try {
			// Only the first Detail1 is read; without one, detail is null and the lookup below
			// fails as ITMException.
			Element detail = (Element) tranDom.getElementsByTagName("Detail1").item(0);
			NodeList argList = new E12GenericUtility().parseString(argXmlString).getElementsByTagName("Argument");
			for (int argCtr = 0; argCtr < argList.getLength(); argCtr++) {
				String argName = ((Element) argList.item(argCtr)).getAttribute("name");
				String fieldName = linkArgMap.containsKey(argName) ? linkArgMap.get(argName) : argName;
				// getElementsByTagName searches all descendants of Detail1, and the first match
				// wins.
				Node field = detail.getElementsByTagName(fieldName).item(0);
				// Example: the argument sale_order, no links and a Detail1 holding SO101, with
				// attachType pdf, give "sale_order=SO101~~OUTPUT_TYPE=pdf".
				reportArgStr.append(argName).append("=").append(field == null ? "" : field.getTextContent().trim()).append("~~");
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
		reportArgStr.append("OUTPUT_TYPE=").append(attachType);
		BaseLogger.log("3", userInfo, null, "TransactionEmailTempltEJB :genReportArgStr(): [" + reportFileName + "] args [" + reportArgStr + "]");
		return reportArgStr.toString();
	}
}
