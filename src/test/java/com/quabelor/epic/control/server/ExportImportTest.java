package com.quabelor.epic.control.server;

import static com.quabelor.epic.control.server.ExampleRun.importUpload;
import static com.quabelor.epic.control.server.ExampleRun.rows;
import static com.quabelor.epic.control.server.ExampleRun.staged;
import static com.quabelor.epic.control.server.ExampleRun.uploadStatus;
import static org.junit.Assert.assertEquals;

import com.quabelor.epic.serialization.TableInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The EXPORT example of the README, run end to end on PostgreSQL. */
public class ExportImportTest {

	@Test
	public void importsTheExportUpload() throws Exception {
		assertEquals(0, importUpload(new File("example/export")));
		assertEquals("JOB_SUCCESS", uploadStatus());

		// the three DS_SITES rows go through the site synchronizer
		assertEquals(Arrays.asList("3|0"), rows("SELECT param_1, param_2 FROM audit_evs_all WHERE sync_level_type = 'TABLE_SUMMARY'"));
		for (String table : TableInfo.getTableNames()) {
			assertEquals(table, table.equals("DS_SITES"), staged("1", table + "_D", "1").isEmpty());
		}
		// U5 is left out of the upload; U2 comes as the parent of its new join attribute
		assertEquals(Arrays.asList("U1|Y", "U2|null", "U4|Y", "U5|R"),
				staged("external_key, alarmpoint_action", "ds_users_d", "1"));
		// a removal keeps only its key columns
		assertEquals(Arrays.asList("HC2|R|G1|null", "HC3|Y|G1|T1"), staged(
				"external_key, alarmpoint_action, owning_group_key, worker_team_key", "ds_holiday_coverages_d", "1"));
		// F2 is the parent of a new join value, F-XMOD the field of the LDAP user's password
		assertEquals(Arrays.asList("F-XMOD", "F2", "F3"), staged("external_key", "ds_custom_fields_d", "1"));
		assertEquals(Arrays.asList("CV2|Y", "CVX1|Y"), staged("external_key, alarmpoint_action", "ds_user_custom_values_d", "1"));
		// U2 leaves T1 and U3 takes its place: U2's removal, U3's row and T1's other member
		assertEquals(Arrays.asList("T1|U1|1|null", "T1|U2|null|R", "T1|U3|2|Y"), staged(
				"team_key, member_key, member_sequence_number, alarmpoint_action", "ds_team_memberships_d", "2"));
	}
}
