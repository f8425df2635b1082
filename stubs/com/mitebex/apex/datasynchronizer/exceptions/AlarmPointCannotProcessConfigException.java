// Stand-in for the host platform's DataSync configuration error: an upload or configuration cannot be processed.
package com.mitebex.apex.datasynchronizer.exceptions;

public class AlarmPointCannotProcessConfigException extends Exception {
	public AlarmPointCannotProcessConfigException(String message) {
		super(message);
	}
}
