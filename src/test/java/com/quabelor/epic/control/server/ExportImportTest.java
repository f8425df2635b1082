package com.quabelor.epic.control.server;

import static com.quabelor.epic.control.server.ExampleRun.copyOf;
import static com.quabelor.epic.control.server.ExampleRun.execute;
import static com.quabelor.epic.control.server.ExampleRun.importUpload;
import static com.quabelor.epic.control.server.ExampleRun.queueUpload;
import static com.quabelor.epic.control.server.ExampleRun.replace;
import static com.quabelor.epic.control.server.ExampleRun.runImport;
import static com.quabelor.epic.control.server.ExampleRun.rows;
import static com.quabelor.epic.control.server.ExampleRun.staged;
import static com.quabelor.epic.control.server.ExampleRun.uploadStatus;
import static org.junit.Assert.assertEquals;

import com.quabelor.epic.serialization.TableInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The EXPORT example of the README, run end to end on PostgreSQL. */
public class ExportImportTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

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

	@Test
	public void followsAMirroredFileUploadOfAnotherOrganization() throws Exception {
		Path file = copyOf("example/file", temp.newFolder());
		replace(file.resolve("manifest.xml"), "<entry key=\"mirror\">N</entry>", "<entry key=\"mirror\">Y</entry>");
		queueUpload(file.toFile());
		Path san = Paths.get("target/example-san");
		byte[] fileUpload = Files.readAllBytes(san.resolve("42/upload.bin"));
		// the Old Depot is left out of the export
		Path export = copyOf("example/export", temp.newFolder());
		Path lines = export.resolve("upload.jsonl");
		Files.write(lines, Files.readAllLines(lines).stream().filter(l -> !l.contains("\"SITE-OLD\"")).collect(Collectors.toList()));
		queueUpload(export.toFile());
		// organization 43 has the newest upload, a FILE upload in mirror mode, so it goes first
		Files.createDirectories(san.resolve("43"));
		Files.write(san.resolve("43/upload.bin"), fileUpload);
		Files.copy(file.resolve("auto-datasync.ktr"), san.resolve("43/auto-datasync.ktr"), StandardCopyOption.REPLACE_EXISTING);
		execute("INSERT INTO orgs VALUES (43, 'Second Org');"
				+ "INSERT INTO epic_uploads (org_id, status, when_created, synchronizer_name, time_zone, file_name, data_type) "
				+ "VALUES (43, 'FILE_UPLOADED', now(), 'second-file', 'UTC', 'upload.bin', 'FILE')");

		runImport();
		assertEquals(Arrays.asList("JOB_SUCCESS"), rows("SELECT status FROM epic_uploads WHERE org_id = 42"));
		assertEquals(Arrays.asList("SITE-ANNEX", "SITE-HQ", "SITE-OLD"),
				rows("SELECT sync_external_key FROM sites WHERE org_id = 42 ORDER BY 1"));
		assertEquals(Arrays.asList("U1|Y", "U2|null", "U4|Y", "U5|R"),
				staged("external_key, alarmpoint_action", "ds_users_d", "1"));
	}
}
