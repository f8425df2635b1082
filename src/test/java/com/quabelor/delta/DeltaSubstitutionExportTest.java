/*
 * Checks the select substitutions DeltaSubtitutionFactory gives for EXPORT jobs after a FILE
 * lookup has run, and that the SQL Server supervisor list expression has as many closing as
 * opening parentheses.
 */
package com.quabelor.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** EXPORT uploads, after a FILE upload, and SQL Server. */
public class DeltaSubstitutionExportTest {

	private static String sub(String table, String key) {
		return DeltaSubtitutionFactory.getSelectSubstition("EXPORT", "postgresql", table, key);
	}

	@Test
	public void exportSubstitutions() {
		// The FILE lookup comes first, and the EXPORT lookup of the same key on the next line must
		// still give the external key column rather than the name.
		assertEquals("SITES.NAME", DeltaSubtitutionFactory.getSelectSubstition("FILE", "postgresql", "DS_USERS", "SITE_NAME"));
		assertEquals("SITES.SYNC_EXTERNAL_KEY", sub("DS_USERS", "SITE_NAME"));
		// Table and key match whatever their case, lower case here and upper case elsewhere.
		assertEquals("CUST_FLDS.SYNC_EXTERNAL_KEY", sub("ds_user_custom_values", "field_key"));
		assertEquals("ATTRS.SYNC_EXTERNAL_KEY", sub("DS_USER_JOIN_ATTRIBUTES", "ATTRIBUTE_EXTERNAL_KEY"));
		// For EXPORT this key has no substitution and null comes back, while the FILE test maps it
		// to a column.
		assertNull(sub("DS_USERS", "IS_EXTERNALLY_OWNED"));
		assertNull(sub("DS_EMAIL_DEVICES", "IS_EXTERNALLY_OWNED"));
	}

	@Test
	public void sqlServerSupervisorListIsClosed() {
		String list = DeltaSubtitutionFactory.getSelectSubstition("EXPORT", "sqlserver", "DS_PERSON_SUPERVISORS", "PERSON_SUPERVISOR_LIST");
		// This compares counts only, not how the parentheses nest.
		assertEquals(list.chars().filter(c -> c == '(').count(), list.chars().filter(c -> c == ')').count());
	}
}
