// Stand-in for the Kettle engine's environment utility: no environment to set up.
package org.pentaho.di.core.util;

public final class EnvUtil {

	private EnvUtil() {
	}

	public static void environmentInit() {
		// No environment settings to read.
	}
}
