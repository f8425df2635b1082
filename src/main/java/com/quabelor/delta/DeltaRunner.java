/*
 * Fills each delta (_D) table with the rows that differ between its snapshot (_T) table and live
 * server data, using SQL set differences, all inside one transaction. getInstance reads the JDBC
 * URL and returns the Oracle or Postgres subclass, which supplies the SQL dialect. run creates a
 * get_roles function, handles every snapshot from Snapshot.createSnapshots in list order through
 * createDeltaWithSnapshot, then drops the function. For each table, the steps run in this order:
 * modified rows, explicit-remove handling, line numbers copied from _T, removed rows, then
 * table-specific fix-ups.
 */
package com.quabelor.delta;

import com.mitebex.apex.database.AlarmPointSupportedDBMS;
import com.quabelor.datasynchronizer.DataSyncSchemaCreator;
import com.quabelor.epic.EpicUploadDataType;
import com.quabelor.epic.serialization.CSVDeSerializer;
import com.quabelor.epic.serialization.TableInfo;
import com.quabelor.epic.snapshot.Snapshot;
import com.quabelor.epic.util.TableInfoUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <p>Generates delta (_D) tables from the snapshot (_T) tables and the current server data.</p>
 */
public abstract class DeltaRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeltaRunner.class);
    /**
     * The %SCHEMA_NAME% placeholder is replaced with String.replace before use. A count above zero
     * triggers the xMod Password inserts for DS_USER_CUSTOM_VALUES.
     */
    private static final String COUNT_QUERY_TEMPLATE = "SELECT COUNT(1) FROM %SCHEMA_NAME%.DS_USERS_T WHERE WEB_LOGIN_TYPE = 'LDAP'";
    /**
     * Table names listed here never get a delta, whatever the job type. The match is an exact,
     * case-sensitive contains check on the snapshot table name.
     */
    private static final List<String> EXCLUDED_DELTAS = Arrays.asList("DS_SITES");
    /**
     * Passed to every EpicUploadDataType check and to each ServerSnapshot, so it decides both
     * whether a table is processed and how its server query is built.
     */
    private final String jobType;
    /**
     * Fixed by the subclass constructor as "oracle" or "postgresql" and handed to
     * Snapshot.createSnapshots.
     */
    private final String dbms;
    private final DataSource dataSource;
    /**
     * May be null; getManifestValue treats a null manifest like a missing key.
     */
    private final Properties manifest;

    private DeltaRunner(String jobType, Properties manifest, DataSource dataSource, String dbms) throws SQLException, IOException {
        this.jobType = jobType;
        this.manifest = manifest;
        this.dataSource = dataSource;
        this.dbms = dbms;
    }

    /**
     * Opens a connection only to read its URL; try-with-resources closes it before the DBMS is
     * classified. A null URL, or any type other than ORACLE or POSTGRES, ends in an SQLException
     * carrying the URL.
     */
    public static DeltaRunner getInstance(String jobType, Properties manifest, DataSource dataSource) throws SQLException, IOException {
        final String url;
        try (Connection connection = dataSource.getConnection()) {
            url = connection.getMetaData().getURL();
        }
        if (url == null) {
            throw new SQLException("NULL URL String");
        }

        final AlarmPointSupportedDBMS supportedDbms = AlarmPointSupportedDBMS.getDBType(url);
        switch (supportedDbms) {
            case ORACLE:
                return new OracleDeltaRunner(jobType, manifest, dataSource);
            case POSTGRES:
                return new PostgresDeltaRunner(jobType, manifest, dataSource);
            default:
                throw new SQLException("Unsupported database management system: " + url);
        }
    }

    /**
     * <p>Creates the delta records for every snapshot of the database in a single transaction.</p>
     */
    public void run(final long orgId) {
        // A new transaction manager is built on each call. JdbcTemplates created later on the same
        // DataSource inside the callback, including those made in the build* helpers, take part in
        // this transaction.
        final PlatformTransactionManager txManager = new DataSourceTransactionManager(dataSource);
        final TransactionTemplate txTemplate = new TransactionTemplate(txManager);

        try {
            // A runtime exception from any table propagates out of execute and rolls the
            // transaction back, so the table deltas are committed together or not at all.
            txTemplate.execute(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus txStatus) {
                    final JdbcTemplate template = new JdbcTemplate(dataSource);
                    // get_roles(recipient id) returns that recipient's role names, sorted and
                    // comma-joined, e.g. roles B and A give ",A,B" in the loop and "A,B" after
                    // LTRIM. It is created before the loop and dropped after it, so it exists for
                    // every snapshot's statements.
                    buildGetRolesFunction(template);
                    for (Snapshot snapshot : Snapshot.createSnapshots(dbms)) {
                        LOGGER.debug("Exporting " + snapshot.getTableName());
                        createDeltaWithSnapshot(template, snapshot, orgId);
                    }
                    // Reached only when every snapshot finished without throwing.
                    dropGetRolesFunction(template);
                    return null;
                }
            });
        } catch (CannotCreateTransactionException e) {
            // Raised when the transaction cannot begin, e.g. no connection can be obtained. The
            // process then exits with status -1; other exceptions are not caught here.
            LOGGER.error("Could not access database with the credentials provided.");
            LOGGER.debug("Stacktrace", e);
            System.exit(-1);
        }
    }

    /**
     * <p>Fills the snapshot's delta table with the records that were added, modified or removed
     * compared to the server data.</p>
     *
     * @param template JdbcTemplate used to execute queries
     * @param snapshot the snapshot to process
     * @param orgId    the organization ID whose records are to be exported
     */
    private void createDeltaWithSnapshot(JdbcTemplate template, Snapshot snapshot, long orgId) {
        final long startTime = System.currentTimeMillis();
        final String schemaName = DataSyncSchemaCreator.schemaName();
        final String tableName = snapshot.getTableName();
        // && binds tighter than ||, so cloud sync accepts any non-excluded table, while zip sync
        // also needs the lower-cased name in the CSV-supported list. For example, DS_USERS under
        // zip sync passes only if "ds_users" is in that list.
        final boolean shouldCreateDelta = !EXCLUDED_DELTAS.contains(tableName) && (EpicUploadDataType.isCloudSync(jobType) ||
                EpicUploadDataType.isZipSync(jobType) && CSVDeSerializer.getSupportedDSTables().contains(tableName.toLowerCase()));
        // Selects non-nullifying columns for the removed-records query and the custom-fields
        // parent fix-up.
        final boolean isCustomFieldJoinValues = tableName.equals("DS_CUSTOM_FIELD_JOIN_VALUES");
        final String mirrorMode = getManifestValue("mirror");
        // True only for zip sync with a manifest "mirror" value of Y in any case. "y" qualifies;
        // "N" or a missing key does not.
        final boolean isMirrorMode = EpicUploadDataType.isZipSync(jobType) && mirrorMode != null && "Y".equalsIgnoreCase(mirrorMode);

        // Returns before any query is built or run, so skipped tables leave their _D table
        // untouched.
        if (!shouldCreateDelta) {
            LOGGER.debug("Skipping delta generation because \"" + tableName + "\" is not one of the supported DS tables.");
            return;
        }
        //ALARMPOINT_ACTION is excluded from deltas, but the column has special meaning when querying _D tables
        final List<String> aliasExcludes = TableInfo.getDeltaExcludeColumns(tableName, jobType);

        // All three statements are built before any of them runs. The removed-records query
        // nullifies columns except for DS_CUSTOM_FIELD_JOIN_VALUES.
        final String removedRecordsQuery = buildRemovedRecordsQuery(snapshot, orgId, !isCustomFieldJoinValues, aliasExcludes);
        final String modifiedRecordsQuery = buildModifiedRecordsQuery(snapshot, orgId, aliasExcludes);
        final String populateLineNumberQuery = buildPopulateLineNumberQuery(schemaName, tableName);

        LOGGER.debug("Modified Records Query:\n" + modifiedRecordsQuery);
        LOGGER.debug("Populate Line Number Query:\n" + populateLineNumberQuery);
        LOGGER.debug("Removed Records Query:\n" + removedRecordsQuery);

        final String baseTable = schemaName + "." + tableName;
        // In mirror mode, removal comes from absence rather than from the action column. Rows
        // marked 'R' are deleted from _T before the modified query runs, so they are not copied as
        // modifications. Their server rows then fall into the server-minus-_T removed set.
        if (EpicUploadDataType.isZipSync(jobType) && isMirrorMode && snapshot.getQuery().contains("ALARMPOINT_ACTION")) {
            final int invalidActionCount = template.update("DELETE FROM " + baseTable + "_T WHERE ALARMPOINT_ACTION=?", "R");
            if (invalidActionCount > 0) {
                LOGGER.warn("Ignoring  " + invalidActionCount + " rows in " + baseTable +
                        " because although they are set to be removed (via action), mirror mode was specified in the manifest.xml file.");
            }
        }

        // Modified Records
        template.execute(modifiedRecordsQuery);

        // Action marking applies only to snapshots whose query mentions ALARMPOINT_ACTION. At this
        // point _D holds only the modified rows, so all of them become 'Y'.
        if (snapshot.getQuery().contains("ALARMPOINT_ACTION")) {
            /* Delta Inserts/Updates (modified) */
            //Change action of all modified records to 'Y' (for Yes)
            template.update("UPDATE " + baseTable + "_D SET ALARMPOINT_ACTION=?", "Y");

            if (EpicUploadDataType.isZipSync(jobType)) {
                // Zip sync without mirror mode honors explicit 'R' rows in _T.
                if (!isMirrorMode) { //not using delta remove for mirror mode
                    //Explicit removes in the _T table (where ALARMPOINT_ACTION=R) replace the modified delta rows
                    ServerSnapshot substitutedQuery = new ServerSnapshot(jobType, snapshot, orgId, false, aliasExcludes);

                    // Correlates _T with the current _D row through every primary key, then strips
                    // the trailing five-character " AND ". For keys EXTERNAL_KEY and SITE it
                    // yields "EXTERNAL_KEY = DS_X_D.EXTERNAL_KEY AND SITE = DS_X_D.SITE", where
                    // the _D qualifier is the bare table name.
                    String whereClause = "";
                    for (String pk : TableInfo.getPrimaryKeys(tableName)) {
                        whereClause += pk + " = " + tableName + "_D." + pk;
                        whereClause += " AND ";
                    }
                    if (whereClause.length() > 0) {
                        whereClause = whereClause.substring(0, whereClause.length() - 5);
                    }
                    // The delete must come before the insert below. The EXISTS test matches any _D
                    // row whose key has an 'R' row in _T, so running it afterwards would also wipe
                    // out the new 'R' rows.
                    LOGGER.debug("Delete update rows where there is an explicit remove in the csv file.");
                    template.update(
                            "DELETE FROM " + baseTable + "_D WHERE EXISTS (SELECT 1 FROM " + baseTable + "_T WHERE " + whereClause + " AND ALARMPOINT_ACTION=?)",
                            "R");

                    // Copies each 'R' row from _T into _D with action 'R'. These rows arrive after
                    // the blanket 'Y' update, so they keep their 'R'.
                    LOGGER.debug("Add removal action where there is an explicit remove in the csv file.");
                    template.update("INSERT INTO " + baseTable + "_D (" + substitutedQuery.getColumnNames() + ", ALARMPOINT_ACTION) SELECT " +
                                    substitutedQuery.getColumnNames() + ", 'R' FROM " + baseTable + "_T WHERE ALARMPOINT_ACTION=?",
                            "R");
                }
            }
        }

        // Populate Line Number
        template.execute(populateLineNumberQuery);

        // Removed Records
        if (EpicUploadDataType.isZipSync(jobType) && !isMirrorMode) {
            //removal from zip files is excluded per manifest value
            LOGGER.debug("Entries from Delta Remove queries were not used because job type is " + jobType + " and mirror=N was specified in manifest file.");
        } else { //standard removals
            // Runs for cloud sync and for zip sync in mirror mode. It comes after the line-number
            // update, so removed rows get no line number from _T.
            template.execute(removedRecordsQuery);
        }
        // Fix relationships via join tables
        if (isCustomFieldJoinValues) {
            // Populate with parent records
            template.execute(buildUpdateParentQuery(schemaName, "DS_CUSTOM_FIELDS", tableName, "FIELD_EXTERNAL_KEY"));
        } else if (tableName.equals("DS_USER_JOIN_ATTRIBUTES")) {
            // Populate with parent records
            template.execute(buildUpdateParentQuery(schemaName, "DS_USERS", tableName, "USER_EXTERNAL_KEY"));
        } else if (tableName.equals("DS_TEAM_MEMBERSHIPS")) {
            // Populate with parent records
            template.execute(buildTeamMembershipsQuery(schemaName, tableName));
        } else if (tableName.equals("DS_USER_CUSTOM_VALUES")) {
            // update this table to make sure that all LDAP users have a special LDAP password value
            int ldapUserCount = template.queryForInt(COUNT_QUERY_TEMPLATE.replace("%SCHEMA_NAME%", schemaName));

            // The xMod Password rows are added only when DS_USERS_T contains at least one LDAP
            // user.
            if (ldapUserCount > 0) {
                // Embedded as a string literal in both queries and must equal CUSTOM_FIELD_NAME
                // exactly. The field row is inserted before the value rows.
                String xModPasswordFieldName = "xMod Password";

                // add xModPassword field to custom fields delta table
                template.execute(buildAddCustomFieldQuery(schemaName, xModPasswordFieldName));
                // add all LDAP users' xModPassword values to the delta table
                template.execute(buildAddCustomValueQuery(schemaName, xModPasswordFieldName));
            }
        } else if (tableName.contains("_DEVICES")) {
            // remove devices based on device name
            final String deviceNames = getManifestValue("deviceNamesToIgnore");

            // Applies only to zip sync and to any table whose name contains "_DEVICES". The
            // manifest value is pipe-separated, with the regex escaped so "|" is literal; for
            // example, "Phone|Pager" runs two deletes, first for Phone and then for Pager.
            if (EpicUploadDataType.isZipSync(jobType) && deviceNames != null) {
                for (String dn : deviceNames.split("\\|")) {
                    long records = template.update("DELETE FROM " + schemaName + "." + tableName + "_D WHERE DEVICE_NAME = ?", dn);
                    if (records > 0) {
                        LOGGER.info(records + " records where ignored in " + tableName + " because device name " + dn + " was set to ignore in manifest file.");
                    }
                }
            }
        }

        // finished
        LOGGER.info("Created delta for {} [Duration: {} ms]", tableName, System.currentTimeMillis() - startTime);
    }

    /**
     * Sets every _D row's line number from the _T row with the same primary keys. Unqualified key
     * names inside the subquery resolve to _T, and a _D row with no match gets NULL. With key
     * EXTERNAL_KEY, the subquery's WHERE becomes "EXTERNAL_KEY = schema.T_D.EXTERNAL_KEY".
     */
    private String buildPopulateLineNumberQuery(String schemaName, String tableName) {
        final String deltaTable = schemaName + "." + tableName + "_D";
        String whereClause = "";
        for (String pk : TableInfo.getPrimaryKeys(tableName)) {
            whereClause += pk + " = " + deltaTable + "." + pk;
            whereClause += " AND ";
        }
        if (whereClause.length() > 0) {
            whereClause = whereClause.substring(0, whereClause.length() - 5);
        }
        return "UPDATE " + deltaTable +
                "     SET " + DataSyncSchemaCreator.DS_LINE_NUMBER_COLUMN + " = (SELECT " + DataSyncSchemaCreator.DS_LINE_NUMBER_COLUMN +
                "      FROM " + schemaName + "." + tableName + "_T" +
                "     WHERE " + whereClause +
                " )";
    }

    /**
     * Copies the named field's row from DS_CUSTOM_FIELDS_T into its delta table, with columns read
     * from the _T table's definition. The NOT IN check skips it when that EXTERNAL_KEY is already
     * present, so a field already in the delta is not duplicated.
     */
    private String buildAddCustomFieldQuery(String schemaName, String fieldName) {
        final String columns = TableInfoUtil.queryColumnsForTable(new JdbcTemplate(dataSource), schemaName, "DS_CUSTOM_FIELDS_T");

        return "INSERT INTO " + schemaName + ".DS_CUSTOM_FIELDS_D (" + columns + ")" +
                "SELECT " + columns +
                "  FROM " + schemaName + ".DS_CUSTOM_FIELDS_T " +
                " WHERE CUSTOM_FIELD_NAME = '" + fieldName + "'" +
                "   AND EXTERNAL_KEY NOT IN (SELECT EXTERNAL_KEY FROM " + schemaName + ".DS_CUSTOM_FIELDS_D)";
    }

    /**
     * Copies custom values whose FIELD_KEY is the named field's key and whose user is an LDAP
     * user, skipping EXTERNAL_KEYs already in _D. The field-key subquery is compared with "=", so
     * two _T fields with the same name make the database reject the statement.
     */
    private String buildAddCustomValueQuery(String schemaName, String fieldName) {
        final String columns = TableInfoUtil.queryColumnsForTable(new JdbcTemplate(dataSource), schemaName, "DS_USER_CUSTOM_VALUES_T");

        return "INSERT INTO " + schemaName + ".DS_USER_CUSTOM_VALUES_D (" + columns + ")" +
                "SELECT " + columns +
                "  FROM " + schemaName + ".DS_USER_CUSTOM_VALUES_T " +
                " WHERE FIELD_KEY = (SELECT EXTERNAL_KEY FROM " + schemaName + ".DS_CUSTOM_FIELDS_T " +
                "                     WHERE CUSTOM_FIELD_NAME = '" + fieldName + "')" +
                "   AND CUSTOM_USER_KEY IN (SELECT EXTERNAL_KEY FROM " + schemaName + ".DS_USERS_T WHERE WEB_LOGIN_TYPE = 'LDAP')" +
                "   AND EXTERNAL_KEY NOT IN (SELECT EXTERNAL_KEY FROM " + schemaName + ".DS_USER_CUSTOM_VALUES_D)";
    }

    /**
     * The server side is built without nullifying columns. The dialect method turns it into "_T
     * rows minus server rows" inserted into _D.
     */
    private String buildModifiedRecordsQuery(Snapshot snapshot, long orgId, List<String> aliasExcludes) {
        final String tableName = snapshot.getTableName();
        final ServerSnapshot substitutedQuery = new ServerSnapshot(jobType, snapshot, orgId, false, aliasExcludes); // Removed values should not be nullified when modified status changes
        final String schemaName = DataSyncSchemaCreator.schemaName();
        final String columns = substitutedQuery.getColumnNames();

        return getModifiedRecordsQueryDialect(orgId, tableName, substitutedQuery, schemaName, columns);
    }

    /**
     * <p>Returns the column string.  For DS_USERS, a TIMEZONE_OVERRIDE of '&lt;&lt;&lt;NONE&gt;&gt;&gt;'
     * is replaced by the time zone of the user's site.</p>
     */
    private String getColumns(String tableName, long orgId, ServerSnapshot substitutedQuery) {
        // String.replace swaps every occurrence of TIMEZONE_OVERRIDE in the column list, and orgId
        // is concatenated as a plain number. This substitution reaches only the _T SELECT of the
        // modified-records query, not the removed-records query.
        if (tableName.equals("DS_USERS")) {
            return substitutedQuery.getColumns().replace("TIMEZONE_OVERRIDE",
                    "case when TIMEZONE_OVERRIDE = '<<<NONE>>>' then (SELECT TZ.NAME FROM TZ WHERE TZ_ID IN (SELECT TZ_ID FROM ORG_TZ " +
                            "WHERE ORG_TZ_ID = ( SELECT ORG_TZ_ID FROM SITES WHERE ORG_ID = " + orgId + " AND NAME = SITE_NAME)))\n" +
                            "  else TIMEZONE_OVERRIDE\n" +
                            "  end as TIMEZONE_OVERRIDE");
        }
        return substitutedQuery.getColumns();
    }

    /**
     * Works on a copy, so the caller's aliasExcludes list is never changed. A null list yields an
     * empty list rather than null, and remove drops only the first ALARMPOINT_ACTION entry.
     */
    private String buildRemovedRecordsQuery(Snapshot snapshot, long orgId, boolean isNullifyColumns, List<String> aliasExcludes) {
        final String tableName = snapshot.getTableName();
        final List<String> modifiedAliasExclude = new ArrayList<String>();

        if (aliasExcludes != null) {
            modifiedAliasExclude.addAll(aliasExcludes);
            modifiedAliasExclude.remove("ALARMPOINT_ACTION"); //always keep alarmpoint_action when checking _T table
        }

        final ServerSnapshot substitutedQuery = new ServerSnapshot(jobType, snapshot, orgId, isNullifyColumns, modifiedAliasExclude);
        final String schemaName = DataSyncSchemaCreator.schemaName();
        final String columns = substitutedQuery.getColumnNames();

        // The dialect method produces "server rows minus _T rows" inserted into _D, i.e. records
        // that no longer appear in the snapshot.
        return getRemovedRecordsQueryDialect(tableName, substitutedQuery, schemaName, columns);
    }

    /**
     * <p>Builds query to populate parent tables for join tables.</p>
     */
    private String buildUpdateParentQuery(String schemaName, String parentTable, String childTable, String parentKeyColumn) {
        // The column list is read from the parent table itself in the quabeLor schema, not from
        // its _T copy.
        final String columns = TableInfoUtil.queryColumnsForTable(new JdbcTemplate(dataSource), getQuabelorSchema(schemaName), parentTable);

        // Adds each parent _T row referenced by the child's _D key column, unless that
        // EXTERNAL_KEY is already in the parent _D. For example, a DS_USER_JOIN_ATTRIBUTES_D row
        // with USER_EXTERNAL_KEY u1 brings DS_USERS_T row u1 into DS_USERS_D.
        return "INSERT INTO " + schemaName + "." + parentTable + "_D (" + columns + ")" +
                "SELECT " + columns +
                " FROM " + schemaName + "." + parentTable + "_T " +
                " WHERE EXTERNAL_KEY IN (" +
                "SELECT " + parentKeyColumn + " " +
                "FROM " + schemaName + "." + childTable + "_D) " +
                " AND EXTERNAL_KEY NOT IN (SELECT EXTERNAL_KEY FROM " + schemaName + "." + parentTable + "_D)";
    }

    /**
     * <p>Builds query for team membership joins</p>
     *
     * @param schemaName snapshot tables schema name
     * @param tableName  team membership table name, typically DS_TEAM_MEMBERSHIPS
     * @return insert query
     */
    private String buildTeamMembershipsQuery(String schemaName, String tableName) {
        final String qualifiedName = schemaName + "." + tableName;
        final String columns = TableInfoUtil.queryColumnsForTable(new JdbcTemplate(dataSource), schemaName, tableName + "_T");

        // For every team already in _D, copies all of that team's _T memberships not yet in _D for
        // the same team. If member m1 of team t changed, the other members of t are added too, so
        // a changed team carries its full membership.
        return "INSERT INTO " + qualifiedName + "_D (" + columns + ") " +
                "SELECT " + columns +
                "  FROM " + qualifiedName + "_T a" +
                " WHERE a.TEAM_KEY IN (SELECT TEAM_KEY FROM " + qualifiedName + "_D) " +
                "   AND a.MEMBER_KEY NOT IN (SELECT b.MEMBER_KEY" +
                "                              FROM " + qualifiedName + "_D b" +
                "                             WHERE b.TEAM_KEY = a.TEAM_KEY)";
    }

    /**
     * Returns null both when the manifest is null and when the key is absent; callers treat null
     * as "not set".
     */
    private String getManifestValue(String value) {
        if (null != manifest && manifest.containsKey(value)) {
            return manifest.getProperty(value);
        }
        return null;
    }

    /**
     * <p>Builds database supported function(s) to generate delta records</p>
     *
     * @param template JdbcTemplate used to execute queries
     */
    abstract void buildGetRolesFunction(JdbcTemplate template);

    /**
     * Must return an INSERT into _D of the _T rows that are absent from the server query. columns
     * is the target column list.
     */
    abstract String getModifiedRecordsQueryDialect(long orgId, String tableName, ServerSnapshot substitutedQuery, String schemaName,
                                                   String columns);

    /**
     * Must return an INSERT into _D of the server-query rows that are absent from _T.
     */
    abstract String getRemovedRecordsQueryDialect(String tableName, ServerSnapshot substitutedQuery, String schemaName, String columns);

    /**
     * Names the schema from which buildUpdateParentQuery reads the parent table's column list.
     */
    abstract String getQuabelorSchema(String schemaName);

    /**
     * Runs once after all snapshots and must remove what buildGetRolesFunction created.
     */
    abstract void dropGetRolesFunction(JdbcTemplate template);

    /**
     * Oracle dialect: uses MINUS for set differences and passes "oracle" to the snapshot factory.
     * get_roles starts l_text as NULL, and Oracle treats NULL || ',' as ','.
     */
    private static final class OracleDeltaRunner extends DeltaRunner {
        private OracleDeltaRunner(String jobType, Properties manifest, DataSource dataSource) throws SQLException, IOException {
            super(jobType, manifest, dataSource, "oracle");
        }

        /**
         * <p>Builds database supported function(s) to generate delta records</p>
         *
         * @param template JdbcTemplate used to execute queries
         */
        @Override
        void buildGetRolesFunction(JdbcTemplate template) {
            // build the get roles function
            template.execute("CREATE OR REPLACE FUNCTION get_roles (v_recipient_id  in  recipients.recipient_id%TYPE)" +
                    "   RETURN VARCHAR2 IS" +
                    "   l_text  VARCHAR2(2000) := NULL; BEGIN" +
                    "   FOR cur_rec IN (SELECT ROLE.NAME" +
                    "                     FROM PERSONS_FUNC, ROLE" +
                    "                    WHERE ROLE.ROLE_ID = PERSONS_FUNC.FUNC_ID" +
                    "                      AND PERSONS_FUNC.PERSON_ID = v_recipient_id" +
                    "                   ORDER BY ROLE.NAME) LOOP" +
                    "   l_text := l_text || ',' || cur_rec.name; " +
                    "END LOOP; " +
                    "RETURN LTRIM(l_text, ','); " +
                    "END; ");
        }

        @Override
        void dropGetRolesFunction(JdbcTemplate template) {
            // Has no IF EXISTS, so it relies on the function created at the start of run.
            template.execute("DROP FUNCTION get_roles");
        }

        @Override
        String getModifiedRecordsQueryDialect(long orgId, String tableName, ServerSnapshot substitutedQuery, String schemaName,
                                              String columns) {
            // Only the _T side goes through getColumns, so the DS_USERS time-zone substitution is
            // applied before the MINUS.
            return "INSERT INTO " + schemaName + "." + tableName + "_D (" + columns + ") "
                    + "SELECT " + super.getColumns(tableName, orgId, substitutedQuery) + " FROM " + schemaName + "." + tableName + "_T "
                    + "MINUS (" + substitutedQuery.getQuery() + ")";
        }

        /**
         * Server rows MINUS _T rows. The _T side selects the same ServerSnapshot column
         * expressions so both sides line up.
         */
        @Override
        String getRemovedRecordsQueryDialect(String tableName, ServerSnapshot substitutedQuery, String schemaName, String columns) {
            // Oracle does not support EXCEPT clause
            return "INSERT INTO " + schemaName + "." + tableName + "_D (" + columns + ") "
                    + substitutedQuery.getQuery() + " "
                    + "MINUS SELECT " + substitutedQuery.getColumns() + "         FROM " + schemaName + "." + tableName + "_T ";
        }

        @Override
        String getQuabelorSchema(String schemaName) {
            // Upper-casing matches how Oracle stores unquoted identifiers for the column lookup.
            return schemaName.toUpperCase();
        }
    }

    /**
     * Postgres dialect: uses EXCEPT and passes "postgresql" to the snapshot factory. In get_roles,
     * l_text starts as '' because in Postgres NULL || text stays NULL, which would make every
     * result NULL.
     */
    private static final class PostgresDeltaRunner extends DeltaRunner {
        private PostgresDeltaRunner(String jobType, Properties manifest, DataSource dataSource) throws SQLException, IOException {
            super(jobType, manifest, dataSource, "postgresql");
        }

        /**
         * <p>Builds database supported function(s) to generate delta records</p>
         *
         * @param template JdbcTemplate used to execute queries
         */
        @Override
        void buildGetRolesFunction(JdbcTemplate template) {
            // build the get roles function
            template.execute("CREATE OR REPLACE FUNCTION get_roles (v_recipient_id  in  recipients.recipient_id%TYPE)" +
                    "   RETURNS VARCHAR AS $$" +
                    "DECLARE" +
                    "   cur_rec RECORD;" +
                    "   l_text  VARCHAR(2000) := ''; " +
                    "BEGIN" +
                    "   FOR cur_rec IN (SELECT ROLE.NAME" +
                    "                     FROM PERSONS_FUNC, ROLE" +
                    "                    WHERE ROLE.ROLE_ID = PERSONS_FUNC.FUNC_ID" +
                    "                      AND PERSONS_FUNC.PERSON_ID = v_recipient_id" +
                    "                   ORDER BY ROLE.NAME) LOOP" +
                    "   l_text := l_text || ',' || cur_rec.name; " +
                    "END LOOP; " +
                    "RETURN LTRIM(l_text, ','); " +
                    "END; " +
                    "$$ LANGUAGE plpgsql;");
        }

        @Override
        void dropGetRolesFunction(JdbcTemplate template) {
            // Postgres identifies a function by its argument types, so the signature is repeated.
            // IF EXISTS keeps the drop from failing when the function is absent.
            template.execute("DROP FUNCTION IF EXISTS get_roles(v_recipient_id  in  recipients.recipient_id%TYPE)");
        }

        @Override
        String getModifiedRecordsQueryDialect(long orgId, String tableName, ServerSnapshot substitutedQuery, String schemaName,
                                              String columns) {
            // Identical to the Oracle form except EXCEPT replaces MINUS.
            return "INSERT INTO " + schemaName + "." + tableName + "_D (" + columns + ") "
                    + "SELECT " + super.getColumns(tableName, orgId, substitutedQuery) + " FROM " + schemaName + "." + tableName + "_T "
                    + "EXCEPT (" + substitutedQuery.getQuery() + ")";
        }

        @Override
        String getRemovedRecordsQueryDialect(String tableName, ServerSnapshot substitutedQuery, String schemaName, String columns) {
            return "INSERT INTO " + schemaName + "." + tableName + "_D (" + columns + ") "
                    + substitutedQuery.getQuery() + " "
                    + "EXCEPT SELECT " + substitutedQuery.getColumns() + "         FROM " + schemaName + "." + tableName + "_T ";
        }

        @Override
        String getQuabelorSchema(String schemaName) {
            // Ignores its argument: parent-table columns are always read from the public schema.
            return "public";
        }
    }
}
