// Stand-in for the host platform's sync audit levels: what a DataSync audit row is about.
package com.mitebex.apex.audit;

public enum AlarmPointSyncLevelType {
	ROW, FIELD, TABLE_SUMMARY, JOB_DETAILS
}
