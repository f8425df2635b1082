// Stand-in for the host platform's language model: one row of the langs table.
package com.mitebex.apex.model.location;

public class Language {
	private final String locale;
	private final String name;

	public Language(String locale, String name) {
		this.locale = locale;
		this.name = name;
	}

	public String getLocale() { return locale; }
	public String getName() { return name; }
}
