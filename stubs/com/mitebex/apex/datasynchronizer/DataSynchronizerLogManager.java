// Stand-in for the host platform's DataSync log manager: stores audit events in audit_evs_all and logs them.
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.audit.SynchronizerAuditEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataSynchronizerLogManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataSynchronizerLogManager.class);
	private static final String INSERT_EVENT = "INSERT INTO audit_evs_all (org_id, sync_name, sync_level_type, "
			+ "sync_audit_ev_type, sync_status_type, sync_job_status, table_name, row_key, field_name, field_value, "
			+ "audit_msg, param_1, param_2) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private final JdbcTemplate template;

	DataSynchronizerLogManager(JdbcTemplate template) {
		this.template = template;
	}

	public void logInfo(SynchronizerAuditEvent event) {
		store(event);
		LOGGER.info(describe(event));
	}

	public void logWarn(SynchronizerAuditEvent event) {
		store(event);
		LOGGER.warn(describe(event));
	}

	private void store(SynchronizerAuditEvent e) {
		template.update(INSERT_EVENT, e.getOrgId(), e.getSyncName(), name(e.getLevel()), name(e.getType()),
				name(e.getStatus()), name(e.getJobStatus()), e.getTableName(), e.getRowKey(), e.getFieldName(),
				e.getFieldValue(), e.getAuditMessage(), e.getParam1(), e.getParam2());
	}

	private static String describe(SynchronizerAuditEvent e) {
		return String.format("%s %s %s %s table=%s row=%s field=%s value=%s: %s [%s, %s]", e.getLevel(), e.getType(),
				e.getStatus(), e.getJobStatus(), e.getTableName(), e.getRowKey(), e.getFieldName(), e.getFieldValue(),
				e.getAuditMessage(), e.getParam1(), e.getParam2());
	}

	private static String name(Enum<?> value) {
		return value == null ? null : value.name();
	}
}
