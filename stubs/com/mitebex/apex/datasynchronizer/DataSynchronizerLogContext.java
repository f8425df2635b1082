// Stand-in for the host platform's DataSync context: the log manager and services over the production database.
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SiteService;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public final class DataSynchronizerLogContext {
	private static final String DB_CONFIG = "common.properties";

	private static JdbcTemplate template;
	private static DataSynchronizerLogManager logManager;
	private static StaticListableBeanFactory beanFactory;

	private DataSynchronizerLogContext() {
	}

	public static synchronized DataSynchronizerLogManager getDataSynchronizerLogManager() {
		if (logManager == null) {
			logManager = new DataSynchronizerLogManager(template());
		}
		return logManager;
	}

	public static synchronized BeanFactory getLoggerApplicationContext() {
		if (beanFactory == null) {
			beanFactory = new StaticListableBeanFactory();
			beanFactory.addBean("transactionalOrganizationService", new OrganizationService(template()));
			beanFactory.addBean("transactionalSiteService", new SiteService(template()));
		}
		return beanFactory;
	}

	/** A connection per statement, each committing on its own, from common.properties, plain or encrypted. */
	private static JdbcTemplate template() {
		if (template == null) {
			Properties props = new Properties();
			InputStream in = DataSynchronizerLogContext.class.getClassLoader().getResourceAsStream(DB_CONFIG);
			try (InputStream config = in != null ? in : new FileInputStream(DB_CONFIG)) {
				props.load(config);
				if (!props.containsKey("JDBC_URL")) {
					UniversalTripleDES cipher = new UniversalTripleDES();
					cipher.initialize();
					props = cipher.loadProperties(DB_CONFIG);
				}
			} catch (IOException | SymmetricCipherException e) {
				throw new IllegalStateException("Cannot read " + DB_CONFIG, e);
			}
			DriverManagerDataSource dataSource = new DriverManagerDataSource(props.getProperty("JDBC_URL"),
					props.getProperty("JDBC_USERNAME"), props.getProperty("JDBC_PASSWORD"));
			dataSource.setDriverClassName(props.getProperty("JDBC_DRIVER_CLASS_NAME"));
			template = new JdbcTemplate(dataSource);
		}
		return template;
	}
}
