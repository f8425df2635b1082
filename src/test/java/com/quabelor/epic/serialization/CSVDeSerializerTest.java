/*
 * Unit tests of CSVDeSerializer on in-memory zips. deSerializer builds a zip from name and content
 * pairs and a deserializer whose production JdbcTemplate accepts every update. failure reads the
 * message of the innermost cause of the IOException that iterateAllRows throws. The tests cover
 * rejected files and headers, the header maps kept while reading, a long manifest and the
 * supported table list.
 */
package com.quabelor.epic.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class CSVDeSerializerTest {

	/** Entries as name, content, name, content, ... */
	private static CSVDeSerializer deSerializer(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Only update(String, Object...) is overridden, reporting one row without touching a
		// database.
		JdbcTemplate prodTemplate = new JdbcTemplate() {
			@Override
			public int update(String sql, Object... args) {
				return 1;
			}
		};
		CSVDeSerializer d = new CSVDeSerializer(1, 2, prodTemplate, null,
				new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, null);
		// Set by hand to an empty map, which iterateAllRows fills per table, as recordsHeadersSeen
		// checks.
		d.dsTableColumns = new HashMap<>();
		return d;
	}

	private static String failure(String fileName, String content) throws IOException {
		CSVDeSerializer d = deSerializer(fileName, content);
		// The cause chain is followed to its end because the message checked sits on the innermost
		// exception.
		Throwable e = assertThrows(IOException.class, () -> d.iterateAllRows(new JdbcTemplate()));
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.getMessage();
	}

	@Test
	public void rejectsBadFiles() throws IOException {
		// An unknown csv name fails even though its header is valid.
		assertTrue(failure("ds_unknown.csv", "EXTERNAL_KEY\nk1").contains("ds_unknown.csv is not a supported csv file"));
		assertTrue(failure("ds_users.csv", "EXTERNAL_KEY,NICKNAME\nk1,x").contains("unsupported header: \"NICKNAME\""));
		assertTrue(failure("ds_users.csv", "EXTERNAL_KEY,SITE_NAME\n ,Main").contains("empty field in file ds_users.csv at line number 2"));
		// Both role lists are rejected, with and without a space after the comma.
		assertTrue(failure("ds_users.csv", "EXTERNAL_KEY,ROLE_LIST\nk1,\"Standard User,Super Admin\"").contains("Invalid list of roles"));
		assertTrue(failure("ds_users.csv", "EXTERNAL_KEY,ROLE_LIST\nk1,\"Standard User, company admin\"").contains("Invalid list of roles"));
		// A row shorter than its header fails instead of leaving the missing columns empty.
		assertTrue(failure("ds_users.csv", "EXTERNAL_KEY,SITE_NAME,LAST_NAME\nk1")
				.contains("more header columns than data columns in file ds_users.csv on line 2"));
		// a comment column before the data: each value still lands under its own header
		assertTrue(failure("ds_email_devices.csv", "TEST_COMMENT,EXTERNAL_KEY,USER_KEY\nnote,,u1").endsWith("column: EXTERNAL_KEY"));
	}

	@Test
	public void recordsHeadersSeen() throws IOException {
		// readme.txt is not a csv and is skipped without error. The header mixes case and includes
		// ACTION and TEST_COMMENT.
		CSVDeSerializer d = deSerializer("readme.txt", "skipped", "ds_users.csv", "EXTERNAL_KEY,Site_Name,ACTION,TEST_COMMENT\n");
		// There are no data rows, so 0 is returned.
		assertEquals(0, d.iterateAllRows(new JdbcTemplate()));
		assertEquals(Collections.singletonMap("ds_users.csv", Arrays.asList("external_key", "site_name", "action")),
				d.getVisitedHeaderMap());
		// Table columns keep the header's case, turn ACTION into ALARMPOINT_ACTION, drop
		// TEST_COMMENT and add LINE_NUMBER, while the visited map holds lower-case names without
		// the comment column.
		assertEquals(Arrays.asList("EXTERNAL_KEY", "Site_Name", "ALARMPOINT_ACTION", "LINE_NUMBER"), d.dsTableColumns.get("ds_users"));
		// The valid map covers all 12 supported files, not only those read; user_id is valid for
		// ds_users but was not visited.
		assertEquals(12, d.getValidHeaderMap().size());
		assertTrue(d.getValidHeaderMap().get("ds_users.csv").contains("user_id"));
		assertFalse(d.getVisitedHeaderMap().get("ds_users.csv").contains("user_id"));
	}

	/**
	 * The timeout fails the test if reading the manifest does not end.
	 */
	@Test(timeout = 20000)
	public void readsAManifestOverOneKilobyte() throws IOException {
		// 'Home Phone' plus 300 copies of '|Phone' is 10 + 300 × 6 = 1810 characters, over one
		// kilobyte.
		String devices = "Home Phone" + "|Phone".repeat(300);
		CSVDeSerializer d = deSerializer("manifest.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"deviceNamesToIgnore\">" + devices + "</entry></properties>");
		assertEquals(0, d.iterateAllRows(new JdbcTemplate()));
		assertEquals(devices, d.getManifest().getProperty("deviceNamesToIgnore"));
	}

	@Test
	public void supportedTables() {
		// Copied and sorted, so the comparison does not rely on the order getSupportedDSTables
		// returns.
		List<String> tables = new ArrayList<>(CSVDeSerializer.getSupportedDSTables());
		Collections.sort(tables);
		assertEquals(Arrays.asList("ds_email_devices", "ds_groups", "ds_person_supervisors", "ds_sites", "ds_team_memberships",
				"ds_teams", "ds_text_pager_devices", "ds_text_phone_devices", "ds_user_custom_values", "ds_user_join_attributes",
				"ds_users", "ds_voice_devices"), tables);
	}
}
