// Stand-in for the host platform's string helpers: the emptiness test.
package com.mitebex.foundation.utility;

public final class StringUtility {

	private StringUtility() {
	}

	/** True for null, empty or blank text. */
	public static boolean isEmptyString(String value) {
		return value == null || value.isBlank();
	}
}
