/*
 * Checks TableInfo's delta exclude lists per table and job type, and its primary key lookup,
 * including an unknown table.
 */
package com.quabelor.epic.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TableInfoTest {

	@Test
	public void deltaExcludeColumns() {
		// FILE jobs exclude eight DS_USERS columns, while EXPORT jobs exclude only LAST_SYNC_DATE.
		List<String> zip = TableInfo.getDeltaExcludeColumns("DS_USERS", "FILE");
		assertEquals(Arrays.asList("LAST_SYNC_DATE", "WEB_LOGIN_TYPE", "WEB_PASSWORD", "PHONE_PASSWORD", "HAS_MOBILE_ACCESS",
				"SERVICE_PROVIDER_NAME", "ADD_24X7_COVERAGE", "ALARMPOINT_ACTION"), zip);
		List<String> pager = TableInfo.getDeltaExcludeColumns("DS_TEXT_PAGER_DEVICES", "FILE");
		// Pager devices have seven excludes without SERVICE_PROVIDER_NAME, while voice devices
		// exclude it.
		assertFalse(pager.contains("SERVICE_PROVIDER_NAME"));
		assertEquals(7, pager.size());
		assertTrue(TableInfo.getDeltaExcludeColumns("DS_VOICE_DEVICES", "FILE").contains("SERVICE_PROVIDER_NAME"));
		assertEquals(Arrays.asList("LAST_SYNC_DATE"), TableInfo.getDeltaExcludeColumns("DS_USERS", "EXPORT"));
	}

	@Test
	public void primaryKeys() {
		assertArrayEquals(new String[] {"TEAM_KEY", "MEMBER_KEY"}, TableInfo.getPrimaryKeys("DS_TEAM_MEMBERSHIPS"));
		// An unknown table throws instead of returning an empty key list.
		assertThrows(RuntimeException.class, () -> TableInfo.getPrimaryKeys("DS_UNKNOWN"));
	}
}
