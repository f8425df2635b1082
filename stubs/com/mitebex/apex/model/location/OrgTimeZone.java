// Stand-in for the host platform's organization time zone: a time zone the organization offers.
package com.mitebex.apex.model.location;

public class OrgTimeZone {
	private final long id;
	private final TimeZone timeZone;

	public OrgTimeZone(long id, TimeZone timeZone) {
		this.id = id;
		this.timeZone = timeZone;
	}

	public long getId() { return id; }
	public TimeZone getTimeZone() { return timeZone; }
	public String getName() { return timeZone.getName(); }
}
