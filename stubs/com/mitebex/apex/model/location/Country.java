// Stand-in for the host platform's country model: one row of the countries table.
package com.mitebex.apex.model.location;

public class Country {
	private final long id;
	private final String countryCode;
	private final String countryCode3Character;
	private final String name;

	public Country(long id, String countryCode, String countryCode3Character, String name) {
		this.id = id;
		this.countryCode = countryCode;
		this.countryCode3Character = countryCode3Character;
		this.name = name;
	}

	public long getId() { return id; }
	public String getCountryCode() { return countryCode; }
	public String getCountryCode3Character() { return countryCode3Character; }
	public String getName() { return name; }
}
