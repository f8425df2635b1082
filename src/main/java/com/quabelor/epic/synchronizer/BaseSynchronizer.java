/*
 * Gives each table synchronizer a row queue, plus shared helpers that write audit events and match
 * incoming language and time-zone text against an organisation's configured values. Subclasses
 * take rows through queue and, while processing them, call logRowError, logFieldError and
 * logTableSummary. These set fields on the static audit event factory and pass the event to the
 * log manager. setLogManager must therefore run before any of them, or the call fails on a null
 * manager.
 */
package com.quabelor.epic.synchronizer;

import com.mitebex.apex.audit.AlarmPointSyncAuditEventType;
import com.mitebex.apex.audit.AlarmPointSyncLevelType;
import com.mitebex.apex.audit.AlarmPointSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.audit.SynchronizerTableSummaryAuditEvent;
import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseSynchronizer implements Synchronizer {

	/**
	 * Pairs one incoming row's column map with its position in the feed; the constructor is
	 * private, so rows enter only through queue.
	 */
	protected static class Row {
		protected final Map<String, Object> data;
		private final long rowNumber;
		private Row(final Map<String, Object> data, final long rowNumber) {
			this.data = data;
			this.rowNumber = rowNumber;
		}
	}
	
	/**
	 * Rows stay in arrival order and subclasses read them by index, so this order decides which of
	 * two clashing rows counts as the earlier one; 1000 is only the starting capacity.
	 */
	protected final List<Row> queue = new ArrayList<>(1000);
	protected final Organization organization;
	private DataSynchronizerLogManager logManager;

	public BaseSynchronizer(final Organization organization) {
		this.organization = organization;
	}
	
	public void setLogManager(final DataSynchronizerLogManager logManager) {
		this.logManager = logManager;
	}

	public void queue(final Map<String, Object> row, final long rowNumber) {
		this.queue.add(new Row(row, rowNumber));
	}

	protected void logRowError(final String externalKey, 
	                           final String auditMessage, 
									       final String tableName,  
									       final AlarmPointSyncAuditEventType auditType) {
		// The direction, date, key and table are set on the factory before getAuditEvent is
		// called; the event is always an import row failure, logged as a warning.
		SynchronizerAuditEventFactory.setDirection(SynchronizerAuditEventFactory.SynchronizerDirection.IMPORT);
		SynchronizerAuditEventFactory.setProcessDate(getTimestamp());
		SynchronizerAuditEventFactory.setRowKey(externalKey);
		SynchronizerAuditEventFactory.setTableName(tableName);
		SynchronizerAuditEvent event =
			SynchronizerAuditEventFactory.getAuditEvent(AlarmPointSyncLevelType.ROW, 
			                                            auditType, 
			                                            AlarmPointSyncStatusType.FAILURE);
		event.setAuditMessage(auditMessage);
		logManager.logWarn(event);		                                    
	}

	protected void logFieldError(final String externalKey, 
	                             final String auditMessage, 
	                             final String tableName, 
	                             final String fieldName, 
	                             final String fieldValue,
	                             final AlarmPointSyncAuditEventType auditType) {
		SynchronizerAuditEventFactory.setDirection(SynchronizerAuditEventFactory.SynchronizerDirection.IMPORT);
		SynchronizerAuditEventFactory.setProcessDate(getTimestamp());
		SynchronizerAuditEventFactory.setRowKey(externalKey);
		SynchronizerAuditEventFactory.setTableName(tableName);
		// A field error also carries the column name and the rejected value, and is built at FIELD
		// level rather than ROW.
		SynchronizerAuditEventFactory.setFieldName(fieldName);
		SynchronizerAuditEventFactory.setFieldValue(fieldValue);
		SynchronizerAuditEvent event =
			SynchronizerAuditEventFactory.getAuditEvent(AlarmPointSyncLevelType.FIELD,
			                                            auditType,
			                                            AlarmPointSyncStatusType.FAILURE);
		event.setAuditMessage(auditMessage);
		logManager.logWarn(event);
	}

	protected Timestamp getTimestamp() {
		// A Calendar's epoch milliseconds do not depend on its zone, so the result is the current
		// instant.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return new Timestamp(now.getTimeInMillis());
	}

	protected OrgLanguage findBestLanguage(final String language, 
			                                   final Collection<OrgLanguage> availableLanguages) {
		// Returns the first entry whose locale or language name equals the input ignoring case, or
		// null when none does or the collection is empty.
		OrgLanguage bestMatch = null;
		for (OrgLanguage orgLanguage : availableLanguages) {
			Language l = orgLanguage.getLanguage();
			if (l.getLocale().equalsIgnoreCase(language) ||
			    l.getName().equalsIgnoreCase(language)) {
				bestMatch = orgLanguage;
				break;
			}
		}
		return bestMatch;
	}

	protected SynchronizerAuditEvent logTableSummary(final String tableName,
			                                             final int success, 
			                                             final int failures, 
			                                             final int partialFailures) {
		SynchronizerAuditEventFactory.setDirection(SynchronizerAuditEventFactory.SynchronizerDirection.IMPORT);
		SynchronizerAuditEventFactory.setProcessDate(getTimestamp());
		SynchronizerAuditEventFactory.setTableName(tableName);
		SynchronizerTableSummaryAuditEvent event =
			(SynchronizerTableSummaryAuditEvent) SynchronizerAuditEventFactory.getAuditEvent(
 				AlarmPointSyncLevelType.TABLE_SUMMARY,
 				AlarmPointSyncAuditEventType.COMPLETE,
 				AlarmPointSyncStatusType.SUCCESS);
		// The parameters are in the order successes, failures, partial failures; the summary is
		// logged at info level and also returned.
		event.setParamList(Arrays.asList(success, failures, partialFailures));
		logManager.logInfo(event);
		return event;
	}

	/**
	 * Matches IDs with at least three slash-separated parts; the greedy first group keeps
	 * everything up to the second-last slash.
	 */
	private static final Pattern TRIPLE_TZ_PATTERN = Pattern.compile("(.+/).+/(.+)");
	protected OrgTimeZone findBestTimezone(final String timezone,
	                                       final Collection<OrgTimeZone> availableTimezones) {
		String adjustedTimeZone = timezone;
		// Before name matching, this one ID is rewritten to its spaced, apostrophed spelling, and
		// any other three-part ID loses its second-last part, so "America/Argentina/Buenos_Aires"
		// becomes "America/Buenos_Aires".
		if ("Antarctica/DumontDUrville".equalsIgnoreCase(adjustedTimeZone)) {
			adjustedTimeZone = "Antarctica/Dumont d'Urville";
		} else {
			final Matcher matcher = TRIPLE_TZ_PATTERN.matcher(adjustedTimeZone);
			if (matcher.matches()) {
				adjustedTimeZone = matcher.group(1) + matcher.group(2);
			}
		}
		// Stage one: a case-insensitive match of the adjusted ID against the entry's own name or
		// its zone's name.
		for (OrgTimeZone orgTZ : availableTimezones) {
			if (orgTZ.getName().equalsIgnoreCase(adjustedTimeZone) ||
					orgTZ.getTimeZone().getName().equalsIgnoreCase(adjustedTimeZone)) {
				return orgTZ;
			}
		}

		// The later stages take the ID as given, whose shortened form Java may not know. Java maps
		// an unknown ID to GMT, so an unrecognised name is matched in later stages as GMT.
		TimeZone requestedTZ = TimeZone.getTimeZone(timezone);
		// Stage two: the first entry whose rules equal those of the zone Java resolves from the
		// unadjusted ID.
		for (OrgTimeZone orgTZ : availableTimezones) {
			com.mitebex.apex.model.location.TimeZone tz = orgTZ.getTimeZone();
			if (tz.hasSameRules(requestedTZ)) {
				return orgTZ;
			}
		}

		final int requestedOffset = requestedTZ.getRawOffset();
		final boolean requestedUsesDST = requestedTZ.useDaylightTime();
		// Stage three: the first entry with the same raw offset and the same daylight-saving flag.
		for (OrgTimeZone orgTZ : availableTimezones) {
			com.mitebex.apex.model.location.TimeZone tz = orgTZ.getTimeZone();
			if (tz.useDaylightTime() == requestedUsesDST &&
			    tz.getRawOffset() == requestedOffset) {
				return orgTZ;
			}
		}

		// Stage four, nearest raw offset. On a tie, a later entry replaces the pick only if its
		// daylight-saving flag matches the request. So for a +05:30 request with +05:00 then
		// +06:00, both 30 minutes off, +06:00 wins only when its flag matches. Null comes back
		// only for an empty collection.
		OrgTimeZone bestMatch = null;
		for (OrgTimeZone orgTZ : availableTimezones) {
			com.mitebex.apex.model.location.TimeZone tz = orgTZ.getTimeZone();
			if (bestMatch == null) {
				bestMatch = orgTZ;
				continue;
			}

			int bestMatchOffsetDiff = Math.abs(bestMatch.getTimeZone().getRawOffset() - requestedOffset);
			int currentOffsetDiff = Math.abs(tz.getRawOffset() - requestedOffset);
			if (bestMatchOffsetDiff < currentOffsetDiff) continue;
			if (bestMatchOffsetDiff == currentOffsetDiff) {
				if (tz.useDaylightTime() == requestedUsesDST) {
					bestMatch = orgTZ;
				}
			} else {
				bestMatch = orgTZ;
			}
		}
		return bestMatch;
	}

}
