/*
 * Compiles a report source once per instance and describes its user parameters as XML for building
 * argument strings.
 */
package ibase.webitm.reports.utility;

import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.File;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Loads the report named reportFileName: the file reportFileName.jrxml in the folder that the system
 * property report.source names, compiled.
 */
public class XSDParser {
	private JasperReport jasperReport;

	public XSDParser(String reportFileName, UserInfoBean userInfo) throws ITMException {
		// Without report.source the folder is "reports"; ".jrxml" is appended to the name, so
		// callers pass it without an extension.
		String sourceFile = System.getProperty("report.source", "reports") + File.separator + reportFileName + ".jrxml";
		BaseLogger.log("3", userInfo, null, "XSDParser : compiling [" + sourceFile + "]");
		try {
			// Compilation errors and a missing file both surface as ITMException from the
			// constructor.
			jasperReport = JasperCompileManager.compileReport(sourceFile);
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	public JasperReport getJasperReport() {
		return jasperReport;
	}

	/**
	 * Lists the report's own parameters as "<Arguments><Argument name="..." type="..."/>...</Arguments>".
	 */
	public String getArgumentMetaDataString() {
		StringBuilder argXml = new StringBuilder("<Arguments>");
		for (JRParameter parameter : jasperReport.getParameters()) {
			// Skips the parameters JasperReports defines itself and those not marked for
			// prompting, leaving only the ones a caller must supply.
			if (!parameter.isSystemDefined() && parameter.isForPrompting()) {
				argXml.append("<Argument name=\"").append(parameter.getName()).append("\" type=\"")
						.append(parameter.getValueClassName()).append("\"/>");
			}
		}
		return argXml.append("</Arguments>").toString();
	}
}
