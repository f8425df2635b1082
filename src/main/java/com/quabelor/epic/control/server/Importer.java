/*
 * Imports queued data uploads into a production database in batches, one organization at a time.
 * importEpicUploads moves uploaded rows to queued and orders organizations by their newest queued
 * upload. It logs each organization's queue position, then passes that organization's latest
 * queued upload to importEpicUpload. importEpicUpload runs a fixed pipeline: mark loading, ignore
 * older uploads, create a staging schema, decrypt and deserialize the file into staging tables,
 * transform, adopt external keys, run the delta tool and then the data synchronizer. It writes a
 * status to the upload row at each step and a terminal status with a conclusion time at the first
 * failure. The manifest field carries upload properties from deserialization to the delta step,
 * and on Oracle broad privileges are granted to the production user for the run and revoked
 * afterwards.
 */
package com.quabelor.epic.control.server;

import com.mitebex.apex.audit.AlarmPointSyncAuditEventType;
import com.mitebex.apex.audit.AlarmPointSyncLevelType;
import com.mitebex.apex.audit.AlarmPointSyncStatusType;
import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.database.AlarmPointSupportedDBMS;
import com.mitebex.apex.datasynchronizer.DataSynchronizerImpl;
import com.mitebex.apex.datasynchronizer.DataSynchronizerLogContext;
import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.apex.datasynchronizer.exceptions.AlarmPointCannotProcessConfigException;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.exceptions.AlarmPointUserDoesNotExistException;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.datasynchronizer.DataSyncRunner;
import com.quabelor.datasynchronizer.DataSyncSchemaCreator;
import com.quabelor.delta.DeltaRunner;
import com.quabelor.epic.EpicUploadDataType;
import com.quabelor.epic.serialization.CSVDeSerializer;
import com.quabelor.epic.serialization.DeSerializer;
import com.quabelor.epic.synchronizer.SynchronizationDispatcher;
import com.quabelor.epic.synchronizer.Synchronizer;
import com.quabelor.epic.util.DataSourceCreator;
import com.quabelor.epic.util.PropertiesLoader;
import com.quabelor.kettle.TransformRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class Importer {
	private static final Logger LOGGER = LoggerFactory.getLogger(Importer.class);

	public static final String DEVICE_NAMES_TO_IGNORE_PROPERTY = "deviceNamesToIgnore";
	public static final String MIRROR_PROPERTY = "mirror";
	public static final String VERSION_PROPERTY = "autoDataSyncVersion";
	public static final String AUTO_DATASYNC_FILENAME= "auto-datasync.ktr";
	/**
	 * Keys that every zip-sync manifest must contain; populateDataSyncTables reports all missing
	 * keys in one error rather than only the first.
	 */
	private static final String [] MANIFEST_PROPERTIES = {DEVICE_NAMES_TO_IGNORE_PROPERTY, MIRROR_PROPERTY, VERSION_PROPERTY};

	private static final String DB_CONFIG = "common.properties";


	

	/**
	 * Every query below that ends in "id=?" expects exactly one upload row, because it is run
	 * through queryForObject or queryForLong.
	 */
	private static final String QUERY_SYNCHRONIZER_NAME_BY_ID = "SELECT synchronizer_name FROM epic_uploads WHERE id=?";

	private static final String QUERY_UPLOAD_TIMEZONE = "SELECT time_zone FROM epic_uploads WHERE ID = ?";
	private static final String QUERY_UPLOAD_FILE_NAME = "SELECT file_name FROM epic_uploads WHERE ID = ?";
	/**
	 * Reads the configured file storage root; getSanLocation needs exactly one non-blank value.
	 */
	private static final String QUERY_SAN_LOCATION = "SELECT qv.qcp_value FROM qcp_values qv , qcps q WHERE q.qcp_key = 'SAN_LOCATION' AND q.qcp_id =  qv.qcp_id";
	private static final String QUERY_UPLOAD_COMPANY_NAME = "SELECT name FROM orgs WHERE org_id = ?";

	// the order of the below is important, the most recently created uploads come first
	private static final String QUERY_DISTINCT_ORG_ID = "SELECT org_id FROM epic_uploads WHERE status = '"
		+ SynchronizationJobStatus.QUEUED.getDbValue() + "' " + "GROUP BY org_id "
		+ "ORDER BY max(when_created) DESC";

	/**
	 * Runs once at job start, so uploads that arrive later stay in the uploaded state and are not
	 * matched by any queued-status query during this run.
	 */
	private static final String UPDATE_STATUS_TO_QUEUED = "UPDATE epic_uploads SET status = '"
		+ SynchronizationJobStatus.QUEUED.getDbValue() + "' " + "WHERE status = '"
		+ SynchronizationJobStatus.FILE_UPLOADED.getDbValue() + "'";
	/**
	 * Takes the load start time from getTimestamp, the same source used for the conclusion time
	 * below.
	 */
	private static final String UPDATE_STATUS_LOAD_PROCESSING = "UPDATE epic_uploads SET status = '"
		+ SynchronizationJobStatus.FILE_LOADING.getDbValue() + "' "
		+ ", load_started = ? " + "WHERE id = ?";
	private static final String UPDATE_STATUS_WHERE_ID = "UPDATE epic_uploads SET status = ? WHERE id = ?";
	/**
	 * Used for every terminal failure, which records the moment the job concluded.
	 */
	private static final String UPDATE_STATUS_COMPLETE_WHERE_ID = "UPDATE epic_uploads SET status = ? "
		+ ", job_concluded = ? WHERE id = ?";
	/**
	 * Used only on the data-sync path, which also stores the synchronizer name returned by the
	 * data synchronizer.
	 */
	private static final String UPDATE_STATUS_COMPLETE_WHERE_ID_WITH_SYNC_NAME = "UPDATE epic_uploads "
		+ "SET status = ? , SYNCHRONIZER_NAME = ? , job_concluded = ? WHERE id = ?";

	/**
	 * Feeds setPreviousUploadsToIgnore, which keeps only the newest queued upload of an
	 * organization.
	 */
	private static final String QUERY_ALL_FILE_UPLOADS_FOR_ORG = "SELECT id FROM epic_uploads "
		+ "WHERE org_id = ? " + "AND STATUS = '" + SynchronizationJobStatus.QUEUED.getDbValue() + "'";

	/**
	 * Treats the highest id as the latest upload; the ordering by creation time is used only to
	 * rank organizations.
	 */
	private static final String QUERY_LATEST_FILE_UPLOAD_FOR_ORG = "SELECT max(id) FROM epic_uploads "
		+ "WHERE org_id = ? " + "AND STATUS = '" + SynchronizationJobStatus.QUEUED.getDbValue() + "'";

	/**
	 * Together with the delete below, this removes both the stored files and the rows of uploads
	 * still queued for an organization.
	 */
	private static final String SELECT_QUEUED_FILES_FOR_ORG = "SELECT file_name FROM epic_uploads "
		+ "WHERE org_id = ? AND status = '" + SynchronizationJobStatus.QUEUED.getDbValue() + "'";

	private static final String DELETE_QUEUED_FILES_FOR_ORG = "DELETE FROM epic_uploads "
		+ "WHERE org_id = ? AND status = '" + SynchronizationJobStatus.QUEUED.getDbValue() + "'";

	private static final String QUERY_UPLOAD_TYPE = "SELECT data_type FROM epic_uploads WHERE id = ?";

	/**
	 * Finds the job-details completion audit row of one synchronization, excluding failed ones;
	 * param_1 holds the success count and param_2 the failure count merged by
	 * updateRecordsProcessed.
	 */
	private static final String QUERY_SYSTEM_COMPLETE = "SELECT org_id, audit_ev_id, audit_msg, param_1, param_2  FROM audit_evs_all "
			+ "WHERE sync_audit_ev_type = ?   "
			+ "AND sync_level_type= ?   "
			+ "AND sync_name = ?   "
			+ "AND sync_job_status != '"
			+ SynchronizationJobStatus.Messages.DATA_SYNC_FAILED.getDbValue() + "'";
	
	/**
	 * Reset to null and refilled for each upload by populateDataSyncTables; only zip-sync uploads
	 * fill it, so cloud-sync uploads reach the mirror check and the delta runner with null.
	 */
	private Properties manifest = null;
	

	/**
	 * Seeds the static audit factory with a random synchronization name; each organization's
	 * processing later replaces it with the name stored on its upload.
	 */
	public  Importer() {
		SynchronizerAuditEventFactory.setSynchronizationName(UUID.randomUUID().toString());
	}
	
	/**
	 * Fetched lazily by logSyncJobDetailsAuditEvent and then handed to the dispatcher, the
	 * deserializers and the multiple-match handler; importEpicUpload logs an event before it
	 * builds its dispatcher, so the field is set by then.
	 */
	private DataSynchronizerLogManager dsLogManager;
	
	/**
	 * Records a job-details event at info level whose parameter list is the given params in order,
	 * for example the queue position "3" for the third organization.
	 */
	private void logSyncJobDetailsAuditEvent(SynchronizationJobStatus jobStatus, String messageKey, String ... params) {
		if (dsLogManager == null) {
			dsLogManager = DataSynchronizerLogContext.getDataSynchronizerLogManager();
		}
		DatasyncJobDetailsAuditEvent event = SynchronizerAuditEventFactory.getDatasyncJobDetailsAuditEvent(jobStatus);
		event.setAuditMessage(messageKey);
		event.setParamList(Arrays.asList(params));
		dsLogManager.logInfo(event);
	}

	/**
	 * Returns true only if every organization's upload succeeded; if nothing is queued it revokes
	 * the privileges and ends the JVM with status 0 instead of returning.
	 */
	boolean importEpicUploads() throws IOException, SQLException {
		boolean jobSuccess = true;

		System.setProperty("DISABLE_CONFIGURABLE", "true");

		Properties prodProps = PropertiesLoader.loadProperties(DB_CONFIG);

		// Privileges are granted before any production work, and every path below that ends the
		// run revokes them again.
		grantPrivileges(prodProps.getProperty("JDBC_USERNAME"));

		DataSource prodDataSource = DataSourceCreator.getDataSource(prodProps);
		// The autocommit setting applies to this connection; it carries over to later work only
		// when the data source hands out that same connection again.
		prodDataSource.getConnection().setAutoCommit(true);
		JdbcTemplate prodTemplate = new JdbcTemplate(prodDataSource);

		// All organizations share this root; each one's files are stored under root/orgId.
		String sanPath = getSanLocation(prodTemplate);

		DataSyncSchemaCreator dsSchemaCreator = DataSyncSchemaCreator.newInstance(prodProps, sanPath);

		// update statuses to indicate job has been queued
		prodTemplate.update(UPDATE_STATUS_TO_QUEUED);

		// get queued job list
		List<Long> orgIds = prodTemplate.queryForList(QUERY_DISTINCT_ORG_ID, Long.class);

		// Counts organizations, not files, because each organization contributes only its latest
		// queued upload.
		int numberOfUploadsToProcess = orgIds.size();

		if (numberOfUploadsToProcess > 0) {
			LOGGER.info("Processing " + numberOfUploadsToProcess + " EPIC upload file(s).");
		} else {
			LOGGER.info("There are no EPIC upload files to process.");
			revokePrivileges(prodProps.getProperty("JDBC_USERNAME"));
			System.exit(0);
		}

		try {
			// This first pass only announces positions: the organization with the most recently
			// created upload is reported as 1, the next as 2, and so on.
			for (int i = 0; i < orgIds.size(); i++) {
				long epicUploadId = prodTemplate.queryForLong(QUERY_LATEST_FILE_UPLOAD_FOR_ORG, orgIds.get(i));
				String synchronizerName = prodTemplate.queryForObject(
						QUERY_SYNCHRONIZER_NAME_BY_ID, String.class, epicUploadId);
				SynchronizerAuditEventFactory.setSynchronizationName(synchronizerName);
				
				String messageKey = SynchronizationJobStatus.Messages.NTH_IN_QUEUE.getDbValue();
				logSyncJobDetailsAuditEvent(SynchronizationJobStatus.QUEUED, messageKey, String.valueOf(i + 1));
			}

			// Repeats the same lookups as the first pass so that processing follows the announced
			// order.
			for (Long orgId : orgIds) {
				long epicUploadId = prodTemplate.queryForLong(QUERY_LATEST_FILE_UPLOAD_FOR_ORG, orgId);
				String synchronizerName = prodTemplate.queryForObject(
						QUERY_SYNCHRONIZER_NAME_BY_ID, String.class, epicUploadId);
				// Stays false when importEpicUpload throws, so the overall result becomes false
				// while the remaining organizations are still processed.
				boolean fileSuccess = false;
				try {
					fileSuccess = importEpicUpload(epicUploadId, orgId, prodTemplate, synchronizerName, sanPath, dsSchemaCreator);
				} catch (Exception ex) {
					// the next organizations are still processed
					LOGGER.error("Could not process the EPIC upload of organization " + orgId, ex);
				}

				// The datasync commands will effectively disable autocommit on the datasource, need to
				// replace it so that the same value can be fetched as is currently set in common.properties.
				prodDataSource = DataSourceCreator.getDataSource(DB_CONFIG);
				// The fresh data source is bound to the template before cleanup, because the
				// previous one may have been destroyed by closeConnection inside importEpicUpload.
				prodDataSource.getConnection().setAutoCommit(true);
				prodTemplate.setDataSource(prodDataSource);

				// queued files for the organization are cleaned up whatever the outcome
				cleanupFilesForOrg(orgId, sanPath, prodTemplate);

				// Accumulates with AND: after one failed organization, the job result stays false.
				jobSuccess &= fileSuccess;
			}
		} catch (Exception ex) {
			LOGGER.error("Exiting with exception: ", ex);
			jobSuccess = false;
		} finally {
			// Runs on success and failure alike, so privileges are revoked and connections
			// released once the loop has started.
			revokePrivileges(prodProps.getProperty("JDBC_USERNAME"));
			closeConnection(prodDataSource);
			DataSynchronizerImpl.releaseResources();
		}

		return jobSuccess;

	}
	/**
	 * With queued ids 5, 7 and 9 and latest id 9, uploads 5 and 7 become IGNORED; the latest is
	 * already in the loading state by now, so the id check only guards it.
	 */
	private void setPreviousUploadsToIgnore(JdbcTemplate prodTemplate, long epicUploadId, Long orgId) {
		// update the status of previous uploads for this organization to not use
		List<Integer> epicUploadIdList = prodTemplate.queryForList(QUERY_ALL_FILE_UPLOADS_FOR_ORG, new Object[] { orgId },
				Integer.class);

		// set all but the latest upload's status to IGNORED
		for (int uploadId : epicUploadIdList) {
			if (uploadId != epicUploadId) {
				prodTemplate.update(UPDATE_STATUS_WHERE_ID, SynchronizationJobStatus.IGNORED.getDbValue(),
						uploadId);
			}
		}
	}

	/**
	 * Fails with a RuntimeException both when the query itself fails, for example when it finds no
	 * row or several, and when the stored value is blank.
	 */
	private String getSanLocation(JdbcTemplate prodTemplate) {
		String returnValue;
		String ERROR_MESSAGE = "Cannot retrieve configured 'File Storage Location'";
		try {
			returnValue = prodTemplate.queryForObject(
					QUERY_SAN_LOCATION, String.class);
		} catch (RuntimeException e) {
			LOGGER.warn(ERROR_MESSAGE);
			throw new RuntimeException(ERROR_MESSAGE, e);
		}
		if (StringUtils.isBlank(returnValue)) {
			LOGGER.warn(ERROR_MESSAGE);
			throw new RuntimeException(ERROR_MESSAGE);
		}
		return returnValue;
	}

	/**
	 * Returns false at the first failing stage after writing that stage's failed status with a
	 * conclusion time. Returns true once data sync has run and its status is stored, even if
	 * deleting the file then fails. Exceptions from status updates or key adoption are not caught
	 * here and reach the caller.
	 */
	private boolean importEpicUpload(long epicUploadId,
		long orgId,
		JdbcTemplate prodTemplate,
		String synchronizerName,
		String sanPath,
		DataSyncSchemaCreator dsSchemaCreator) {

		// Set again because the queue-position pass left the factory holding the name of the last
		// organization in the list.
		SynchronizerAuditEventFactory.setSynchronizationName(synchronizerName);
		
		// upload has started processing, update status
		// and the date/time at which processing started
		prodTemplate.update(UPDATE_STATUS_LOAD_PROCESSING, getTimestamp(), epicUploadId);

		logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOADING, SynchronizationJobStatus.Messages.SERVER_PROCESSING_STARTED.getDbValue());
		
		// Runs after the loading update, so this upload is no longer queued when older ones are
		// marked.
		setPreviousUploadsToIgnore(prodTemplate, epicUploadId, orgId);

		String jobType = prodTemplate.queryForObject(QUERY_UPLOAD_TYPE, String.class, epicUploadId);

		String companyName = prodTemplate.queryForObject(QUERY_UPLOAD_COMPANY_NAME, new Object[] { orgId },
			String.class);
		String fileName = prodTemplate.queryForObject(QUERY_UPLOAD_FILE_NAME, new Object[] { epicUploadId },
			String.class);
		// For example, root "/data" and organization 42 give "/data" followed by the separator and
		// "42".
		String orgSanPath = sanPath + File.separator + orgId;

		SynchronizerAuditEventFactory.setOrganization(companyName, orgId);

		SynchronizationDispatcher dispatcher = new SynchronizationDispatcher(
				DataSynchronizerLogContext.getLoggerApplicationContext(),
				orgId,
				dsLogManager);

		LOGGER.info("Processing EPIC upload file " + fileName + " for organization " + companyName);

		DataSource dsDataSource = null;
		try {
			// Every failure while building the staging schema ends this upload with
			// FILE_LOAD_FAILED; the loop in importEpicUploads then moves to the next organization.
			dsDataSource = dsSchemaCreator.createDataSyncSchemaForOrg(orgId);
		} catch (DataAccessException e) {
			LOGGER.error("Could not create Schema for Organization " + companyName + " " + e.getLocalizedMessage(),
				e);
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
				getTimestamp(), epicUploadId);
			// skip to next organization
			return false;

		} catch (SymmetricCipherException e) {
			LOGGER.error("Could not create Datasync database configuration " + e.getLocalizedMessage(), e);
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
				getTimestamp(), epicUploadId);
			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOAD_FAILED,
					SynchronizationJobStatus.Messages.ERROR_CREATING_DATASYNC_DB_CONFIG.getDbValue(), e.getLocalizedMessage());
			// skip to next organization
			return false;
		} catch (IOException e) {
			LOGGER.error("Could not access database configuration  " + e.getLocalizedMessage(), e);
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
				getTimestamp(), epicUploadId);
			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOAD_FAILED,
					SynchronizationJobStatus.Messages.ERROR_ACCESS_DB_CONFIG.getDbValue(), e.getLocalizedMessage());
			// skip to next organization
			return false;
		} catch (SQLException e) {
			LOGGER.error("Could not create DataSync database connection.  " + e.getLocalizedMessage(), e);
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
				getTimestamp(), epicUploadId);
			// skip to next organization
			return false;
		}

		// The stored file name is relative to the organization's folder.
		String exportFilePath = orgSanPath + File.separator + fileName;

		// populate DataSync tables
		DeSerializerResult deSerializerResult;
		try {
			// CSV import errors can throw this, and that's a case we want to note
			deSerializerResult = populateDataSyncTables(dispatcher, orgId, epicUploadId, jobType, exportFilePath, dsDataSource,
					prodTemplate);
		} catch (AlarmPointCannotProcessConfigException e) {
			String message = e.getMessage();
			// "<message>" is 9 characters and "</message>" is 10, so "<message>bad</message>" logs
			// "bad"; the audit event still carries the full message.
			if (message != null && message.startsWith("<message>")) {
				// strip the xml from error message
				LOGGER.error(message.substring(9, message.length() - 10));
			}

			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);

			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOAD_FAILED,
						SynchronizationJobStatus.Messages.FILE_LOAD_FAILED.getDbValue(), message);

			return false;

		} catch (InvalidObjectException e) {
			LOGGER.error(e.getLocalizedMessage());
			LOGGER.debug("Stacktrace: ", e);

			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);

			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOAD_FAILED,
					SynchronizationJobStatus.Messages.ERROR_READING_EXPORT_FILE.getDbValue(), e.getLocalizedMessage());

			return false;
		} catch (IOException e) {
			// could not read file
			LOGGER.error("Could not read from export file " + e.getLocalizedMessage());
			LOGGER.debug("Stacktrace: ", e);

			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);

			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOAD_FAILED,
					SynchronizationJobStatus.Messages.ERROR_READING_EXPORT_FILE.getDbValue(), e.getLocalizedMessage());

			return false;
		} catch (Exception e) {
			LOGGER.error("Could not populate staging tables " + e.getLocalizedMessage());
			LOGGER.debug("Stacktrace: ", e);
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.FILE_LOAD_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);

			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.FILE_LOAD_FAILED,
					SynchronizationJobStatus.Messages.ERROR_POPULATING_STAGING_TABLES.getDbValue(), e.getLocalizedMessage());

			return false;
		}
		LOGGER.info("Running new Synchronizer");
		// Mirror mode is chosen only when the manifest asks for it, so cloud-sync uploads, which
		// have no manifest, always use SYNC.
		Synchronizer.SyncResult syncResult = dispatcher.finish(deSerializerResult.isMirrorMode()
				? Synchronizer.Mode.MIRROR : Synchronizer.Mode.SYNC);

		// apply transformation
		LOGGER.info("Applying transformation.");
		prodTemplate.update(UPDATE_STATUS_WHERE_ID, SynchronizationJobStatus.TRANSFORM_RUNNING.getDbValue(),
			epicUploadId);

		// get the time zone used to create the upload date
		String timeZone = prodTemplate.queryForObject(QUERY_UPLOAD_TIMEZONE, new Object[] { epicUploadId },
			String.class);

		try {
			List<String> requiredFiles = null;
			// Zip-sync transformations require the auto-datasync file, while other types pass a
			// null list.
			if (EpicUploadDataType.isZipSync(jobType)) {
				requiredFiles = new ArrayList<String>();
				requiredFiles.add(AUTO_DATASYNC_FILENAME);
			}
			
			TransformRunner.runTransformation(dsDataSource, dsSchemaCreator.dbPasswordToUse(), orgSanPath, timeZone,
					requiredFiles, jobType, DataSyncSchemaCreator.schemaName());
		} catch (Exception e) {
			LOGGER.error("Failed to apply transformation for Organization " + companyName + " "
				+ e.getLocalizedMessage(), e);

			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.TRANSFORM_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);

			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.TRANSFORM_FAILED,
					SynchronizationJobStatus.Messages.ERROR_APPLYING_TRANSFORM.getDbValue(), e.getLocalizedMessage());

			// this is likely a failure in the transform so we will skip to next
			return false;
		}

		// Runs after the transformation and before the delta tool, on the staging schema that the
		// transformation filled.
		updateProductionExternalKeys(prodTemplate, orgId, DataSyncSchemaCreator.schemaName(), epicUploadId);
		
		// run delta tool
		logSyncJobDetailsAuditEvent(SynchronizationJobStatus.DELTA_RUNNING, SynchronizationJobStatus.Messages.DELTA_RUNNING.getDbValue());
		prodTemplate.update(UPDATE_STATUS_WHERE_ID, SynchronizationJobStatus.DELTA_RUNNING.getDbValue(), epicUploadId);

		try {
			// Reads the manifest of this upload, which is null for cloud sync, and uses the
			// production template's current data source.
			DeltaRunner deltaRunner = DeltaRunner.getInstance(jobType, manifest, prodTemplate.getDataSource());
			deltaRunner.run(orgId);
			prodTemplate.update(UPDATE_STATUS_WHERE_ID, SynchronizationJobStatus.DATA_SYNC_PROCESSING.getDbValue(),
				epicUploadId);

		} catch (Exception e) {
			LOGGER.error("Could not create delta tables " + e.getLocalizedMessage(), e);
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.DELTA_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);

			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.DELTA_FAILED,
					SynchronizationJobStatus.Messages.ERROR_CREATING_DELTA_TABLES.getDbValue(), e.getLocalizedMessage());

			return false;
		}
		finally {
			closeConnection(dsDataSource);
			closeConnection(prodTemplate.getDataSource());
		}

		// run datasync
		LOGGER.info("Running DataSynchronizer.");
		try {
			// The datasync commands will effectively disable autocommit on the datasource, so a
			// fresh datasource is used with the settings specified in the properties
			DataSource ds = DataSourceCreator.getDataSource(DB_CONFIG);
			ds.getConnection().setAutoCommit(true);
			prodTemplate.setDataSource(ds);

			// Its exit value and report decide the terminal status below.
			DataSynchronizerImpl.SyncReturnValue returnValue = DataSyncRunner.runDataSyncForOrg(orgId,
				orgSanPath, companyName, synchronizerName);

			// Only a negative return code is treated as a failure.
			LOGGER.debug("DataSynchnronizer return code: " + returnValue.getExitValue());
			SynchronizationJobStatus jobStatus;
			// For example, exit -1 gives DATA_SYNC_FAILED; exit 0 with a report of 2 failures
			// gives COMPLETED_WITH_ERRORS; exit 0 with no report gives JOB_SUCCESS.
			if (returnValue.getExitValue() < 0) {
				jobStatus = SynchronizationJobStatus.DATA_SYNC_FAILED;
			} else if (isCompletedWithErrors(returnValue)) {
				jobStatus = SynchronizationJobStatus.COMPLETED_WITH_ERRORS;
			} else {
				jobStatus = SynchronizationJobStatus.JOB_SUCCESS;
			}

			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID_WITH_SYNC_NAME, jobStatus.getDbValue(),
					returnValue.getSynchronizerName(), getTimestamp(), epicUploadId);
			
			//The syncResult includes the failures and partial failures
			updateRecordsProcessed(prodTemplate, synchronizerName, syncResult);
		} catch (AlarmPointUserDoesNotExistException e) {
			LOGGER.info(e.getMessage());
			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.DATA_SYNC_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);
			
			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.DATA_SYNC_FAILED,
					SynchronizationJobStatus.Messages.DATA_SYNC_FAILED.getDbValue(), e.getMessage());
			
			return false;

		} catch (Exception e) {
			LOGGER.error("Failed to run DataSynchronizer for Organization " + companyName + " "
				+ e.getLocalizedMessage(), e);

			prodTemplate.update(UPDATE_STATUS_COMPLETE_WHERE_ID, SynchronizationJobStatus.DATA_SYNC_FAILED.getDbValue(),
					getTimestamp(), epicUploadId);
			
			logSyncJobDetailsAuditEvent(SynchronizationJobStatus.DATA_SYNC_FAILED,
					SynchronizationJobStatus.Messages.DATA_SYNC_FAILED.getDbValue(), e.getMessage());

			return false;
		}
		finally {
			closeConnection(dsDataSource);
			closeConnection(prodTemplate.getDataSource());
		}

		LOGGER.info("Successfully processed EPIC upload file " + fileName + " for Organization " + companyName);

		// if processing was a success, delete the file
		try {
			// Runs only after a full success, and deleteFile reports problems only through the
			// log.
			deleteFile(exportFilePath);
		} catch (Exception e) {
			LOGGER.error("Failed to clean export file for Organization " + companyName + " "
				+ e.getLocalizedMessage(), e);
		}

		return true;
	}
	
	/**
	 * Calendar.getTimeInMillis is independent of the calendar's zone, so the Timestamp holds the
	 * current instant; the UTC zone does not shift it.
	 */
	private Timestamp getTimestamp()
	{
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return new Timestamp(now.getTimeInMillis());
	}
	
	/**
	 * User keys are adopted before device keys because the device update finds each owner through
	 * recipients.sync_external_key, which the user step may have just changed.
	 */
	void updateProductionExternalKeys(JdbcTemplate prodTemplate, Long orgId, String schemaName, long epicUploadId) {
		logSyncJobDetailsAuditEvent(SynchronizationJobStatus.ADOPTION_STARTED, SynchronizationJobStatus.Messages.ADOPTION_STARTED.getDbValue());
		prodTemplate.update(UPDATE_STATUS_WHERE_ID, SynchronizationJobStatus.ADOPTION_STARTED.getDbValue(),
				epicUploadId);
		updateUserExternalKeys(prodTemplate, orgId, schemaName);

		String[] deviceDSTableNames = new String[] { "ds_text_pager_devices_t", "ds_text_phone_devices_t",
			"ds_voice_devices_t", "ds_email_devices_t" };
		for (String dsTableName : deviceDSTableNames) {
			updateDeviceExternalKeys(prodTemplate, orgId, schemaName, dsTableName);
		}
	}

	/**
	 * The multiple-match deletion runs before the update, so a key already held by one recipient
	 * is not copied onto another. The SET subquery must yield at most one row per recipient, which
	 * requires unique user_id values among the remaining DS_USERS rows.
	 */
	private void updateUserExternalKeys(JdbcTemplate prodTemplate, Long orgId, String schemaName) {
		// a DS_USERS record whose external key matches one recipient while its user_id (target name)
		// matches a different recipient is logged as a multiple match and removed from DS_USERS
		String dsUserTableName = schemaName + ".ds_users_t";
		// Runs once per distinct conflicting key. It logs a row-level partial-failure warning
		// keyed by that external key and removes every DS_USERS row carrying it. It also leaves
		// the factory's direction, date, row key and table set for later events.
		RowCallbackHandler multipleMatchesHandler = new RowCallbackHandler(){
			public void processRow(ResultSet rs) throws SQLException {
				SynchronizerAuditEventFactory.setDirection(SynchronizerAuditEventFactory.SynchronizerDirection.IMPORT);
				SynchronizerAuditEventFactory.setProcessDate(getTimestamp());
				String externalKey = rs.getString(1);
				SynchronizerAuditEventFactory.setRowKey(externalKey);
				SynchronizerAuditEventFactory.setTableName("DS_USERS");
				SynchronizerAuditEvent event = SynchronizerAuditEventFactory.getAuditEvent(AlarmPointSyncLevelType.ROW, AlarmPointSyncAuditEventType.MULTIPLE_MATCHES, AlarmPointSyncStatusType.PARTIAL_FAILURE);
				event.setAuditMessage("More than one user matches when using <EXTERNAL_KEY> vs <USER_ID>");
				dsLogManager.logWarn(event);
				prodTemplate.update("DELETE FROM " + dsUserTableName + " WHERE external_key = ?", externalKey);
			}
		};
		prodTemplate.query(new StringBuilder(650)
		.append("SELECT DISTINCT ds.external_key \n")
		.append("FROM ").append(dsUserTableName).append(" ds\n")
		.append("    INNER JOIN recipients r1 ON ds.external_key = r1.sync_external_key\n")
		.append("    INNER JOIN recipients r2 ON ds.user_id = r2.target_name\n")
		.append("WHERE r1.recipient_cat = 'PERSON' AND r2.recipient_cat = 'PERSON' \n")
		.append("    AND r1.deleted_id = -1 AND r2.deleted_id = -1 \n")
		.append("    AND r1.org_id = ? AND r2.org_id = ? \n")
		.append("    AND r1.recipient_id != r2.recipient_id\n")
		.toString(), new Object[] { orgId, orgId }, multipleMatchesHandler);
		
		// a recipient whose target name matches a DS_USERS user_id but not its external key
		// gets its external key updated to match the DS_USERS record
		String matchingDsUserSql = new StringBuilder()
		.append("    SELECT u.external_key\n")
		.append("    FROM ").append(dsUserTableName).append(" u\n")
		.append("    WHERE r.target_name = u.user_id AND (r.sync_external_key IS null OR r.sync_external_key != u.external_key)\n")
		.toString();
		// Only r.org_id is a bind parameter; both subqueries are correlated to the recipient row
		// through the alias r.
		int count = prodTemplate.update(new StringBuilder(437)
		.append("UPDATE recipients r\n")
		.append("SET sync_external_key = (\n")
		.append(matchingDsUserSql).append(")\n")
		.append("WHERE r.org_id = ? AND r.deleted_id = -1 ")
		.append("  AND exists (\n")
		.append(matchingDsUserSql).append(")")
		.toString(), orgId);
		
		LOGGER.info("Updated " + count + " users to match the external keys in " + dsUserTableName);
	}

	
	
	/**
	 * Adds indexes on the user key and the device name, the columns the correlated update joins
	 * on, before that update runs. Index names come from the table name, for example
	 * ds_voice_devices_t_UK_IDX and ds_voice_devices_t_DN_IDX.
	 */
	private void updateDeviceExternalKeys(JdbcTemplate prodTemplate, Long orgId, String dsSchemaName, String dsTableName) {
		String fullTableName = dsSchemaName + "." + dsTableName;
		prodTemplate.execute("CREATE INDEX " + dsTableName + "_UK_IDX ON " + fullTableName + "(USER_KEY)");
		prodTemplate.execute("CREATE INDEX " + dsTableName + "_DN_IDX ON " + fullTableName + "(device_name)");
		String matchingDsDeviceSql = new StringBuilder()
		.append("    SELECT ds_dev.external_key\n")
		.append("    FROM ").append(fullTableName).append(" ds_dev\n")
		.append("        INNER JOIN org_dvc_names dvc_name ON dvc_name.org_id = ? AND dvc_name.name = ds_dev.device_name \n")
		.append("        INNER JOIN recipients owner ON owner.org_id = ? AND owner.sync_external_key = ds_dev.user_key AND owner.deleted_id = -1\n")
		.append("        INNER JOIN dvc d ON d.person_id = owner.recipient_id \n")
		.append("    WHERE r.org_dvc_name_id = dvc_name.org_dvc_name_id \n")
		.append("      AND r.recipient_id = d.dvc_id \n")
		.append("      AND (r.sync_external_key IS null OR r.sync_external_key != ds_dev.external_key)\n")
		.toString();
		// The five orgId arguments fill, in order: the name and owner joins of the SET subquery,
		// then r.org_id, then the same two joins of the EXISTS subquery.
		int count = prodTemplate.update(new StringBuilder()
		.append("UPDATE recipients r\n")
		.append("SET sync_external_key = (\n")
		.append(matchingDsDeviceSql).append(")\n")
		.append("WHERE r.org_id = ? and r.deleted_id = -1 ")
		.append("    and exists (\n")
		.append(matchingDsDeviceSql).append(")")
		.toString(), orgId, orgId, orgId, orgId, orgId);
		LOGGER.info("Updated " + count + " devices to match the external keys in " + fullTableName);
	}

	
	
	
	
	/**
	 * For example, 0 failures and 3 partial failures give true; a missing report gives false.
	 */
	private boolean isCompletedWithErrors(DataSynchronizerImpl.SyncReturnValue returnValue) {
		ReportKeeper.SummaryReport report = returnValue.getReport();
		return (report != null && report.getFailureCount() + report.getPartiallyFailureCount() > 0);
	}

	/**
	 * Carries the mirror flag and the discovered columns from populateDataSyncTables back to
	 * importEpicUpload.
	 */
	private class DeSerializerResult {
		private boolean isMirrorMode;
		private Map<String, List<String>> columnsDiscovered;
		
		public boolean isMirrorMode() {
			return isMirrorMode;
		}

		public void setMirrorMode(boolean mirrorMode) {
			this.isMirrorMode = mirrorMode;
		}

		public Map<String, List<String>> getColumnsDiscovered() {
			return columnsDiscovered;
		}

		public void setColumnsDiscovered(Map<String, List<String>> columnsDiscovered) {
			this.columnsDiscovered = columnsDiscovered;
		}
	}

	/**
	 * Decrypts the export file and chooses a reader by job type. Zip sync reads a gzip of a zip of
	 * CSV files and checks that each expected CSV, except ds_sites.csv, is present with all
	 * expected headers apart from the comment column. It then requires the manifest and its
	 * required keys. Cloud sync reads a single gzip stream, and any other type is rejected.
	 */
	private DeSerializerResult populateDataSyncTables(SynchronizationDispatcher dispatcher,
			long orgId,
			long epicUploadId,
			String jobType,
			String exportFilePath,
			DataSource dsDataSource,
			JdbcTemplate prodTemplate)
			throws Exception {
		LOGGER.info("Populating the staging tables.");
		// an upload without a manifest must not take the one of an earlier organization
		manifest = null;
		InputStream decryptedInputStream = UniversalTripleDES.getDecryptedInputStream(exportFilePath);

		DeSerializerResult result = new DeSerializerResult();
		
		try {
			if (EpicUploadDataType.isZipSync(jobType)) { 
				InputStream zipInputStream = new ZipInputStream(new GZIPInputStream(decryptedInputStream));
				CSVDeSerializer deSerializer = new CSVDeSerializer(orgId, epicUploadId, prodTemplate,
						dsDataSource, zipInputStream, dsLogManager, dispatcher);
				result.setColumnsDiscovered(deSerializer.deserialize());
				
				Map<String, List<String>> visited = deSerializer.getVisitedHeaderMap();
				Map<String, List<String>> validHeader = deSerializer.getValidHeaderMap();

				for (String key : validHeader.keySet()) {
					if (!visited.containsKey(key) && !key.equalsIgnoreCase("ds_sites.csv")) {
						String message = "EPIC process cannot continue because the required csv file " + key
							+ " is missing.";
						throw new AlarmPointCannotProcessConfigException(message);
					} else {
						// Skips the header check when the CSV was not visited, which can only pass
						// the check above for ds_sites.csv.
						if (visited.get(key) != null) {
							// The copy keeps the removal of the comment column from changing the
							// deserializer's own map.
							List<String> compareHeaders = new ArrayList<String>(validHeader.get(key));
							compareHeaders.remove(CSVDeSerializer.COMMENT_COLUMN.toLowerCase());
							for (String header : compareHeaders) {
								if (!visited.get(key).contains(header)) {
									String message = "EPIC process cannot continue because the required header \""
										+ header + "\" is missing from csv file " + key + ".";
									throw new AlarmPointCannotProcessConfigException(message);
								}
							}
						}
					}
				}
				manifest = deSerializer.getManifest();

				if (manifest == null) {
					throw new AlarmPointCannotProcessConfigException(
							"EPIC process cannot continue because the required manifest.xml file was not found in the uploaded file.");
				}

				// For example, missing "mirror" and "autoDataSyncVersion" builds "\"mirror\",
				// \"autoDataSyncVersion\", ", and the trailing ", " is cut before the message is
				// built.
				String missingProperties = "";
				for (String p : MANIFEST_PROPERTIES) {
					if (!manifest.containsKey(p)) {
						missingProperties += "\"" + p + "\", ";
					}
				}

				if (missingProperties.length() > 0) {
					throw new AlarmPointCannotProcessConfigException(
							"EPIC process cannot continue with the current upload file because the following required properties are missing from the manifest.xml file: "
							+ missingProperties.substring(0, missingProperties.length() - 2));
				}
			} else if (EpicUploadDataType.isCloudSync(jobType)) {
				InputStream zipInputStream = new GZIPInputStream(decryptedInputStream);
				DeSerializer deSerializer = new DeSerializer(orgId, dsDataSource, zipInputStream, dsLogManager, dispatcher);
				result.setColumnsDiscovered(deSerializer.deserialize());
			} else {
				throw new UnsupportedOperationException(
						"Currently the only upload options are FILE and EXPORT, the received mode of \""
						+ jobType.toUpperCase() + "\" is not supported.");
			}
			// Only a mirror value of "Y", in either case, enables mirror mode; any other value or
			// a missing manifest means sync mode.
			boolean isMirrorMode = manifest != null && manifest.containsKey(MIRROR_PROPERTY)
					&& manifest.getProperty(MIRROR_PROPERTY).equalsIgnoreCase("Y");
			
			result.setMirrorMode(isMirrorMode);
		} catch (RuntimeException e) {
			// If the invalid object exception comes from CSV deserialization, it is a parameter
			// and cannot be unwrapped so we must do it manually and catch it
			Throwable cause = e.getCause();
			if (cause != null && cause.getCause() instanceof InvalidObjectException) {
				// The rethrown checked exception reaches the InvalidObjectException handler in
				// importEpicUpload, which records ERROR_READING_EXPORT_FILE instead of the generic
				// staging-table error.
				throw new InvalidObjectException(cause.getCause().getLocalizedMessage());
			}
			throw e;
		} finally {
			// Closes the decrypted base stream on every path, including the validation failures
			// thrown above.
			decryptedInputStream.close();
		}

		return result;
	}

	/**
	 * Deletes each still-queued file of the organization under folder/orgId, then deletes those
	 * upload rows; failed file deletions are only logged, so the rows are removed regardless.
	 */
	private void cleanupFilesForOrg(long orgId, String folderPath, JdbcTemplate template) {
		List<String> filesToDelete = template.queryForList(SELECT_QUEUED_FILES_FOR_ORG, new Object[] { orgId },
			String.class);
		if (filesToDelete.size() > 0) {
			LOGGER.info("Cleaning up old EPIC upload files");
			for (String fileToDelete : filesToDelete) {
				deleteFile(folderPath + File.separator + orgId + File.separator + fileToDelete);
			}
			template.update(DELETE_QUEUED_FILES_FOR_ORG, orgId);
		} else {
			LOGGER.info("No old EPIC upload files to clean");
		}
	}

	/**
	 * A missing file is logged and the delete is still attempted, which then fails and is logged a
	 * second time.
	 */
	private void deleteFile(String filePath) {
		LOGGER.info("Deleting file " + filePath);
		File fileToDelete = new File(filePath);

		if (!fileToDelete.exists()) {
			LOGGER.error("File " + filePath + " does not exist.");
		}
		if (!fileToDelete.delete()) {
			LOGGER.error("Could not delete file found at " + filePath);
		}
	}

	/**
	 * Only single-connection data sources are destroyed; any other kind is left open, and null
	 * passes the instanceof test as false and does nothing.
	 */
	private void closeConnection(DataSource dataSource) {
		LOGGER.debug("Closing database connection");
		if (dataSource instanceof SingleConnectionDataSource) {
			((SingleConnectionDataSource) dataSource).destroy();
		}
	}
	
	/**
	 * Uses the separate settings in epic.properties and acts only when their JDBC URL is Oracle.
	 * The user name is upper-cased inside quotes because quoted Oracle identifiers are
	 * case-sensitive, and an empty name becomes "".
	 */
	private void grantPrivileges(String username) throws IOException {
		Properties p = PropertiesLoader.loadProperties("epic.properties");
		String url = PropertiesLoader.getMandatoryProperty(p, "JDBC_URL");
		AlarmPointSupportedDBMS dbms = AlarmPointSupportedDBMS.getDBType(url);
		if (dbms.equals(AlarmPointSupportedDBMS.ORACLE)) {
			DataSource dbaDataSource = null;
			try {
				dbaDataSource = DataSourceCreator.getDataSource(p);
				JdbcTemplate dbaTemplate = new JdbcTemplate(dbaDataSource);
				String upperCaseUsername = StringUtility.isEmptyString(username) ? "" : username.toUpperCase();
				
				dbaTemplate.execute("GRANT ALTER ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT DELETE ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT SELECT ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT CREATE ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT INSERT ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT UPDATE ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT DROP ANY TABLE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT CREATE ANY INDEX TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("GRANT EXECUTE ANY PROCEDURE TO \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("ALTER USER \"" + upperCaseUsername + "\" QUOTA UNLIMITED ON USERS");
			} finally {
				closeConnection(dbaDataSource);
			}
		}
	}
	
	/**
	 * Reverses each grant and sets the tablespace quota to zero, using the same settings and
	 * Oracle-only check as grantPrivileges.
	 */
	private void revokePrivileges(String username) throws IOException {
		Properties p = PropertiesLoader.loadProperties("epic.properties");
		String url = PropertiesLoader.getMandatoryProperty(p, "JDBC_URL");
		AlarmPointSupportedDBMS dbms = AlarmPointSupportedDBMS.getDBType(url);
		if (dbms.equals(AlarmPointSupportedDBMS.ORACLE)) {
			DataSource dbaDataSource = null;
			try {
				dbaDataSource = DataSourceCreator.getDataSource(p);
				JdbcTemplate dbaTemplate = new JdbcTemplate(dbaDataSource);
				String upperCaseUsername = StringUtility.isEmptyString(username) ? "" : username.toUpperCase();
				
				dbaTemplate.execute("REVOKE ALTER ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE DELETE ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE SELECT ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE CREATE ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE INSERT ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE UPDATE ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE DROP ANY TABLE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE CREATE ANY INDEX FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("REVOKE EXECUTE ANY PROCEDURE FROM \"" + upperCaseUsername + "\"");
				dbaTemplate.execute("ALTER USER \"" + upperCaseUsername + "\" QUOTA 0M ON USERS");
			} finally {
				closeConnection(dbaDataSource);
			}
		}
	}
	
	/**
	 * Merges this run's counts into the stored completion audit row. For example, stored "10" and
	 * "2" with 5 new successes, 1 failure and 1 partial failure become "15" and "4". With no prior
	 * errors and no new failures, param_2 is left as it was.
	 */
	private void updateRecordsProcessed (JdbcTemplate template, String syncName, Synchronizer.SyncResult newSyncResult) {
		DatasyncJobDetailsAuditEvent ev = template.queryForObject(
				QUERY_SYSTEM_COMPLETE,
				new String[] {
						AlarmPointSyncAuditEventType.SYSTEM_COMPLETE.toString(),
						AlarmPointSyncLevelType.JOB_DETAILS.toString(),
						syncName },
						
				new RowMapper<DatasyncJobDetailsAuditEvent>() {

					@Override
					public DatasyncJobDetailsAuditEvent mapRow(ResultSet rs, int rowNum)
							throws SQLException {

						// Columns are read by position in the order of QUERY_SYSTEM_COMPLETE:
						// organization, audit event id, message, then the two parameters.
						DatasyncJobDetailsAuditEvent ev = new DatasyncJobDetailsAuditEvent(rs.getLong(1));
						ev.setId(rs.getLong(2));
						ev.setAuditMessage(rs.getString(3));
						ev.setParam1(rs.getString(4));
						ev.setParam2(rs.getString(5));
						return ev;
					}
		});
				
		if (ev != null) {
			if (ev.getAuditMessage().equals(SynchronizationJobStatus.Messages.COMPLETED_WITH_ERRORS.toString())||
					newSyncResult.getFailures() > 0 ||
							newSyncResult.getPartialFailures() > 0) {
				
				ev.setAuditMessage(SynchronizationJobStatus.Messages.COMPLETED_WITH_ERRORS.toString());
				
				// calculate failures
				long existingFailures = (StringUtility.isEmptyString(ev.getParam2()) ? 0 : Long.parseLong(ev.getParam2())); 
				long totalFailures = existingFailures + newSyncResult.getFailures() + newSyncResult.getPartialFailures();
				//update param2 with failures
				ev.setParam2(String.valueOf(totalFailures));
			}

			// calculates the successes and update param1
			long existingSuccesses = (StringUtility.isEmptyString(ev.getParam1()) ? 0 : Long.parseLong(ev.getParam1()));
			long totalSuccesses = existingSuccesses + newSyncResult.getSuccesses();
			ev.setParam1(String.valueOf(totalSuccesses));
				
			template.update(
					"UPDATE audit_evs_all SET param_1 = ?, param_2 = ?  WHERE audit_ev_id = ?",
					ev.getParam1(), ev.getParam2(), ev.getId());
		}
	}
	
}
