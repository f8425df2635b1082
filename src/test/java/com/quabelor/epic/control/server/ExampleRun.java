package com.quabelor.epic.control.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Runs the program as the README does: example/setup.sh queues an upload built from a folder in
 * a fresh database "epic", then bin/epic imports it with the installation example/install.
 */
final class ExampleRun {
	private static final File LOG = new File("target/example-runs.log");

	private ExampleRun() {
	}

	/** Queues the upload of the folder and runs the import; returns the program's exit code. */
	static int importUpload(File folder) throws Exception {
		queueUpload(folder);
		return runImport();
	}

	/** Recreates the database and queues the upload of the folder for organization 42. */
	static void queueUpload(File folder) throws Exception {
		assertEquals("example/setup.sh " + folder, 0, run("bash", "example/setup.sh", folder.getPath()));
	}

	static int runImport() throws Exception {
		return runImport("example/install");
	}

	static int runImport(String installation) throws Exception {
		return run("bin/epic", "import", installation);
	}

	/** A copy of an example upload folder, to change before it is queued. */
	static Path copyOf(String exampleFolder, File target) throws Exception {
		FileUtils.copyDirectory(new File(exampleFolder), target);
		return target.toPath();
	}

	static void replace(Path file, String text, String replacement) throws Exception {
		String content = Files.readString(file);
		assertEquals(file + " holds " + text, true, content.contains(text));
		Files.writeString(file, content.replace(text, replacement));
	}

	static void execute(String sql) throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** Each row of the query as its columns joined by '|'. */
	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static String uploadStatus() throws SQLException {
		return rows("SELECT status FROM epic_uploads").get(0);
	}

	/** The rows of a staging table of the organization, columns and order as given. */
	static List<String> staged(String columns, String table, String orderBy) throws SQLException {
		String schema = rows("SELECT nspname FROM pg_namespace WHERE nspname LIKE 'ds\\_42\\_%'").get(0);
		return rows("SELECT " + columns + " FROM " + schema + "." + table + " ORDER BY " + orderBy);
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/epic", "epic", "epic");
	}

	private static int run(String... command) throws Exception {
		Files.writeString(LOG.toPath(), "$ " + String.join(" ", command) + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start().waitFor();
	}
}
