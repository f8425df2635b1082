// Stand-in for the host platform's import job statuses: the values stored in epic_uploads and audit_evs_all.
package com.mitebex.foundation.epic;

public enum SynchronizationJobStatus {
	FILE_UPLOADED, QUEUED, IGNORED, FILE_LOADING, FILE_LOAD_FAILED, TRANSFORM_RUNNING, TRANSFORM_FAILED,
	ADOPTION_STARTED, DELTA_RUNNING, DELTA_FAILED, DATA_SYNC_PROCESSING, DATA_SYNC_FAILED,
	COMPLETED_WITH_ERRORS, JOB_SUCCESS;

	public String getDbValue() {
		return name();
	}

	/** Message keys of job-details audit events. */
	public enum Messages {
		NTH_IN_QUEUE, SERVER_PROCESSING_STARTED, ERROR_CREATING_DATASYNC_DB_CONFIG, ERROR_ACCESS_DB_CONFIG,
		FILE_LOAD_FAILED, ERROR_READING_EXPORT_FILE, ERROR_POPULATING_STAGING_TABLES, RECORDS_COUNT,
		ERROR_APPLYING_TRANSFORM, ADOPTION_STARTED, DELTA_RUNNING, ERROR_CREATING_DELTA_TABLES,
		DATA_SYNC_FAILED, COMPLETED_WITH_ERRORS;

		public String getDbValue() {
			return name();
		}
	}
}
