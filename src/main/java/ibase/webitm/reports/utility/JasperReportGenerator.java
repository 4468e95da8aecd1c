/*
 * Fills a compiled report with string parameters and rows from the user's transaction database,
 * and exports it as a PDF file. createArgMap turns the "~~" string from genReportArgStr into the
 * parameter map that createReport takes.
 */
package ibase.webitm.reports.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

public class JasperReportGenerator {
	/**
	 * Held for the transaction database name and for logging.
	 */
	private UserInfoBean userInfo;

	public JasperReportGenerator(UserInfoBean userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Parses "name=value~~name=value" into a map of names to values.
	 */
	public TreeMap<String, String> createArgMap(String argString) {
		TreeMap<String, String> argMap = new TreeMap<String, String>();
		for (String arg : argString.split("~~")) {
			if (arg.indexOf("=") != -1) {
				// Splits at the first "="; a repeated name keeps its last value, and entries
				// without "=" are dropped.
				argMap.put(arg.substring(0, arg.indexOf("=")), arg.substring(arg.indexOf("=") + 1));
			}
		}
		return argMap;
	}

	/**
	 * Fills the report with argMap as its parameters and the user's transDB as its data source, and
	 * writes it to REPORTDESTINATION/folderName/outputFilename.<OUTPUT_TYPE>. Only "pdf" is produced.
	 */
	public void createReport(String reportFileName, TreeMap<String, String> argMap, XSDParser xsdParser, String folderName,
			String outputFilename) throws ITMException {
		// With no OUTPUT_TYPE the report defaults to pdf.
		String outputType = argMap.containsKey("OUTPUT_TYPE") ? argMap.get("OUTPUT_TYPE") : "pdf";
		File folder = new File(ResourceConstants.REPORTDESTINATION, folderName);
		Connection conn = null;
		try {
			// Checked before any folder or connection is made, so an unsupported type leaves
			// nothing behind; the check ignores case, but the file extension keeps the case it was
			// given.
			if (!"pdf".equalsIgnoreCase(outputType)) {
				throw new IllegalArgumentException("Report type [" + outputType + "] is not supported");
			}
			folder.mkdirs();
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			// The copy widens the values to Object as fillReport requires; every parameter reaches
			// the report as a String.
			JasperPrint jasperPrint = JasperFillManager.fillReport(xsdParser.getJasperReport(), new HashMap<String, Object>(argMap), conn);
			String outputFile = new File(folder, outputFilename + "." + outputType).getPath();
			JasperExportManager.exportReportToPdfFile(jasperPrint, outputFile);
			BaseLogger.log("3", userInfo, null, "JasperReportGenerator :createReport(): [" + reportFileName + "] written to [" + outputFile + "]");
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
