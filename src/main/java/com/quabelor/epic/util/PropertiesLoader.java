/*
 * Loads Properties from a classpath resource or, failing that, from a file of the same name, and
 * reads required keys from them. When no key mentions jdbc or ws_user, the content is treated as
 * encrypted and is loaded again through a cipher using the same name.
 */
package com.quabelor.epic.util;

import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {
    
    private PropertiesLoader() {
    }

    /**
     * Load properties from a filename.  Looks both first on the classpath,
     * then on the local filesystem if not found on the classpath.
     */
    public static Properties loadProperties(String configFileName) throws IOException {
        // getResourceAsStream returns null when nothing matches, which triggers the file fallback;
        // a missing file then throws FileNotFoundException, which is an IOException.
        InputStream resourceAsStream = PropertiesLoader.class.getClassLoader().getResourceAsStream(configFileName);
        if (resourceAsStream == null) {
            // Try local file
            resourceAsStream = new FileInputStream(configFileName);
        }
        try {
            Properties props = new Properties();
            props.load(resourceAsStream);
            // The match ignores case and can sit anywhere in the key, so JDBC_URL or my_ws_user
            // both end the check and the plain properties are returned.
            for (String key : props.stringPropertyNames()) {
                if (key.toLowerCase().contains("jdbc") || key.toLowerCase().contains("ws_user")) {
                    return props;
                }
            }

            // Decrypt
            final UniversalTripleDES cipher = new UniversalTripleDES();
            cipher.initialize();
            // The cipher is given the file name rather than the stream opened above, which serves
            // only for the key check.
            return cipher.loadProperties(configFileName);
        } catch (SymmetricCipherException e) {
            throw new IOException("Could not read " + configFileName, e);
        } finally {
            // Closed on every path, including the early return and a cipher failure.
            resourceAsStream.close();
        }
    }


    public static String getMandatoryProperty(Properties props, String name) throws IOException {
        // containsKey checks only the stored entries, not defaults, and a key present with an
        // empty value is returned as an empty string.
        if (props.containsKey(name)) {
            return props.getProperty(name);
        } else {
            throw new IOException("Could not find " + name + " in properties file");
        }
    }
    
}
