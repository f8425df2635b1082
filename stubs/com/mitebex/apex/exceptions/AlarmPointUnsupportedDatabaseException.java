// Stand-in for the host platform's unsupported-database error: the JDBC URL names no supported database.
package com.mitebex.apex.exceptions;

public class AlarmPointUnsupportedDatabaseException extends RuntimeException {
	public AlarmPointUnsupportedDatabaseException(String message) {
		super(message);
	}
}
