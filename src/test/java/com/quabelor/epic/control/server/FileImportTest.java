/*
 * Runs bin/epic end to end through ExampleRun on the example FILE upload or edited copies of it.
 * The tests check upload statuses, org 42's staged delta tables, the sites table and audit events.
 * Each queueUpload recreates the database, so a test starts from fresh data. Copies live in
 * temporary folders and are edited by plain text replacement. A bad upload is expected to make the
 * import exit with 2, leave FILE_LOAD_FAILED and write one failure event.
 */
package com.quabelor.epic.control.server;

import static com.quabelor.epic.control.server.ExampleRun.copyOf;
import static com.quabelor.epic.control.server.ExampleRun.execute;
import static com.quabelor.epic.control.server.ExampleRun.importUpload;
import static com.quabelor.epic.control.server.ExampleRun.queueUpload;
import static com.quabelor.epic.control.server.ExampleRun.replace;
import static com.quabelor.epic.control.server.ExampleRun.rows;
import static com.quabelor.epic.control.server.ExampleRun.runImport;
import static com.quabelor.epic.control.server.ExampleRun.staged;
import static com.quabelor.epic.control.server.ExampleRun.uploadStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FILE example of the README, run end to end on PostgreSQL. */
public class FileImportTest {
	/**
	 * Gives each test fresh folders for its edited copies and deletes them after the test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void importsTheFileUpload() throws Exception {
		// 0 is the exit code of a successful run, while the failing runs below give 2.
		assertEquals(0, importUpload(new File("example/file")));
		assertEquals("JOB_SUCCESS", uploadStatus());

		// Only changed users are staged: U3 as a removal 'R', U2 and U4 with 'Y'. In mirror mode
		// U5 is added as a removal.
		assertEquals(Arrays.asList("U2|Y", "U3|R", "U4|Y"), staged("external_key, alarmpoint_action", "ds_users_d", "1"));
		assertEquals(Arrays.asList("U2-EMAIL"), staged("external_key", "ds_email_devices_d", "1"));
		// U4's "Home Phone" is named in deviceNamesToIgnore
		assertEquals(Collections.emptyList(), staged("external_key", "ds_voice_devices_d", "1"));
		assertEquals(Arrays.asList("U4-SMS"), staged("external_key", "ds_text_phone_devices_d", "1"));
		assertEquals(Arrays.asList("G1"), staged("external_key", "ds_groups_d", "1"));
		// An empty result means no membership change is staged for this upload.
		assertEquals(Collections.emptyList(), staged("team_key", "ds_team_memberships_d", "1"));
		assertEquals(Arrays.asList("CV2|2002"), staged("external_key, custom_value", "ds_user_custom_values_d", "1"));
		assertEquals(Arrays.asList("U2|Skills|SQL"), staged("user_external_key, attribute_external_key",
				"ds_user_join_attributes_d", "1"));

		// ds_sites.csv updates the Headquarters and creates the Warehouse
		assertEquals(Arrays.asList("SITE-ANNEX|Newark", "SITE-HQ|Brooklyn", "SITE-NEW|Halifax", "SITE-OLD|Toronto"),
				rows("SELECT sync_external_key, city_name FROM sites WHERE org_id = 42 ORDER BY 1"));
		// DataSync's closing event: its 8 delta rows, plus the 2 synchronized sites
		assertEquals(Arrays.asList("10|0"), rows("SELECT param_1, param_2 FROM audit_evs_all "
				+ "WHERE sync_audit_ev_type = 'SYSTEM_COMPLETE' AND sync_name = 'example-file'"));
	}

	@Test
	public void readsAUrlWithoutPort() throws Exception {
		// Queues the untouched example, then imports with a copied installation whose JDBC URL has
		// no port, so the driver's default port is used.
		queueUpload(new File("example/file"));
		Path install = copyOf("example/install", temp.newFolder());
		replace(install.resolve("common.properties"), "localhost:5432/", "localhost/");
		assertEquals(0, runImport(install.toString()));
		assertEquals("JOB_SUCCESS", uploadStatus());
	}

	@Test
	public void mirrorModeRemovesWhatTheUploadLeavesOut() throws Exception {
		Path upload = copyOf("example/file", temp.newFolder());
		// With mirror set to Y, rows the upload leaves out are treated as removals, as U5 and
		// SITE-OLD below show.
		replace(upload.resolve("manifest.xml"), "<entry key=\"mirror\">N</entry>", "<entry key=\"mirror\">Y</entry>");

		assertEquals(0, importUpload(upload.toFile()));
		assertEquals("JOB_SUCCESS", uploadStatus());
		assertEquals(Arrays.asList("U2|Y", "U3|R", "U4|Y", "U5|R"), staged("external_key, alarmpoint_action", "ds_users_d", "1"));
		// the Old Depot is deleted; carol still belongs to the Annex
		assertEquals(Arrays.asList("SITE-ANNEX", "SITE-HQ", "SITE-NEW"),
				rows("SELECT sync_external_key FROM sites WHERE org_id = 42 ORDER BY 1"));
		// SITE-ANNEX stays because carol still belongs to it, which gives exactly one
		// CANNOT_REMOVE_OBJECT event.
		assertEquals(Arrays.asList("SITE-ANNEX"),
				rows("SELECT row_key FROM audit_evs_all WHERE sync_audit_ev_type = 'CANNOT_REMOVE_OBJECT'"));
		// The closing event reads 12 and 1 here, against 10 and 0 without mirror, next to the one
		// CANNOT_REMOVE_OBJECT event.
		assertEquals(Arrays.asList("JOB_SUCCESS|12|1"), rows("SELECT audit_msg, param_1, param_2 FROM audit_evs_all "
				+ "WHERE sync_audit_ev_type = 'SYSTEM_COMPLETE'"));
	}

	@Test
	public void badUploadsFailTheLoad() throws Exception {
		// Each case either replaces text in one file of a fresh copy or deletes that file when the
		// text is null, and gives a fragment the failure message must contain.
		String[][] cases = {
			// file, text, replacement, what the audit event says
			{"DS_USERS.csv", "FIRST_NAME", "NICKNAME", "unsupported header"},
			{"DS_GROUPS.csv", null, null, "required csv file ds_groups.csv is missing"},
			{"DS_USERS.csv", ",RECORDED_NAME,", ",", "required header \"recorded_name\""},
			{"manifest.xml", null, null, "manifest.xml file was not found"},
			{"manifest.xml", "<entry key=\"autoDataSyncVersion\">", "<entry key=\"version\">", "\"autoDataSyncVersion\""},
			{"DS_USER_JOIN_ATTRIBUTES.csv", "U1,", ",", "DS_USER_JOIN_ATTRIBUTES.csv"},
		};
		// Every case queues anew, and queueUpload recreates the database, so exactly one failure
		// event is expected per case.
		for (String[] c : cases) {
			Path upload = copyOf("example/file", temp.newFolder());
			if (c[1] == null) {
				Files.delete(upload.resolve(c[0]));
			} else {
				replace(upload.resolve(c[0]), c[1], c[2]);
			}
			// c[3] labels each assertion, so a failing case names itself.
			assertEquals(c[3], 2, importUpload(upload.toFile()));
			assertEquals(c[3], "FILE_LOAD_FAILED", uploadStatus());
			// Joins message and first parameter, so the fragment can match in either part.
			List<String> failures = rows("SELECT audit_msg || ': ' || param_1 FROM audit_evs_all "
					+ "WHERE sync_job_status = 'FILE_LOAD_FAILED'");
			assertEquals(c[3], 1, failures.size());
			assertTrue(failures.get(0), failures.get(0).contains(c[3]));
		}
	}

	@Test
	public void eachOrganizationOfARunEndsOnItsOwn() throws Exception {
		Path bad = copyOf("example/file", temp.newFolder());
		// Blanks U2's external key at the start of its line, giving an empty key field.
		replace(bad.resolve("DS_USERS.csv"), "\nU2,", "\n,");
		queueUpload(bad.toFile());
		Path san = Paths.get("target/example-san");
		// Saves the bytes written for org 42, because the next queueUpload overwrites
		// 42/upload.bin.
		byte[] badUpload = Files.readAllBytes(san.resolve("42/upload.bin"));
		Path nameless = copyOf("example/export", temp.newFolder());
		// Drops SITE-HQ's SITENAME from the export, leaving a site without a name.
		replace(nameless.resolve("upload.jsonl"), "\"SITE-HQ\", \"SITENAME\": \"Headquarters\"", "\"SITE-HQ\"");
		queueUpload(nameless.toFile());
		byte[] namelessUpload = Files.readAllBytes(san.resolve("42/upload.bin"));
		// Queued last, so this plain example is org 42's only row after the database is recreated;
		// the earlier uploads survive only as the saved bytes.
		queueUpload(new File("example/file"));
		// organization 43 has the newest upload, a bad one, so it goes first; its older upload is ignored
		Files.createDirectories(san.resolve("43"));
		Files.write(san.resolve("43/upload.bin"), badUpload);
		// 44 has no folder for its upload, and 45 a site without a name, on which the site synchronizer throws
		Files.createDirectories(san.resolve("45"));
		Files.write(san.resolve("45/upload.bin"), namelessUpload);
		// 43 gets an older and a newer FILE upload, 44 a row whose folder was never created, and
		// 45 an EXPORT row holding the nameless site.
		execute("INSERT INTO orgs VALUES (43, 'Second Org'), (44, 'Third Org'), (45, 'Fourth Org');"
				+ "INSERT INTO epic_uploads (org_id, status, when_created, synchronizer_name, time_zone, file_name, data_type) VALUES "
				+ "(43, 'FILE_UPLOADED', now() - interval '1 day', 'second-old', 'UTC', 'old.bin', 'FILE'), "
				+ "(43, 'FILE_UPLOADED', now(), 'second-file', 'UTC', 'upload.bin', 'FILE'), "
				+ "(44, 'FILE_UPLOADED', now(), 'third-file', 'UTC', 'upload.bin', 'FILE'), "
				+ "(45, 'FILE_UPLOADED', now(), 'fourth-file', 'UTC', 'upload.bin', 'EXPORT')");

		// The run exits with 2 because some organizations fail, yet org 42 still succeeds.
		assertEquals(2, runImport());
		// Org 45 is left out of the check. 43's older upload ends IGNORED and its newer one
		// FILE_LOAD_FAILED, ordered by id.
		assertEquals(Arrays.asList("42|JOB_SUCCESS", "43|IGNORED", "43|FILE_LOAD_FAILED", "44|FILE_LOAD_FAILED"),
				rows("SELECT org_id, status FROM epic_uploads WHERE org_id < 45 ORDER BY id"));
	}
}
