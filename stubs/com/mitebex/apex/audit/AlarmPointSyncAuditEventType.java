// Stand-in for the host platform's sync audit event types: what a DataSync audit row reports.
package com.mitebex.apex.audit;

public enum AlarmPointSyncAuditEventType {
	MULTIPLE_MATCHES, FIELD_ERROR, CANNOT_REMOVE_OBJECT, COMPLETE, SYSTEM_COMPLETE
}
