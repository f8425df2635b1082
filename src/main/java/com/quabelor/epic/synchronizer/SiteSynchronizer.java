/*
 * Applies the queued site rows to an organisation's sites once all rows have arrived. finish
 * matches each row to an existing site, by upper-cased name first and then by external key, and
 * rejects rows that repeat an earlier row's key or name. It then either schedules the site for
 * removal or creates or updates it field by field. In MIRROR mode, the sites that
 * siteService.findSitesNotMatchingExternalKeys returns for the feed's keys are scheduled too.
 * Removals run last and are refused while siteService.hasPersons is true. Every outcome is counted
 * in a SyncResult and summarised to the audit log under DS_SITES_IM.
 */
package com.quabelor.epic.synchronizer;

import com.mitebex.apex.audit.AlarmPointSyncAuditEventType;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.Address;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.services.view.SiteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteSynchronizer extends BaseSynchronizer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SiteSynchronizer.class);
	
	private static final String TABLE_NAME = "DS_SITES_IM";

	private final SiteService siteService;

	public SiteSynchronizer(final Organization organization, 
	                        final SiteService siteService) {
		super(organization);
		this.siteService = siteService;
	}

	public SyncResult finish(final Mode mode) {
		SyncResult result = new SyncResult();

		Collection<Site> prodSites = organization.getSites();
		// Both lookups cover every current site; a later site with the same upper-cased name or
		// the same key replaces the earlier one in its map.
		Map<String, Site> prodSitesByName = new HashMap<>();
		for (Site site : prodSites) {
			String key = site.getName().toUpperCase();
			prodSitesByName.put(key, site);
		}
		Map<String, Site> prodSitesByExternalKey = new HashMap<>();
		for (Site site : prodSites) {
			prodSitesByExternalKey.put(site.getExternalKey(), site);
		}

		List<Site> toDelete = new ArrayList<>();
		for (int i = 0; i < this.queue.size(); i++) {
			final Row row = this.queue.get(i);
			Map<String, Object> data = row.data;

			String externalKey = (String) data.get("EXTERNAL_KEY");
			// Rows are expected to hold SITENAME and ALARMPOINT_ACTION; the name is upper-cased so
			// that matching ignores case.
			String name = ((String) data.get("SITENAME")).toUpperCase();

			// Only the later of two clashing rows is rejected; the first one is still processed
			// normally.
			if (isDuplicate(i, externalKey, name)) {
				result.incFailures();
				continue;
			}

			boolean matchesByName = prodSitesByName.containsKey(name);
			boolean matchesByExternalKey = prodSitesByExternalKey.containsKey(externalKey);
			// Rejected when the name finds one site and the key finds another, for example a row
			// named HQ carrying a different site's key; if both find the same site, the row goes
			// on.
			if (matchesByName && matchesByExternalKey &&
					prodSitesByName.get(name) != prodSitesByExternalKey.get(externalKey)) {
				String auditMessage = "More than one site matches when using either <EXTERNAL_KEY> or <SITENAME>";
				logRowError(externalKey, 
				            auditMessage, 
				            TABLE_NAME, 
				            AlarmPointSyncAuditEventType.MULTIPLE_MATCHES);
				result.incFailures();
				continue;
			}

			Site site = null;
			// The name match wins; a site found by name then has its external key overwritten from
			// the row in updateDsFlags.
			if (matchesByName) {
				site = prodSitesByName.get(name);				
			} else if (matchesByExternalKey) {
				site = prodSitesByExternalKey.get(externalKey);
			}

			String action = (String) data.get("ALARMPOINT_ACTION");
			// A removal row only schedules the deletion and is counted in the deletion pass; a
			// removal row that matches no site is not counted at all.
			if (action.equalsIgnoreCase("R")) {
				if (site != null) {
					toDelete.add(site);
				}
			} else {
				// A null site here means no match was found, and createOrUpdate creates a new one.
				UpdateStatus status = createOrUpdate(site, 
				                                     data, 
				                                     organization.getCountries(),
				                                     organization.getOrgLanguages(), 
				                                     organization.getOrgTimeZones());
				if (status == UpdateStatus.ERROR) {
					result.incFailures();
				} else if (status == UpdateStatus.WARNING) {
					result.incPartialFailures();
				} else {
					result.incSuccesses();
				}
			}
		}
		
		if (mode == Mode.MIRROR) {
			// Keys are taken from every queued row, including the rows rejected above.
			List<String> externalKeys = new ArrayList<>(this.queue.size());
			for (final Row row : this.queue) {
				externalKeys.add((String)row.data.get("EXTERNAL_KEY"));
			}
			List<Site> excessSites = siteService.findSitesNotMatchingExternalKeys(this.organization.getId(), externalKeys);
			for (Site excessSite : excessSites) {
				// a removal row that matched the site by name has queued it already
				if (toDelete.stream().noneMatch(site -> site.getId().equals(excessSite.getId()))) {
					toDelete.add(excessSite);
				}
			}
		}

		// Deletion runs after all creates and updates; a site still linked to persons stays in
		// place and counts as a failure.
		for (Site site : toDelete) {
			if (siteService.hasPersons(site)) {
				logRowError(site.getExternalKey(), 
						        "Cannot delete Site.  Delete or modify Users associated with this Site.", 
						        TABLE_NAME, 
						        AlarmPointSyncAuditEventType.CANNOT_REMOVE_OBJECT);
				result.incFailures();
			} else {
				siteService.deleteSite(site.getId());
				LOGGER.debug("Deleted site " + site.getName());
				result.incSuccesses();
			}
		}
		
		// These totals include the deletion outcomes as well as the row outcomes.
		logTableSummary(TABLE_NAME, result.getSuccesses(), result.getFailures(), result.getPartialFailures());
		return result;
	}

	/**
	 * Compares row i only with rows 0 to i-1: the external key exactly, the name upper-cased. The
	 * key is checked first, so a row that repeats both is logged once, as a duplicate key.
	 */
	private boolean isDuplicate(final int i, final String externalKey, final String name) {
		boolean isDuplicate = false;
		for (int j = 0; j < i; j++) {
			Map<String, Object> otherRow = queue.get(j).data;
			String otherExternalKey = (String) otherRow.get("EXTERNAL_KEY");
			if (otherExternalKey.equals(externalKey)) {
				String auditMessage = "Duplicate <EXTERNAL_KEY> " + externalKey;
				logFieldError(externalKey, 
				              auditMessage, 
				              TABLE_NAME, 
				              "EXTERNAL_KEY", 
				              externalKey, 
				              AlarmPointSyncAuditEventType.FIELD_ERROR);
				isDuplicate = true;
				break;
			}
			String otherName = ((String) otherRow.get("SITENAME")).toUpperCase();
			if (otherName.equals(name)) {
				String auditMessage = "Duplicate <SITENAME> " + name;
				logFieldError(externalKey, 
				              auditMessage, 
				              TABLE_NAME, 
				              "SITENAME", 
				              name, 
				              AlarmPointSyncAuditEventType.FIELD_ERROR);
				isDuplicate = true;
				break;
			}
		}
		return isDuplicate;
	}

	/**
	 * A new site is saved unless a field failed. An existing site is saved only when its status is
	 * neither CLEAN nor ERROR. On ERROR its in-memory fields may already have changed, but they
	 * are not saved.
	 */
	private UpdateStatus createOrUpdate(Site site, 
	                                    final Map<String, Object> data, 
	                                    final Collection<Country> availableCountries, 
	                                    final Collection<OrgLanguage> availableLanguages,
			                                final Collection<OrgTimeZone> availableTimezones) {
		UpdateStatus updateStatus;
		if (site == null) {
			site = siteService.createSite(this.organization);
			updateStatus = updateFields(site, data, availableCountries, availableLanguages, availableTimezones);
			if (updateStatus != UpdateStatus.ERROR) {
				siteService.saveOrUpdateSite(site);
			}
			LOGGER.debug("Added site " + site.getName());
		} else {
			updateStatus = updateFields(site, data, availableCountries, availableLanguages, availableTimezones);
			if (updateStatus != UpdateStatus.CLEAN && updateStatus != UpdateStatus.ERROR) {
				siteService.saveOrUpdateSite(site);
			}
			LOGGER.debug("Updated site " + site.getName());
		}
		return updateStatus;
	}

	private UpdateStatus updateFields(Site site, 
	                                  Map<String, Object> data, 
	                                  Collection<Country> availableCountries, 
	                                  Collection<OrgLanguage> availableLanguages,
	                                  Collection<OrgTimeZone> availableTimezones) {
		UpdateStatus status = UpdateStatus.CLEAN;

		// Name, external key and ownership are always written; a change to them makes the site
		// MODIFIED.
		String oldName = site.getName();
		String oldExternalKey = site.getExternalKey();
		boolean wasExternallyOwned = site.isExternallyOwned();
		String externalKey = updateDsFlags(site, data);
		if (!ObjectUtils.equals(oldName, site.getName()) || !ObjectUtils.equals(oldExternalKey, externalKey)
				|| wasExternallyOwned != site.isExternallyOwned()) {
			status = UpdateStatus.MODIFIED;
		}
		// Each remaining part reports its own status, folded in with UpdateStatus.merge; every
		// part runs even after one fails, so each bad field gets its own log entry.
		status = UpdateStatus.merge(status, updateStatus(site, data, externalKey));
		status = UpdateStatus.merge(status, updateAddress(data, site));
		status = UpdateStatus.merge(status, updateCountry(data, availableCountries, externalKey, site));
		status = UpdateStatus.merge(status, updateLanguage(site, data, availableLanguages, externalKey));
		status = UpdateStatus.merge(status, updateTimezone(site, data, availableTimezones, externalKey));
		return status;
	}

	/**
	 * The name is written from the raw row value, so a case-only rename such as Hq to HQ still
	 * counts as a change. Ownership is true only for Y in any case; null or any other value clears
	 * it.
	 */
	private String updateDsFlags(Site site, final Map<String, Object> data) {
		String name = (String) data.get("SITENAME");
		site.setName(name);
		String externalKey = (String) data.get("EXTERNAL_KEY");
		site.setExternalKey(externalKey);
		String isExternallyOwned = (String) data.get("IS_EXTERNALLY_OWNED");
		site.setExternallyOwned(isExternallyOwned != null && isExternallyOwned.equalsIgnoreCase("Y"));

		return externalKey;
	}

	/**
	 * Compares the enum's name with the row text. Status.valueOf needs the exact constant name, so
	 * any other text is logged as a field error, the old status is kept, and ERROR is returned.
	 */
	private UpdateStatus updateStatus(Site site, Map<String, Object> data, String externalKey) {
		//Status
		String newStatus = (String) data.get("SITE_STATUS");
		String oldStatus = site.getStatus() == null ? null : site.getStatus().name();
		if (!ObjectUtils.equals(oldStatus, newStatus)) {
			if (newStatus == null) {
				site.setStatus(null);
			} else {
				try {
					site.setStatus(Status.valueOf(newStatus));
				} catch (IllegalArgumentException e) {
					String auditMessage = "Invalid status";
					logFieldError(externalKey, 
					              auditMessage, 
					              TABLE_NAME, 
					              "SITE_STATUS", 
					              newStatus, 
					              AlarmPointSyncAuditEventType.FIELD_ERROR);
					return UpdateStatus.ERROR;
				}
			}
			return UpdateStatus.MODIFIED;
		}
		return UpdateStatus.CLEAN;
	}

	/**
	 * The site must already have an address. Each of the five lines is replaced when it differs,
	 * null included, and any change clears latitude and longitude so an outdated position is not
	 * kept.
	 */
	private UpdateStatus updateAddress(final Map<String, Object> data, final Site site) {
		Address address = site.getAddress();
		boolean needsSaving = false;

		String line1 = (String) data.get("SITE_ADDRESS_01");
		if (!ObjectUtils.equals(address.getLineOne(), line1)) {
			needsSaving = true;
			address.setLineOne(line1);
		}

		String line2 = (String) data.get("SITE_ADDRESS_02");
		if (!ObjectUtils.equals(address.getLineTwo(), line2)) {
			needsSaving = true;
			address.setLineTwo(line2);
		}

		String city = (String) data.get("SITE_CITY");
		if (!ObjectUtils.equals(address.getCityName(), city)) {
			needsSaving = true;
			address.setCityName(city);
		}

		String region = (String) data.get("SITE_REGION_NAME");
		if (!ObjectUtils.equals(address.getRegionName(), region)) {
			needsSaving = true;
			address.setRegionName(region);
		}

		String mailCode = (String) data.get("SITE_MAIL_CODE");
		if (!ObjectUtils.equals(address.getMailCode(), mailCode)) {
			needsSaving = true;
			address.setMailCode(mailCode);
		}

		if (needsSaving) {
			resetGeoLocation(site);
			return UpdateStatus.MODIFIED;
		}
		return UpdateStatus.CLEAN;
	}

	private void resetGeoLocation(Site site) {
		site.setLatitude(null);
		site.setLongitude(null);
	}

	/**
	 * The stored value is compared by its two-letter code, but the row may give the two-letter
	 * code, the three-letter code or the name, ignoring case; only an exact two-letter code counts
	 * as unchanged. A resolved country clears the geolocation; an unknown one clears the country
	 * and returns ERROR.
	 */
	private UpdateStatus updateCountry(Map<String, Object> data, 
	                                   Collection<Country> availableCountries, 
	                                   String externalKey, 
	                                   Site site) {
		Address address = site.getAddress();
		String newCountry = (String) data.get("SITE_COUNTRY");
		String oldCountry = address.getCountry() == null ? null : address.getCountry().getCountryCode();
		if (!ObjectUtils.equals(oldCountry, newCountry)) {
			if (newCountry == null) {
				address.setCountry(null);
				resetGeoLocation(site);
				return UpdateStatus.MODIFIED;
			}
			for (Country country : availableCountries) {
				if (country.getCountryCode().equalsIgnoreCase(newCountry) ||
						country.getCountryCode3Character().equalsIgnoreCase(newCountry) ||
						country.getName().equalsIgnoreCase(newCountry)) {
					address.setCountry(country);
					resetGeoLocation(site);
					return UpdateStatus.MODIFIED;
				}
			}
			address.setCountry(null);
			String auditMessage = "Invalid country";
			logFieldError(externalKey, auditMessage, TABLE_NAME, "SITE_COUNTRY", newCountry, 
					          AlarmPointSyncAuditEventType.FIELD_ERROR);
			return UpdateStatus.ERROR;
		}
		return UpdateStatus.CLEAN;
	}

	/**
	 * The stored language is compared by its locale; a new value is resolved through
	 * findBestLanguage, and an unknown one clears the site's language and returns ERROR.
	 */
	private UpdateStatus updateLanguage(Site site, 
	                                    Map<String, Object> data, 
	                                    Collection<OrgLanguage> availableLanguages,
			                                String externalKey) {
		String newLanguage = (String) data.get("SITE_LANGUAGE");
		String oldLanguage = (site.getLanguage() != null && site.getLanguage().getLanguage() != null)
				? site.getLanguage().getLanguage().getLocale() : null;
		if (!ObjectUtils.equals(oldLanguage, newLanguage)) {
			if (newLanguage == null) {
				site.setLanguage(null);
				return UpdateStatus.MODIFIED;
			}
			OrgLanguage bestMatch = findBestLanguage(newLanguage, availableLanguages);
			if (bestMatch == null) {
				site.setLanguage(null);
				String auditMessage = "Invalid language";
				logFieldError(externalKey, 
				              auditMessage, 
				              TABLE_NAME, 
				              "SITE_LANGUAGE", 
				              newLanguage,
					            AlarmPointSyncAuditEventType.FIELD_ERROR);
				return UpdateStatus.ERROR;
			}
			site.setLanguage(bestMatch);
			return UpdateStatus.MODIFIED;
		}
		return UpdateStatus.CLEAN;
	}

	private UpdateStatus updateTimezone(Site site, 
	                                    Map<String, Object> data, 
	                                    Collection<OrgTimeZone> availableTimezones,
	                                    String externalKey) {
		String newTimezone = (String) data.get("SITE_TIMEZONE");
		String oldTimezone = site.getTimezone() == null ? null : site.getTimezone().getName();
		if (!ObjectUtils.equals(oldTimezone, newTimezone)) {
			if (newTimezone == null) {
				site.setTimezone(null);
				return UpdateStatus.MODIFIED;
			}
			// findBestTimezone falls back to the nearest offset, so it returns null only when the
			// organisation has no time zones.
			OrgTimeZone bestMatch = findBestTimezone(newTimezone, availableTimezones);
			if (bestMatch == null) {
				String auditMessage = "Invalid timezone";
				logFieldError(externalKey, auditMessage, TABLE_NAME, "SITE_TIMEZONE", newTimezone, 
						          AlarmPointSyncAuditEventType.FIELD_ERROR);
				return UpdateStatus.ERROR;
			}
			site.setTimezone(bestMatch);
			return UpdateStatus.MODIFIED;
		}
		return UpdateStatus.CLEAN;
	}

}
