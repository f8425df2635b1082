/*
 * Checks that SiteSynchronizer matches queued staging rows to the four sites of organization 9 by
 * external key or by name, and that it acts through a recording SiteService and warns through a
 * RecordingLogManager. JUnit builds a new instance for each test, so every test starts from the
 * same four sites and empty records. The service, the organization and the synchronizer share one
 * site list, and the log manager is set before any row is queued. The tests call finish in SYNC or
 * MIRROR mode and check its counts, the warnings and the recorded saves and deletions; the last
 * test calls findBestTimezone directly.
 */
package com.quabelor.epic.synchronizer;

import static com.mitebex.apex.audit.AlarmPointSyncAuditEventType.CANNOT_REMOVE_OBJECT;
import static com.mitebex.apex.audit.AlarmPointSyncAuditEventType.FIELD_ERROR;
import static com.mitebex.apex.audit.AlarmPointSyncAuditEventType.MULTIPLE_MATCHES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mitebex.apex.datasynchronizer.RecordingLogManager;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.services.view.SiteService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class SiteSynchronizerTest {

	/** Records saves and deletions; site 3 still has persons. */
	private static class RecordingSiteService extends SiteService {
		final List<Site> saved = new ArrayList<>();
		final List<Long> deleted = new ArrayList<>();
		/**
		 * Every key list passed to findSitesNotMatchingExternalKeys, in call order; the SYNC test
		 * expects it to stay empty.
		 */
		final List<String> keptKeys = new ArrayList<>();
		private final List<Site> sites;

		RecordingSiteService(List<Site> sites) {
			// Passes null where DataSynchronizerLogContext passes a JdbcTemplate; the overrides
			// below answer without one.
			super(null);
			this.sites = sites;
		}

		@Override
		public void saveOrUpdateSite(Site site) {
			saved.add(site);
		}

		@Override
		public void deleteSite(long siteId) {
			deleted.add(siteId);
		}

		@Override
		public boolean hasPersons(Site site) {
			// Only Gamma (id 3) reports persons, so removing it must end in CANNOT_REMOVE_OBJECT,
			// while Beta (id 2) can be deleted.
			return site.getId() == 3;
		}

		@Override
		public List<Site> findSitesNotMatchingExternalKeys(long orgId, List<String> externalKeys) {
			keptKeys.addAll(externalKeys);
			List<Site> excess = new ArrayList<>();
			for (Site site : sites) {
				if (!externalKeys.contains(site.getExternalKey())) {
					excess.add(site);
				}
			}
			return excess;
		}
	}

	/**
	 * Arrays.asList gives a fixed-size list, but its Site objects stay mutable, so the tests check
	 * renames and new keys on these same instances.
	 */
	private final List<Site> sites = Arrays.asList(site(1, "Alpha", "k1"), site(2, "Beta", "k2"), site(3, "Gamma", "k3"),
			site(4, "Delta", "k4"));
	private final RecordingSiteService service = new RecordingSiteService(sites);
	private final RecordingLogManager log = new RecordingLogManager();
	/**
	 * The organization holds the same list that the service searches, so the sites found by the
	 * synchronizer and those returned as excess are the same objects; it offers no countries,
	 * languages or time zones.
	 */
	private final SiteSynchronizer synchronizer = new SiteSynchronizer(
			new Organization(9, sites, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()), service);

	private static Site site(long id, String name, String key) {
		// Organization id 9, the same as the organization above.
		Site site = new Site(9);
		site.setId(id);
		site.setName(name);
		site.setExternalKey(key);
		return site;
	}

	@Before
	public void setLogManager() {
		// Set before any row is queued, so every warning in a test lands in log.warnings.
		synchronizer.setLogManager(log);
	}

	private void queue(String key, String name, String action) {
		// One staging row with four columns; the sync test uses action A to add or update and both
		// R and r to remove.
		Map<String, Object> row = new HashMap<>();
		row.put("EXTERNAL_KEY", key);
		row.put("SITENAME", name);
		row.put("ALARMPOINT_ACTION", action);
		row.put("SITE_STATUS", "ACTIVE"); // a changed field makes an existing site worth saving
		synchronizer.queue(row, 0);
	}

	@Test
	public void syncMatchesRowsToSites() {
		queue("n1", "alpha", "A");         // name match: Alpha takes the new key
		queue("k4", "Delta 2", "A");       // key match: Delta renamed
		queue("k1", "Delta", "A");         // name and key point at two sites
		queue("n1", "Other", "A");         // duplicate key
		queue("n9", "ALPHA", "A");         // duplicate name
		queue("k2", "Beta", "R");          // removed
		queue("k3", "Gamma", "r");         // still has persons
		queue("n5", "New", "A");           // created
		// Four rows succeed: Alpha re-keyed, Delta renamed, Beta deleted and New created. The four
		// others fail, and their warnings follow row order. Name matching ignores case, since
		// alpha finds Alpha and ALPHA clashes with alpha. For a repeated key or name the first row
		// wins, because Alpha keeps n1.
		Synchronizer.SyncResult result = synchronizer.finish(Synchronizer.Mode.SYNC);

		assertEquals(4, result.getSuccesses());
		assertEquals(4, result.getFailures());
		assertEquals(0, result.getPartialFailures());
		assertEquals(Arrays.asList(MULTIPLE_MATCHES, FIELD_ERROR, FIELD_ERROR, CANNOT_REMOVE_OBJECT), log.warnings);
		assertEquals(Arrays.asList(2L), service.deleted);
		assertEquals(3, service.saved.size());
		assertSame(sites.get(0), service.saved.get(0));
		assertEquals("n1", sites.get(0).getExternalKey());
		assertSame(sites.get(3), service.saved.get(1));
		assertEquals("Delta 2", sites.get(3).getName());
		// The created site has no id, because the recording service records it without assigning
		// one.
		assertNull(service.saved.get(2).getId());
		assertEquals("n5", service.saved.get(2).getExternalKey());
		// In SYNC mode the synchronizer must not ask for sites that are missing from the rows.
		assertEquals(Collections.emptyList(), service.keptKeys);
	}

	@Test
	public void renameAloneIsSaved() {
		// Unlike queue, this row carries no SITE_STATUS, so the name change alone must make Beta
		// worth saving.
		Map<String, Object> row = new HashMap<>();
		row.put("EXTERNAL_KEY", "k2");
		row.put("SITENAME", "Beta 2");
		row.put("ALARMPOINT_ACTION", "A");
		synchronizer.queue(row, 0);
		assertEquals(1, synchronizer.finish(Synchronizer.Mode.SYNC).getSuccesses());
		assertEquals(Arrays.asList(sites.get(1)), service.saved);
		assertEquals("Beta 2", sites.get(1).getName());
	}

	@Test
	public void mirrorDeletesSitesMissingFromRows() {
		queue("k1", "Alpha", "A");
		queue("k3", "Gamma", "A");
		Synchronizer.SyncResult result = synchronizer.finish(Synchronizer.Mode.MIRROR);
		// The keys of the queued rows reach the service in row order. Gamma is kept by its row, so
		// the persons check never blocks a deletion and no failure is expected.
		assertEquals(Arrays.asList("k1", "k3"), service.keptKeys);
		assertEquals(Arrays.asList(2L, 4L), service.deleted);
		assertEquals(4, result.getSuccesses());
		assertEquals(0, result.getFailures());
	}

	private static OrgTimeZone zone(String name, String id) {
		return new OrgTimeZone(0, new TimeZone(name, id));
	}

	@Test
	public void findBestTimezoneStages() {
		List<OrgTimeZone> zones = Arrays.asList(zone("Chile", "America/Santiago"), zone("Atlantic", "America/Halifax"),
				zone("Panama", "America/Panama"), zone("Eastern", "America/Toronto"), zone("India", "Asia/Kolkata"),
				zone("Port Moresby", "Pacific/Port_Moresby"), zone("Antarctica/Dumont d'Urville", "Antarctica/DumontDUrville"),
				zone("Argentina", "America/Argentina/Buenos_Aires"), zone("America/Buenos_Aires", "America/Argentina/Buenos_Aires"),
				zone("Central", "America/Chicago"));
		// The list holds look-alikes so that each lookup shows which rule decides. Panama shares
		// Toronto's UTC-5 but keeps no daylight saving, so Havana, which does, must land on
		// Eastern. Kathmandu at UTC+5:45 lies 15 minutes from India at +5:30.
		assertSame(zones.get(3), synchronizer.findBestTimezone("eastern", zones));              // exact name
		assertSame(zones.get(1), synchronizer.findBestTimezone("Canada/Atlantic", zones));      // same rules
		assertSame(zones.get(3), synchronizer.findBestTimezone("America/Havana", zones));       // same offset and DST use
		assertSame(zones.get(4), synchronizer.findBestTimezone("Asia/Kathmandu", zones));       // nearest offset
		// The zone whose id equals the searched id is chosen, although Port Moresby comes earlier
		// in the list.
		assertSame(zones.get(6), synchronizer.findBestTimezone("Antarctica/DumontDUrville", zones));
		// Entries 7 and 8 both carry this id; the test expects entry 8, whose name is itself a
		// zone id, not the first one in the list.
		assertSame(zones.get(8), synchronizer.findBestTimezone("America/Argentina/Buenos_Aires", zones));
		// "America/Center" is no zone Java knows
		assertSame(zones.get(9), synchronizer.findBestTimezone("America/North_Dakota/Center", zones));
	}
}
