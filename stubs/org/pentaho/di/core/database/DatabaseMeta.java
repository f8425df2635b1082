// Stand-in for the Kettle engine's database connection: a named connection and its JDBC URL.
package org.pentaho.di.core.database;

import org.pentaho.di.core.exception.KettleException;

public class DatabaseMeta {
	private final String name;
	private final String type;
	private final String access;
	private final String host;
	private final String database;
	private final String port;
	private final String username;
	private final String password;

	public DatabaseMeta(String name, String type, String access, String host, String database, String port,
			String username, String password) {
		this.name = name;
		this.type = type;
		this.access = access;
		this.host = host;
		this.database = database;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getName() { return name; }
	public String getAccessTypeDesc() { return access; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }

	public String getURL() throws KettleException {
		if ("POSTGRESQL".equalsIgnoreCase(type)) {
			return "jdbc:postgresql://" + host + ":" + port + "/" + database;
		}
		if ("ORACLE".equalsIgnoreCase(type)) {
			return "jdbc:oracle:thin:@" + host + ":" + port + ":" + database;
		}
		// Only PostgreSQL and Oracle URLs are built here and any other type throws, unlike Kettle,
		// which builds URLs for many database types.
		throw new KettleException("Database type not supported: " + type);
	}
}
