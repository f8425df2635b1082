// Stand-in for the Kettle engine's run result: the log text of a transformation run.
package org.pentaho.di.core;

public class Result {
	private final String logText;

	public Result(String logText) {
		this.logText = logText;
	}

	public String getLogText() {
		return logText;
	}
}
