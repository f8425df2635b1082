package com.quabelor.epic.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class EpicVersionUtil {

	private static final String VERSION_RESOURCE = "/epic-version.properties";

	private EpicVersionUtil() {
	}

	/**
	 * The version the build wrote into epic-version.properties, or "unknown" when it is absent.
	 */
	public static String getEpicVersion() {
		Properties props = new Properties();
		try (InputStream in = EpicVersionUtil.class.getResourceAsStream(VERSION_RESOURCE)) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			// the version only labels the log
		}
		return props.getProperty("version", "unknown");
	}
}
