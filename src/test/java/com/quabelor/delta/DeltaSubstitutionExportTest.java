package com.quabelor.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** EXPORT uploads; runs in its own JVM because the factory keeps the substitutions of the first call. */
public class DeltaSubstitutionExportTest {

	private static String sub(String table, String key) {
		return DeltaSubtitutionFactory.getSelectSubstition("EXPORT", "postgresql", table, key);
	}

	@Test
	public void exportSubstitutions() {
		assertEquals("SITES.SYNC_EXTERNAL_KEY", sub("DS_USERS", "SITE_NAME"));
		assertEquals("CUST_FLDS.SYNC_EXTERNAL_KEY", sub("ds_user_custom_values", "field_key"));
		assertEquals("ATTRS.SYNC_EXTERNAL_KEY", sub("DS_USER_JOIN_ATTRIBUTES", "ATTRIBUTE_EXTERNAL_KEY"));
		assertNull(sub("DS_USERS", "IS_EXTERNALLY_OWNED"));
		assertNull(sub("DS_EMAIL_DEVICES", "IS_EXTERNALLY_OWNED"));
	}
}
