/*
 * Feeds ServerSnapshot fixed queries through anonymous Snapshot subclasses and compares the
 * rewritten SQL, with whitespace collapsed by oneSpaced, to expected text. The rewrite substitutes
 * key columns through DeltaSubtitutionFactory, drops excluded columns from the select and GROUP BY
 * lists, and replaces the org filter marker with getFilters' text. With the fourth constructor
 * argument true, it instead nulls non-key columns and marks rows 'R'.
 */
package com.quabelor.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quabelor.epic.serialization.TableInfo;
import com.quabelor.epic.snapshot.Snapshot;

import java.util.List;

import org.junit.Test;

public class ServerSnapshotTest {

	/**
	 * Has an outer and an inner select list, and the expected removal query rewrites both levels:
	 * inner keys are kept and other inner columns are nulled.
	 */
	private static final String TEAM_QUERY = "SELECT x.K AS EXTERNAL_KEY,\n x.T AS WORKER_TEAM_KEY,\n x.D AS DAYS,\n"
			+ " NULL::text AS ALARMPOINT_ACTION\n FROM (SELECT g.K AS INNER_EXTERNAL_KEY, g.T AS INNER_TEAM, g.D AS INNER_DAYS"
			+ " FROM GRP_TF WHERE 1 = 1 -- REPLACE_WITH_ORG_FILTER\n ) x";

	private static Snapshot snapshot(String dbms, String table, final String query) {
		// Overrides getQuery so ServerSnapshot rewrites this fixed text instead of Snapshot's own
		// query for the dbms and table.
		return new Snapshot(dbms, table) {
			@Override
			public String getQuery() {
				return query;
			}
		};
	}

	private static String oneSpaced(String text) {
		// Collapses newlines and runs of spaces to one space, so comparisons ignore layout.
		return text.replaceAll("\\s+", " ").trim();
	}

	private static ServerSnapshot removeQuery(String dbms) {
		// Starts from the FILE excludes and takes ALARMPOINT_ACTION out, so the removal query
		// keeps that column; the returned list must be mutable for this call.
		List<String> excludes = TableInfo.getDeltaExcludeColumns("DS_RECURRENT_COVERAGES", "FILE");
		excludes.remove("ALARMPOINT_ACTION");
		return new ServerSnapshot("FILE", snapshot(dbms, "DS_RECURRENT_COVERAGES", TEAM_QUERY), 7, true, excludes);
	}

	@Test
	public void modifiedQuerySubstitutesDropsExcludedColumnsAndFilters() {
		ServerSnapshot s = new ServerSnapshot("FILE", snapshot("postgresql", "DS_USERS",
				"SELECT per.WEB_LOGIN_TYPE AS WEB_LOGIN_TYPE,\n r.K AS EXTERNAL_KEY,\n per.WEB_PASSWORD AS WEB_PASSWORD,\n"
				+ " s.X AS SITE_NAME,\n per.LAST_NAME AS LAST_NAME,\n NULL::text AS ALARMPOINT_ACTION\n FROM RECIPIENTS, SITES\n"
				+ " WHERE a = b -- REPLACE_WITH_ORG_FILTER\n GROUP BY EXTERNAL_KEY, WEB_PASSWORD, LAST_NAME ORDER BY LAST_NAME"),
				7, false, TableInfo.getDeltaExcludeColumns("DS_USERS", "FILE"));
		// WEB_LOGIN_TYPE, WEB_PASSWORD and ALARMPOINT_ACTION are FILE excludes and vanish from the
		// select list and the GROUP BY. r.K becomes RECIPIENTS.SYNC_EXTERNAL_KEY and s.X becomes
		// SITES.NAME. The marker turns into the org 7 filter, and ORDER BY LAST_NAME is dropped.
		assertEquals("SELECT RECIPIENTS.SYNC_EXTERNAL_KEY AS EXTERNAL_KEY , SITES.NAME AS SITE_NAME , per.LAST_NAME AS LAST_NAME"
				+ " FROM RECIPIENTS, SITES WHERE a = b AND SITES.ORG_ID = 7 AND RECIPIENTS.SYNC_EXTERNAL_KEY IS NOT NULL"
				+ " GROUP BY EXTERNAL_KEY, LAST_NAME", oneSpaced(s.getQuery()));
		// Names and column expressions agree here because no column is nulled, unlike in the
		// removal query.
		assertEquals("EXTERNAL_KEY,SITE_NAME,LAST_NAME", s.getColumnNames());
		assertEquals("EXTERNAL_KEY,SITE_NAME,LAST_NAME", s.getColumns());
	}

	@Test
	public void restOfQueryKeepsOrderedAggregatesAndTheLastGroupBy() {
		ServerSnapshot s = new ServerSnapshot("FILE", snapshot("postgresql", "DS_USERS",
				"SELECT r.K AS EXTERNAL_KEY,\n per.WEB_PASSWORD AS WEB_PASSWORD\n FROM RECIPIENTS, SITES\n"
				+ " WHERE a IN (SELECT STRING_AGG(b, ',' ORDER BY b) FROM c GROUP BY B) -- REPLACE_WITH_ORG_FILTER\n"
				+ " GROUP BY WEB_PASSWORD, EXTERNAL_KEY"),
				7, false, TableInfo.getDeltaExcludeColumns("DS_USERS", "FILE"));
		// The ORDER BY inside STRING_AGG is removed, leaving "',' )", yet the subquery's GROUP BY
		// B stays. Only the final GROUP BY loses the excluded WEB_PASSWORD.
		assertEquals("SELECT RECIPIENTS.SYNC_EXTERNAL_KEY AS EXTERNAL_KEY FROM RECIPIENTS, SITES"
				+ " WHERE a IN (SELECT STRING_AGG(b, ',' ) FROM c GROUP BY B) AND SITES.ORG_ID = 7"
				+ " AND RECIPIENTS.SYNC_EXTERNAL_KEY IS NOT NULL GROUP BY EXTERNAL_KEY", oneSpaced(s.getQuery()));
	}

	@Test
	public void removeQueryNullsNonKeyColumns() {
		ServerSnapshot s = removeQuery("postgresql");
		// Outer non-key columns become NULL, inner ones NULL::text, and the key is substituted.
		// ALARMPOINT_ACTION becomes 'R', and the org filter names GRP.ORG_ID = 7.
		assertEquals("SELECT GRP_TF.SYNC_EXTERNAL_KEY AS EXTERNAL_KEY , NULL AS WORKER_TEAM_KEY , NULL AS DAYS ,"
				+ " 'R' AS ALARMPOINT_ACTION FROM (SELECT g.K AS INNER_EXTERNAL_KEY , NULL::text AS INNER_TEAM ,"
				+ " NULL::text AS INNER_DAYS FROM GRP_TF WHERE 1 = 1 AND GRP.ORG_ID = 7"
				+ " AND GRP_TF.SYNC_EXTERNAL_KEY IS NOT NULL ) x", oneSpaced(s.getQuery()));
		assertEquals("EXTERNAL_KEY,WORKER_TEAM_KEY,DAYS,ALARMPOINT_ACTION", s.getColumnNames());
		// getColumns carries the NULL and 'R' expressions, while getColumnNames keeps the bare
		// names.
		assertEquals("EXTERNAL_KEY,NULL AS WORKER_TEAM_KEY,NULL AS DAYS,'R' AS ALARMPOINT_ACTION", s.getColumns());
		// Oracle gets no PostgreSQL ::text cast.
		assertFalse(removeQuery("oracle").getQuery().contains("::text"));
	}
}
