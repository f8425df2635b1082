// Stand-in for the host platform's site service: reads and writes the sites table.
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Address;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;

public class SiteService {
	static final String SITE_COLUMNS = "site_id, org_id, name, sync_external_key, status, is_externally_owned, "
			+ "address_line_1, address_line_2, city_name, region_name, mail_code, country_id, org_lang_id, org_tz_id, "
			+ "latitude, longitude";
	private static final String SITE_VALUES = "org_id = ?, name = ?, sync_external_key = ?, status = ?, "
			+ "is_externally_owned = ?, address_line_1 = ?, address_line_2 = ?, city_name = ?, region_name = ?, "
			+ "mail_code = ?, country_id = ?, org_lang_id = ?, org_tz_id = ?, latitude = ?, longitude = ?";

	private final JdbcTemplate template;

	public SiteService(JdbcTemplate template) {
		this.template = template;
	}

	public Site createSite(Organization organization) {
		return new Site(organization.getId());
	}

	public void saveOrUpdateSite(Site site) {
		Address address = site.getAddress();
		Object[] values = {site.getOrgId(), site.getName(), site.getExternalKey(),
				site.getStatus() == null ? null : site.getStatus().name(), site.isExternallyOwned() ? "Y" : "N",
				address.getLineOne(), address.getLineTwo(), address.getCityName(), address.getRegionName(),
				address.getMailCode(), address.getCountry() == null ? null : address.getCountry().getId(),
				site.getLanguage() == null ? null : site.getLanguage().getId(),
				site.getTimezone() == null ? null : site.getTimezone().getId(),
				site.getLatitude(), site.getLongitude(), site.getId()};
		if (site.getId() == null) {
			site.setId(template.queryForObject("INSERT INTO sites (" + SITE_COLUMNS + ") "
					+ "VALUES (DEFAULT, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING site_id",
					Long.class, Arrays.copyOf(values, values.length - 1)));
		} else {
			template.update("UPDATE sites SET " + SITE_VALUES + " WHERE site_id = ?", values);
		}
	}

	public void deleteSite(long siteId) {
		template.update("DELETE FROM sites WHERE site_id = ?", siteId);
	}

	/** Whether a person that still exists belongs to the site. */
	public boolean hasPersons(Site site) {
		return template.queryForObject("SELECT EXISTS (SELECT 1 FROM persons p "
				+ "JOIN recipients r ON r.recipient_id = p.person_id WHERE p.site_id = ? AND r.deleted_id = -1)",
				Boolean.class, site.getId());
	}

	/** The organization's sites that have an external key not in the list. */
	public List<Site> findSitesNotMatchingExternalKeys(long orgId, List<String> externalKeys) {
		return template.query(connection -> {
			PreparedStatement statement = connection.prepareStatement("SELECT " + SITE_COLUMNS + " FROM sites "
					+ "WHERE org_id = ? AND sync_external_key IS NOT NULL AND sync_external_key <> ALL (?) ORDER BY site_id");
			statement.setLong(1, orgId);
			statement.setArray(2, connection.createArrayOf("text",
					externalKeys.stream().filter(Objects::nonNull).toArray()));
			return statement;
		}, (rs, rowNum) -> mapSite(rs));
	}

	/** A site from a row of SITE_COLUMNS, without its country, language and time zone. */
	static Site mapSite(ResultSet rs) throws SQLException {
		Site site = new Site(rs.getLong("org_id"));
		site.setId(rs.getLong("site_id"));
		site.setName(rs.getString("name"));
		site.setExternalKey(rs.getString("sync_external_key"));
		String status = rs.getString("status");
		site.setStatus(status == null ? null : Status.valueOf(status));
		site.setExternallyOwned("Y".equals(rs.getString("is_externally_owned")));
		Address address = site.getAddress();
		address.setLineOne(rs.getString("address_line_1"));
		address.setLineTwo(rs.getString("address_line_2"));
		address.setCityName(rs.getString("city_name"));
		address.setRegionName(rs.getString("region_name"));
		address.setMailCode(rs.getString("mail_code"));
		site.setLatitude(rs.getObject("latitude") == null ? null : rs.getDouble("latitude"));
		site.setLongitude(rs.getObject("longitude") == null ? null : rs.getDouble("longitude"));
		return site;
	}
}
