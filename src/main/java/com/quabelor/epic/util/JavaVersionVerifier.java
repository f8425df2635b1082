/*
 * Reads the running JVM's java.version property and stops the process with status -1 when the
 * release is below 6 or the string has no leading number.
 */
package com.quabelor.epic.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaVersionVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaVersionVerifier.class);
    /**
     * Group 1 is the leading number and group 2 the optional number after the first dot; the rest
     * is ignored.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?.*");

    private JavaVersionVerifier() {
    }

    public static void verifyJava6() {
        String version = System.getProperty("java.version");
        Matcher m = VERSION_PATTERN.matcher(version);
        if (!m.matches()) {
            LOGGER.error("Non-compliant JVM doesn't specify version number");
            System.exit(-1);
        }
        // Example: 1.8.0_202 gives major 1, which becomes 8 from group 2; 11.0.2 gives 11; 17
        // gives 17 with group 2 null.
        int major = Integer.parseInt(m.group(1));
        // Old "1.x" version scheme carries the release number in the second part
        if (major == 1 && m.group(2) != null) {
            major = Integer.parseInt(m.group(2));
        }
        // For example, 1.5.0 maps to 5 and exits here.
        if (major < 6) {
            LOGGER.error("To run this utility, you need Java 6+ installed and in your PATH");
            System.exit(-1);
        }
    }
}
