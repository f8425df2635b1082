// Stand-in for the host platform's list of supported databases: tells them apart by JDBC URL.
package com.mitebex.apex.database;

import com.mitebex.apex.exceptions.AlarmPointUnsupportedDatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

public enum AlarmPointSupportedDBMS {
	ORACLE("jdbc:oracle:", "ORACLE"),
	POSTGRES("jdbc:postgresql:", "POSTGRESQL");

	private final String urlPrefix;
	private final String driverKeyword;

	AlarmPointSupportedDBMS(String urlPrefix, String driverKeyword) {
		this.urlPrefix = urlPrefix;
		this.driverKeyword = driverKeyword;
	}

	public static AlarmPointSupportedDBMS getDBType(String url) {
		for (AlarmPointSupportedDBMS dbms : values()) {
			if (url != null && url.startsWith(dbms.urlPrefix)) {
				return dbms;
			}
		}
		throw new AlarmPointUnsupportedDatabaseException("Database not supported: " + url);
	}

	public static AlarmPointSupportedDBMS getDBType(Connection connection) throws SQLException {
		return getDBType(connection.getMetaData().getURL());
	}

	/** The database type name of the Kettle engine. */
	public String getDriverKeyword() {
		return driverKeyword;
	}
}
