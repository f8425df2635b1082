// Stand-in for the host platform's audit event factory: builds events from the current sync state.
package com.mitebex.apex.audit;

import com.mitebex.foundation.epic.SynchronizationJobStatus;

import java.sql.Timestamp;

public final class SynchronizerAuditEventFactory {

	public enum SynchronizerDirection { IMPORT }

	private static String synchronizationName;
	private static String organizationName;
	private static long organizationId;
	private static SynchronizerDirection direction;
	private static Timestamp processDate;
	private static String rowKey;
	private static String tableName;
	private static String fieldName;
	private static String fieldValue;

	private SynchronizerAuditEventFactory() {
	}

	public static void setSynchronizationName(String name) { synchronizationName = name; }
	public static void setDirection(SynchronizerDirection value) { direction = value; }
	public static void setProcessDate(Timestamp value) { processDate = value; }
	public static void setRowKey(String value) { rowKey = value; }
	public static void setTableName(String value) { tableName = value; }
	public static void setFieldName(String value) { fieldName = value; }
	public static void setFieldValue(String value) { fieldValue = value; }

	public static void setOrganization(String name, long id) {
		organizationName = name;
		organizationId = id;
	}

	public static SynchronizerAuditEvent getAuditEvent(AlarmPointSyncLevelType level,
			AlarmPointSyncAuditEventType type, AlarmPointSyncStatusType status) {
		SynchronizerAuditEvent event = level == AlarmPointSyncLevelType.TABLE_SUMMARY
				? new SynchronizerTableSummaryAuditEvent() : new SynchronizerAuditEvent();
		event.orgId = organizationId;
		event.syncName = synchronizationName;
		event.level = level;
		event.type = type;
		event.status = status;
		event.tableName = tableName;
		// Row and field values belong only to the levels that name a row or a field.
		if (level == AlarmPointSyncLevelType.ROW || level == AlarmPointSyncLevelType.FIELD) {
			event.rowKey = rowKey;
		}
		if (level == AlarmPointSyncLevelType.FIELD) {
			event.fieldName = fieldName;
			event.fieldValue = fieldValue;
		}
		return event;
	}

	public static DatasyncJobDetailsAuditEvent getDatasyncJobDetailsAuditEvent(SynchronizationJobStatus jobStatus) {
		DatasyncJobDetailsAuditEvent event = new DatasyncJobDetailsAuditEvent(organizationId);
		event.syncName = synchronizationName;
		event.level = AlarmPointSyncLevelType.JOB_DETAILS;
		event.jobStatus = jobStatus;
		return event;
	}
}
