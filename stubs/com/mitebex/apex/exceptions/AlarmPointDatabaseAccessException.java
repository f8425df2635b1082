// Stand-in for the host platform's database access error: wraps an SQLException unchecked.
package com.mitebex.apex.exceptions;

import java.sql.SQLException;

public class AlarmPointDatabaseAccessException extends RuntimeException {
	public AlarmPointDatabaseAccessException(SQLException cause) {
		super(cause);
	}
}
