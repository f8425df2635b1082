// Stand-in for the host platform's DataSync program: takes the staging tables of one organization.
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.audit.AlarmPointSyncAuditEventType;
import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

public final class DataSynchronizerImpl {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataSynchronizerImpl.class);

	private DataSynchronizerImpl() {
	}

	public static class SyncReturnValue {
		private final int exitValue;
		private final ReportKeeper.SummaryReport report;
		private final String synchronizerName;

		SyncReturnValue(int exitValue, ReportKeeper.SummaryReport report, String synchronizerName) {
			this.exitValue = exitValue;
			this.report = report;
			this.synchronizerName = synchronizerName;
		}

		public int getExitValue() { return exitValue; }
		public ReportKeeper.SummaryReport getReport() { return report; }
		public String getSynchronizerName() { return synchronizerName; }
	}

	/**
	 * args: -f the configuration file (&lt;datasync&gt;&lt;table&gt;NAME&lt;/table&gt;...&lt;/datasync&gt;),
	 * -P the encrypted database properties, found on the context class path, -c the source name.
	 */
	public static SyncReturnValue doWork(String[] args, boolean unused, String dateSuffix) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();
		Properties props = cipher.loadProperties(options.get("-P"));
		NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(options.get("-f"))).getElementsByTagName("table");

		LOGGER.info("DataSync of source " + options.get("-c") + " as " + dateSuffix);
		long total = 0;
		try (Connection connection = DriverManager.getConnection(props.getProperty("JDBC_URL"),
				props.getProperty("JDBC_USERNAME"), props.getProperty("JDBC_PASSWORD"));
				Statement statement = connection.createStatement()) {
			for (int i = 0; i < tables.getLength(); i++) {
				String table = props.getProperty("DEFAULT_SCHEMA") + "." + tables.item(i).getTextContent().trim();
				try (ResultSet rs = statement.executeQuery("SELECT count(*) FROM " + table)) {
					rs.next();
					LOGGER.info(table + ": " + rs.getLong(1) + " rows");
					total += rs.getLong(1);
				}
			}
		}

		DatasyncJobDetailsAuditEvent event =
				SynchronizerAuditEventFactory.getDatasyncJobDetailsAuditEvent(SynchronizationJobStatus.JOB_SUCCESS);
		event.setType(AlarmPointSyncAuditEventType.SYSTEM_COMPLETE);
		event.setAuditMessage(SynchronizationJobStatus.JOB_SUCCESS.getDbValue());
		event.setParam1(String.valueOf(total));
		event.setParam2("0");
		DataSynchronizerLogContext.getDataSynchronizerLogManager().logInfo(event);
		return new SyncReturnValue(0, new ReportKeeper.SummaryReport(0, 0), dateSuffix);
	}

	public static void releaseResources() {
		// Nothing to release: doWork closes its own connection.
	}
}
