// Stand-in for the host platform's time zone model: one row of the tz table, with its Java zone rules.
package com.mitebex.apex.model.location;

public class TimeZone {
	private final String name;
	private final java.util.TimeZone zone;

	/** id is a Java zone ID such as "America/Toronto". */
	public TimeZone(String name, String id) {
		this.name = name;
		this.zone = java.util.TimeZone.getTimeZone(id);
	}

	public String getName() { return name; }
	public boolean hasSameRules(java.util.TimeZone other) { return zone.hasSameRules(other); }
	public boolean useDaylightTime() { return zone.useDaylightTime(); }
	public int getRawOffset() { return zone.getRawOffset(); }
}
