// Stand-in for the host platform's sync audit event: the values of one audit_evs_all row.
package com.mitebex.apex.audit;

import com.mitebex.foundation.epic.SynchronizationJobStatus;

import java.util.List;

public class SynchronizerAuditEvent {
	long orgId;
	String syncName;
	AlarmPointSyncLevelType level;
	AlarmPointSyncAuditEventType type;
	AlarmPointSyncStatusType status;
	SynchronizationJobStatus jobStatus;
	String tableName;
	String rowKey;
	String fieldName;
	String fieldValue;
	String auditMessage;
	String param1;
	String param2;

	SynchronizerAuditEvent() {
	}

	SynchronizerAuditEvent(long orgId) {
		this.orgId = orgId;
	}

	public long getOrgId() { return orgId; }
	public String getSyncName() { return syncName; }
	public AlarmPointSyncLevelType getLevel() { return level; }
	public AlarmPointSyncAuditEventType getType() { return type; }
	public void setType(AlarmPointSyncAuditEventType type) { this.type = type; }
	public AlarmPointSyncStatusType getStatus() { return status; }
	public SynchronizationJobStatus getJobStatus() { return jobStatus; }
	public String getTableName() { return tableName; }
	public String getRowKey() { return rowKey; }
	public String getFieldName() { return fieldName; }
	public String getFieldValue() { return fieldValue; }
	public String getAuditMessage() { return auditMessage; }
	public void setAuditMessage(String auditMessage) { this.auditMessage = auditMessage; }
	public String getParam1() { return param1; }
	public String getParam2() { return param2; }

	public void setParamList(List<?> params) {
		param1 = param(params, 0);
		param2 = param(params, 1);
	}

	private static String param(List<?> params, int index) {
		return params.size() > index && params.get(index) != null ? String.valueOf(params.get(index)) : null;
	}
}
