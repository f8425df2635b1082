/*
 * For each DS table except DS_SITES, builds a ServerSnapshot on Oracle and on PostgreSQL with the
 * same job type, org 42 and delta excludes. It then compares their column lists and checks the
 * Oracle query text. FILE tables come from CSVDeSerializer's supported list, EXPORT tables from
 * TableInfo.
 */
package com.quabelor.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabelor.epic.serialization.CSVDeSerializer;
import com.quabelor.epic.serialization.TableInfo;
import com.quabelor.epic.snapshot.Snapshot;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Oracle snapshot queries give the same DS columns as the PostgreSQL ones and take the org
 * filter. The checks hold whatever job type and dbms DeltaSubtitutionFactory cached first.
 */
public class OracleSnapshotTest {

	@Test
	public void fileTables() {
		List<String> tables = new ArrayList<>();
		for (String table : CSVDeSerializer.getSupportedDSTables()) {
			// ds_sites is dropped, leaving 11 of the 12 supported csv tables.
			if (!"ds_sites".equals(table)) {
				// Upper-cased to the form TableInfo uses, where DS_SITES is removed by that
				// spelling.
				tables.add(table.toUpperCase());
			}
		}
		assertEquals(11, tables.size());
		check("FILE", tables);
	}

	@Test
	public void exportTables() {
		// Copied into a new list before the removal, so the list TableInfo returned is left as it
		// was.
		List<String> tables = new ArrayList<>(TableInfo.getTableNames());
		tables.remove("DS_SITES");
		assertEquals(20, tables.size());
		check("EXPORT", tables);
	}

	private static void check(String jobType, List<String> tables) {
		for (String table : tables) {
			List<String> excludes = TableInfo.getDeltaExcludeColumns(table, jobType);
			ServerSnapshot oracle = new ServerSnapshot(jobType, new Snapshot("oracle", table), 42L, false, excludes);
			ServerSnapshot postgres = new ServerSnapshot(jobType, new Snapshot("postgresql", table), 42L, false, excludes);
			assertEquals(table, postgres.getColumnNames(), oracle.getColumnNames());
			String query = oracle.getQuery();
			// The exact getFilters text for the table and org 42 must appear, meaning the org
			// filter marker was replaced.
			assertTrue(table, query.contains(DeltaSubtitutionFactory.getFilters(table, 42L)));
			// No '--' remains, so the marker comment and any other SQL line comment are gone.
			assertFalse(table, query.contains("--"));
		}
	}
}
