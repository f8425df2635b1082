// Stand-in for the host platform's sync audit statuses: the outcome a DataSync audit row records.
package com.mitebex.apex.audit;

public enum AlarmPointSyncStatusType {
	FAILURE, PARTIAL_FAILURE, SUCCESS
}
