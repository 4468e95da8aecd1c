/*
 * Turns one database row into the XML form that the transaction code reads. It finds the table's
 * primary key through JDBC metadata, selects the row whose key equals the given value with a bound
 * parameter, and writes every column as a lower-case element under Root/Detail{formNo}.
 */
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MasterDataEJB {

	/**
	 * Reads the row of the table objName whose primary key equals keyValue from the user's
	 * transDB, and returns it as "<Root><Detail{formNo}><column>value</column>...</Detail{formNo}></Root>"
	 * with lower-case column names. No such row gives a Detail with no columns.
	 */
	public String getXMLFromDBForBrow(String objName, String formNo, String browType, String keyValue, String keyName,
			String whereClause, UserInfoBean userInfo) throws ITMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		E12GenericUtility genericUtility = new E12GenericUtility();
		try {
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			DatabaseMetaData dbMeta = conn.getMetaData();
			// Matches the case in which the database stores identifiers so the metadata lookup
			// finds the table; in H2, which stores upper case, "sorder" becomes "SORDER".
			String tableName = dbMeta.storesUpperCaseIdentifiers() ? objName.toUpperCase() : objName.toLowerCase();
			String pkColumn = "";
			rs = dbMeta.getPrimaryKeys(null, null, tableName);
			// Only the first key column is used, so a composite key is matched on one column
			// alone.
			if (rs.next()) {
				pkColumn = rs.getString("COLUMN_NAME");
			}
			// Closed here because rs is reassigned below and the finally block closes only the
			// last result set.
			rs.close();
			BaseLogger.log("3", userInfo, null, "MasterDataEJB :getXMLFromDBForBrow(): table [" + tableName + "] key [" + pkColumn + "]");

			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = dom.createElement("Root");
			Element detail = dom.createElement("Detail" + formNo);
			dom.appendChild(root).appendChild(detail);
			// When no primary key is found, pkColumn stays empty and the statement cannot be
			// prepared, which surfaces as ITMException.
			pstmt = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE " + pkColumn + " = ?");
			pstmt.setString(1, keyValue);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				ResultSetMetaData rsMeta = rs.getMetaData();
				for (int col = 1; col <= rsMeta.getColumnCount(); col++) {
					Element column = dom.createElement(rsMeta.getColumnName(col).toLowerCase());
					// A null column value becomes an empty element.
					column.setTextContent(E12GenericUtility.checkNull(rs.getString(col)));
					detail.appendChild(column);
				}
			}
			return genericUtility.serializeDom(dom);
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
	}
}
