package ibase.webitm.reports.utility;

/**
 * REPORTDESTINATION is read once, when this class loads. Changing report.destination afterwards
 * has no effect.
 */
public class ResourceConstants {
	/** The folder generated reports are written under: the system property report.destination. */
	public static final String REPORTDESTINATION = System.getProperty("report.destination", "reports");
}
