/*
 * Checks FILE job substitutions on PostgreSQL: key columns mapped to names, the PostgreSQL form of
 * list aggregation, no FROM_TZ in date and time columns, and the exact org filter text getFilters
 * builds for a table and org id.
 */
package com.quabelor.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FILE uploads on PostgreSQL. */
public class DeltaSubstitutionFileTest {

	private static String sub(String table, String key) {
		return DeltaSubtitutionFactory.getSelectSubstition("FILE", "postgresql", table, key);
	}

	@Test
	public void fileSubstitutions() {
		// Lower-case table and key give the same result as the upper-case calls.
		assertEquals("SITES.NAME", sub("ds_users", "site_name"));
		assertEquals("CUST_FLDS.NAME", sub("DS_USER_CUSTOM_VALUES", "FIELD_KEY"));
		assertEquals("RECIPIENTS.IS_EXTERNALLY_OWNED", sub("DS_USERS", "IS_EXTERNALLY_OWNED"));
		// Device tables read the flag through alias R, where DS_USERS reads it from RECIPIENTS.
		assertEquals("R.IS_EXTERNALLY_OWNED", sub("DS_VOICE_DEVICES", "IS_EXTERNALLY_OWNED"));
		// An attribute key is the category name and the attribute name joined by '|' with the ||
		// concatenation operator.
		assertTrue(sub("DS_USER_JOIN_ATTRIBUTES", "ATTRIBUTE_EXTERNAL_KEY").contains("ATTR_CAT.NAME||'|'||ATTRS.NAME"));
	}

	@Test
	public void postgresqlReplacements() {
		assertTrue(sub("DS_GROUPS", "SUPERVISOR_LIST").contains("STRING_AGG(r.SYNC_EXTERNAL_KEY, ',')"));
		assertTrue(sub("DS_GROUPS", "OBSERVER_LIST").contains("STRING_AGG(name, ',')"));
		for (String key : new String[] {"DS_RECURRENT_COVERAGES.START_DATE", "DS_DEVICE_TIMEFRAMES.DT_START_TIME",
				"DS_HOLIDAY_COVERAGES.RECURRENCE_END", "DS_ONE_TIME_COVERAGES.START_TIME", "DS_TEMP_REPLACEMENTS.REPLACEMENT_END_DATE"}) {
			// Each entry is table.column, and split takes a regex, so the dot is escaped.
			String[] tableKey = key.split("\\.");
			assertFalse(key, sub(tableKey[0], tableKey[1]).contains("FROM_TZ"));
		}
	}

	@Test
	public void filters() {
		// The filter opens with AND and is padded with spaces so it can follow an existing WHERE
		// condition, here for org ids 42 and 5.
		assertEquals(" AND SITES.ORG_ID = 42 AND SITES.SYNC_EXTERNAL_KEY IS NOT NULL ", DeltaSubtitutionFactory.getFilters("DS_SITES", 42));
		assertEquals(" AND p.ORG_ID = 5 AND rpmt.SYNC_EXTERNAL_KEY IS NOT NULL ", DeltaSubtitutionFactory.getFilters("DS_TEMP_REPLACEMENTS", 5));
	}
}
