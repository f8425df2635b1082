// Stand-in for the host platform's organization service: loads an organization with its sites and choices.
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class OrganizationService {
	private final JdbcTemplate template;

	public OrganizationService(JdbcTemplate template) {
		this.template = template;
	}

	public Organization fetchOrganization(long orgId) {
		long id = template.queryForObject("SELECT org_id FROM orgs WHERE org_id = ?", Long.class, orgId);
		Map<Long, Country> countries = new LinkedHashMap<>();
		template.query("SELECT country_id, country_code, country_code3, name FROM countries ORDER BY country_id",
				rs -> {
					countries.put(rs.getLong(1), new Country(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)));
				});
		Map<Long, OrgLanguage> languages = new LinkedHashMap<>();
		template.query("SELECT ol.org_lang_id, l.locale, l.name FROM org_langs ol JOIN langs l ON l.lang_id = ol.lang_id "
				+ "WHERE ol.org_id = ? ORDER BY ol.org_lang_id", rs -> {
					languages.put(rs.getLong(1), new OrgLanguage(rs.getLong(1), new Language(rs.getString(2), rs.getString(3))));
				}, id);
		Map<Long, OrgTimeZone> timeZones = new LinkedHashMap<>();
		template.query("SELECT ot.org_tz_id, t.name, t.id FROM org_tz ot JOIN tz t ON t.tz_id = ot.tz_id "
				+ "WHERE ot.org_id = ? ORDER BY ot.org_tz_id", rs -> {
					timeZones.put(rs.getLong(1), new OrgTimeZone(rs.getLong(1), new TimeZone(rs.getString(2), rs.getString(3))));
				}, id);
		List<Site> sites = template.query("SELECT " + SiteService.SITE_COLUMNS + " FROM sites WHERE org_id = ? ORDER BY site_id",
				(rs, rowNum) -> {
					Site site = SiteService.mapSite(rs);
					site.getAddress().setCountry(countries.get(rs.getObject("country_id", Long.class)));
					site.setLanguage(languages.get(rs.getObject("org_lang_id", Long.class)));
					site.setTimezone(timeZones.get(rs.getObject("org_tz_id", Long.class)));
					return site;
				}, id);
		return new Organization(id, sites, countries.values(), languages.values(), timeZones.values());
	}
}
