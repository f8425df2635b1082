/*
 * Checks that PropertiesLoader.loadProperties reads both a plain properties file and one written
 * encrypted by UniversalTripleDES, each in a temporary folder removed after the test.
 * getMandatoryProperty must return a present value and throw IOException for a missing key.
 */
package com.quabelor.epic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void plainFileIsReadAsIs() throws IOException {
		File file = folder.newFile("plain.properties");
		// Written as ISO-8859-1, the encoding java.util.Properties uses when it reads from a
		// stream.
		Files.write(file.toPath(), "JDBC_URL=jdbc:postgresql://h:5432/d\nNAME=x\n".getBytes(StandardCharsets.ISO_8859_1));
		Properties props = PropertiesLoader.loadProperties(file.getAbsolutePath());
		assertEquals("x", PropertiesLoader.getMandatoryProperty(props, "NAME"));
		assertThrows(IOException.class, () -> PropertiesLoader.getMandatoryProperty(props, "MISSING"));
	}

	@Test
	public void encryptedFileIsDecrypted() throws Exception {
		Properties stored = new Properties();
		stored.setProperty("JDBC_URL", "jdbc:postgresql://h:5432/d");
		// Only a path is made here; storeProperties is left to create the file.
		String path = new File(folder.getRoot(), "secret.properties").getAbsolutePath();
		UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();
		cipher.storeProperties(stored, path);
		// Properties equality compares entries, so the loaded result must hold exactly the one
		// stored key and value.
		assertEquals(stored, PropertiesLoader.loadProperties(path));
	}
}
