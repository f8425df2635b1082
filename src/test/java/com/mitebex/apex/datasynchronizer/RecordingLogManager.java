/*
 * Test double that drops info events and appends each warning event's type to a public list in
 * call order, so a test can check which warnings a synchronizer raised.
 */
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.audit.AlarmPointSyncAuditEventType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;

import java.util.ArrayList;
import java.util.List;

/** Keeps the types of the warnings logged, without a database. */
public class RecordingLogManager extends DataSynchronizerLogManager {
	/**
	 * Public and mutable so tests read it directly, with one entry per logWarn call and duplicates
	 * kept.
	 */
	public final List<AlarmPointSyncAuditEventType> warnings = new ArrayList<>();

	public RecordingLogManager() {
		super(null);
	}

	@Override
	public void logInfo(SynchronizerAuditEvent event) {
	}

	@Override
	public void logWarn(SynchronizerAuditEvent event) {
		warnings.add(event.getType());
	}
}
