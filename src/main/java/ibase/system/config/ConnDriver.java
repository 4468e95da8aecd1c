package ibase.system.config;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnDriver {

	/**
	 * Opens the database of the given name. Its JDBC URL, user and password are the system
	 * properties db.<name>.url, db.<name>.user and db.<name>.password.
	 */
	public Connection getConnectDB(String dbName) throws ITMException {
		String url = System.getProperty("db." + dbName + ".url");
		BaseLogger.log("3", null, null, "ConnDriver :getConnectDB(): dbName [" + dbName + "] url [" + url + "]");
		try {
			// An unset user or password becomes "". An unset url makes getConnection fail, and
			// that ends as ITMException.
			return DriverManager.getConnection(url, E12GenericUtility.checkNull(System.getProperty("db." + dbName + ".user")),
					E12GenericUtility.checkNull(System.getProperty("db." + dbName + ".password")));
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
}
