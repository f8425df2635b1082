/*
 * Builds a JDBC DataSource from four required properties, which are either passed in or loaded
 * from a config file through PropertiesLoader. The driver class is loaded before the URL and the
 * credentials are read.
 */
package com.quabelor.epic.util;

import java.io.IOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class DataSourceCreator {

    public static final String DRIVER_CLASS_NAME = "JDBC_DRIVER_CLASS_NAME";
    public static final String URL = "JDBC_URL";
    public static final String USERNAME = "JDBC_USERNAME";
    public static final String PASSWORD = "JDBC_PASSWORD";

    public static DataSource getDataSource(String dbConfigFilename) throws IOException {
        return getDataSource(PropertiesLoader.loadProperties(dbConfigFilename));
    }
    
    public static DataSource getDataSource(Properties props) throws IOException {
    
        String driverClassName = PropertiesLoader.getMandatoryProperty(props, DRIVER_CLASS_NAME);
        try {
            // Loading the class lets older drivers register themselves with DriverManager; a
            // missing class is rethrown as IOException, so callers handle a single exception type.
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new IOException("Could not find the JDBC driver class '" + driverClassName + "' in the classpath", e);
        }

        String url = PropertiesLoader.getMandatoryProperty(props, URL);
        String user = PropertiesLoader.getMandatoryProperty(props, USERNAME);
        String pass = PropertiesLoader.getMandatoryProperty(props, PASSWORD);

        // Spring's SingleConnectionDataSource hands out one shared connection, and the true flag
        // suppresses close calls on it, so a caller that closes it leaves the connection open for
        // reuse.
        return new SingleConnectionDataSource(url, user, pass, true);
    }
}
