// Stand-in for the Kettle engine's environment: the engine needs no set-up.
package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

public final class KettleEnvironment {

	private KettleEnvironment() {
	}

	public static void init() throws KettleException {
		// No plugins or settings to load.
	}
}
