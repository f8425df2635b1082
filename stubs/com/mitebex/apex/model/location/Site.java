// Stand-in for the host platform's site model: one row of the sites table.
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.Status;

public class Site {
	private Long id;
	private final long orgId;
	private String name;
	private String externalKey;
	private boolean externallyOwned;
	private Status status;
	private final Address address = new Address();
	private OrgLanguage language;
	private OrgTimeZone timezone;
	private Double latitude;
	private Double longitude;

	public Site(long orgId) {
		this.orgId = orgId;
	}

	/** Null until the site is saved. */
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public long getOrgId() { return orgId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getExternalKey() { return externalKey; }
	public void setExternalKey(String externalKey) { this.externalKey = externalKey; }
	public boolean isExternallyOwned() { return externallyOwned; }
	public void setExternallyOwned(boolean externallyOwned) { this.externallyOwned = externallyOwned; }
	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }
	public Address getAddress() { return address; }
	public OrgLanguage getLanguage() { return language; }
	public void setLanguage(OrgLanguage language) { this.language = language; }
	public OrgTimeZone getTimezone() { return timezone; }
	public void setTimezone(OrgTimeZone timezone) { this.timezone = timezone; }
	public Double getLatitude() { return latitude; }
	public void setLatitude(Double latitude) { this.latitude = latitude; }
	public Double getLongitude() { return longitude; }
	public void setLongitude(Double longitude) { this.longitude = longitude; }
}
