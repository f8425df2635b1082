/*
 * Checks SqlObjectAdapter's JSON encoding. A Timestamp is written as '_T' followed by its
 * milliseconds, and a string starting with '_T' gets an extra leading underscore so it reads back
 * as a string. Long, Boolean and other strings pass through unchanged, and an Integer or a JSON
 * array is rejected.
 */
package com.quabelor.epic.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.sql.Timestamp;

import org.junit.Test;

public class SqlObjectAdapterTest {

	private final SqlObjectAdapter adapter = new SqlObjectAdapter();

	private Object read(JsonPrimitive json) {
		return adapter.deserialize(json, Object.class, null);
	}

	@Test
	public void writesAndReadsValues() {
		assertEquals(new JsonPrimitive("_T1000"), adapter.serialize(new Timestamp(1000), Timestamp.class, null));
		assertEquals(new Timestamp(1000), read(new JsonPrimitive("_T1000")));
		// '_T_x' gains one underscore, and every string in the loop, including ones shaped like
		// timestamps, comes back unchanged after a write and a read.
		assertEquals(new JsonPrimitive("__T_x"), adapter.serialize("_T_x", String.class, null));
		for (String s : new String[] {"_T_x", "_T", "_Tabc", "_T1000", "__T_x"}) {
			assertEquals(s, read((JsonPrimitive) adapter.serialize(s, String.class, null)));
		}
		assertEquals(new JsonPrimitive("plain"), adapter.serialize("plain", String.class, null));
		assertEquals("plain", read(new JsonPrimitive("plain")));
		assertEquals(new JsonPrimitive(7L), adapter.serialize(7L, Long.class, null));
		// A JSON number reads back as a Long, even when built from an int.
		assertEquals(Long.valueOf(7), read(new JsonPrimitive(7)));
		assertEquals(new JsonPrimitive(true), adapter.serialize(Boolean.TRUE, Boolean.class, null));
		assertEquals(Boolean.FALSE, read(new JsonPrimitive(false)));
	}

	@Test
	public void rejectsOtherTypes() {
		// An Integer is rejected even though a Long is accepted, and a JSON array cannot be read.
		assertThrows(RuntimeException.class, () -> adapter.serialize(7, Integer.class, null));
		assertThrows(RuntimeException.class, () -> adapter.deserialize(new JsonArray(), Object.class, null));
	}
}
