// Stand-in for the host platform's organization language: a language the organization offers.
package com.mitebex.apex.model.location;

public class OrgLanguage {
	private final long id;
	private final Language language;

	public OrgLanguage(long id, Language language) {
		this.id = id;
		this.language = language;
	}

	public long getId() { return id; }
	public Language getLanguage() { return language; }
}
