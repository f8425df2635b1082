// Stand-in for the host platform's organization model: an organization with its sites and choices.
package com.mitebex.apex.model.location;

import java.util.Collection;

public class Organization {
	private final long id;
	private final Collection<Site> sites;
	private final Collection<Country> countries;
	private final Collection<OrgLanguage> orgLanguages;
	private final Collection<OrgTimeZone> orgTimeZones;

	public Organization(long id, Collection<Site> sites, Collection<Country> countries,
			Collection<OrgLanguage> orgLanguages, Collection<OrgTimeZone> orgTimeZones) {
		this.id = id;
		this.sites = sites;
		this.countries = countries;
		this.orgLanguages = orgLanguages;
		this.orgTimeZones = orgTimeZones;
	}

	public long getId() { return id; }
	public Collection<Site> getSites() { return sites; }
	public Collection<Country> getCountries() { return countries; }
	public Collection<OrgLanguage> getOrgLanguages() { return orgLanguages; }
	public Collection<OrgTimeZone> getOrgTimeZones() { return orgTimeZones; }
}
