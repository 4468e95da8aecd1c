package ibase.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CommonDBAccessEJB {

	/**
	 * Returns the first column of the first row of "SELECT columnName FROM tableName WHERE
	 * whereCondition" in the database transDB; no row gives "". An empty whereCondition selects
	 * without a WHERE.
	 */
	public String getDBColumnValue(String tableName, String columnName, String whereCondition, String transDB) throws ITMException {
		String value = "";
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// All three pieces go into the SQL text as given. whereCondition must already be SQL, with
		// its literals quoted.
		String sql = "SELECT " + columnName + " FROM " + tableName
				+ (E12GenericUtility.checkNull(whereCondition).length() > 0 ? " WHERE " + whereCondition : "");
		BaseLogger.log("3", null, null, "CommonDBAccessEJB :getDBColumnValue(): sql [" + sql + "]");
		try {
			conn = new ConnDriver().getConnectDB(transDB);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				// A NULL column value also gives "", so "" does not tell a missing row from a NULL
				// value.
				value = E12GenericUtility.checkNull(rs.getString(1));
			}
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			// Errors on close are ignored, so they can't replace the value or the exception
			// already raised.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return value;
	}
}
