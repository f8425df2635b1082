/*
 * Runs a folder of Kettle transformation files against the database behind a DataSource, then
 * tidies some loaded tables with SQL updates. runTransformation reads the URL and user from the
 * data source, parses the URL into host, port and database through DbConnectionInfo, and picks the
 * Oracle or PostgreSQL driver keyword. It then selects the files for the job type, narrows them to
 * the required list when one is given, and runs each in turn with its first connection pointed at
 * that database. applyAdditionalTransforms runs only after every transform has finished without
 * errors.
 */
package com.quabelor.kettle;

import com.mitebex.apex.database.AlarmPointSupportedDBMS;
import com.quabelor.epic.EpicUploadDataType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.util.EnvUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class TransformRunner {
    public static final String TRANSFORM_FILE_EXTENSION = "ktr";

    /**
     * Matched by exact, case-sensitive file name; these files are never run.
     */
    private static final List<String> EXCLUDED_TRANSFORMS = Arrays.asList("DS_SITES.ktr");
    /**
     * Static, and refilled from the requiredFiles argument at each runTransformation call.
     */
    private static final List<String> REQUIRED_TRANSFORMS = new ArrayList<String>();

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformRunner.class);

    /**
     * Throws IOException when the folder lists nothing or a required file is missing, and
     * RuntimeException for an unparseable URL, a database other than Oracle or PostgreSQL, or a
     * failed transform. The password is taken as given, since connection metadata yields only the
     * URL and user name.
     */
    public static void runTransformation(DataSource ds, String password, String pathToFiles, String timezone, List<String> requiredFiles, final String jobType, String schema) throws KettleException, SQLException, IOException {
        String connectionUrl;
        String userName;
        try (Connection connection = ds.getConnection()) {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            connectionUrl = dbMetaData.getURL();
            userName = dbMetaData.getUserName();
        }

        DbConnectionInfo dbInfo = new DbConnectionInfo(connectionUrl);
        dbInfo.setUser(userName);
        dbInfo.setPassword(password);
        dbInfo.setSchema(schema);

        AlarmPointSupportedDBMS dbms = AlarmPointSupportedDBMS.getDBType(connectionUrl);

        switch (dbms) {
            case ORACLE:
                dbInfo.setDbms(AlarmPointSupportedDBMS.ORACLE.getDriverKeyword());
                break;
            case POSTGRES:
                dbInfo.setDbms(AlarmPointSupportedDBMS.POSTGRES.getDriverKeyword());
                break;
            default:
                throw new RuntimeException("Only Oracle and Postgres are currently supported.");
        }

        // The required list is static; a null argument leaves it empty, whatever an earlier call gave.
        REQUIRED_TRANSFORMS.clear();
        if (requiredFiles != null) {
            REQUIRED_TRANSFORMS.addAll(requiredFiles);
        }

        File folder = new File(pathToFiles);
        // A zip sync job keeps only auto-datasync.ktr and any other job keeps every file but that
        // one, compared ignoring case; the extension test only checks that the name ends in ktr.
        String[] transformFiles = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                boolean modeCondition;
                if(EpicUploadDataType.isZipSync(jobType)){
                    modeCondition = name.equalsIgnoreCase("auto-datasync.ktr");
                } else {
                    modeCondition = !name.equalsIgnoreCase("auto-datasync.ktr");
                }
                boolean inExcluded = EXCLUDED_TRANSFORMS.contains(name);
                return name.endsWith(TRANSFORM_FILE_EXTENSION) && modeCondition && !inExcluded;
            }
        });
        // a missing folder, or a file in its place, lists nothing
        if (transformFiles == null) {
            throw new IOException("no transform files found in " + pathToFiles);
        }

        List<String> transformFilesToUse = new ArrayList<String>();
        transformFilesToUse.addAll(Arrays.asList(transformFiles));

        // With no required names the loop never runs and every listed file is used. Otherwise
        // listed files that are not required are removed, and a required name missing from what
        // remains throws: listed A, B, C with required A, C leaves A, C, while required D throws.
        for (String required : REQUIRED_TRANSFORMS) {
            for (String found : transformFiles) {
                if (!REQUIRED_TRANSFORMS.contains(found))
                    transformFilesToUse.remove(found);

                if (!transformFilesToUse.contains(required))
                    throw new IOException("EPIC process cannot continue, required transform file " + required + " was not found.");
            }
        }


        // Comes after the required loop because an empty listing never enters its inner loop, so
        // no required name is reported missing and this check throws instead.
        if (transformFiles.length == 0) {
            throw new IOException("no transform files found");
        }

        // Files run one after another in File.list order, which is not guaranteed to be sorted;
        // the first failure throws and skips the rest.
        for (String transformFile : transformFilesToUse) {
            KettleEnvironment.init();
            EnvUtil.environmentInit();

            String currentKTRFile = pathToFiles + File.separator + transformFile;
            LOGGER.debug("Currently working on : " + currentKTRFile);
            TransMeta transMeta = new TransMeta(currentKTRFile);

            // Multiple source db connections not supported, using first one
            List<DatabaseMeta> ktrDbConnections = transMeta.getDatabases();

            if (ktrDbConnections.size() > 1) {
                LOGGER.warn("More than one db connection found in ktr file: " + currentKTRFile + ". The intended connection to be used is unclear the first one found will be used.");
            }

            // The replacement keeps the file's connection name and access type but takes dialect,
            // host, database, port and credentials from the caller's data source; a file with no
            // connection runs unchanged.
            if (ktrDbConnections.size() > 0) {
                DatabaseMeta current = ktrDbConnections.get(0);
                DatabaseMeta dbMeta = new DatabaseMeta(current.getName(),
                        dbInfo.getDbms(),
                        current.getAccessTypeDesc(),  // Native, ODBC, etc.
                        dbInfo.getHost(),
                        dbInfo.getDatabase(),
                        dbInfo.getPort(),
                        dbInfo.getUser(),
                        dbInfo.getPassword());
                transMeta.addOrReplaceDatabase(dbMeta);
            }

            Trans trans = new Trans(transMeta);
            // Exposed as Kettle variables the transform can reference; TABLESPACE receives the
            // database user name.
            trans.setVariable("ORIGINATING_JVM_TIMEZONE", timezone);
            trans.setVariable("SCHEMA", dbInfo.getSchema());
            trans.setVariable("TABLESPACE", dbInfo.getUser());

            // execute(null) starts the run with no arguments and waitUntilFinished blocks until
            // the steps end; on an exception the run's log is written at debug level before
            // rethrowing.
            try {
                trans.execute(null);
                trans.waitUntilFinished();
            } catch (Exception e) {
                LOGGER.debug(trans.getResult().getLogText());
                throw new RuntimeException("Transform in file " + transformFile + " encountered errors.", e);
            }
            // Step errors are counted apart from thrown exceptions, so a run that returns normally
            // still fails here when the count is above zero.
            if (trans.getErrors() > 0) {
                LOGGER.debug(trans.getResult().getLogText());
                throw new RuntimeException("Transform in file " + transformFile + " encountered errors.");
            }
        }

        applyAdditionalTransforms(ds, dbInfo.getSchema());

    }


    /**
     * Trims trailing blanks from role lists and recurrence ends and lowercases service provider
     * names in the schema's tables, one statement at a time.
     */
    private static void applyAdditionalTransforms(DataSource ds, String schema) throws SQLException {
        JdbcTemplate template = new JdbcTemplate(ds);
        template.execute("UPDATE " + schema +".DS_USERS_T SET ROLE_LIST = RTRIM(ROLE_LIST)");
        template.execute("UPDATE " + schema +".DS_RECURRENT_COVERAGES_T SET RECURRENCE_END = RTRIM(RECURRENCE_END)");
        template.execute("UPDATE " + schema +".DS_HOLIDAY_COVERAGES_T SET RECURRENCE_END = RTRIM(RECURRENCE_END)");
        template.execute("UPDATE " + schema +".DS_EMAIL_DEVICES_T SET SERVICE_PROVIDER_NAME = lower(SERVICE_PROVIDER_NAME)");
        template.execute("UPDATE " + schema +".DS_TEXT_PAGER_DEVICES_T SET SERVICE_PROVIDER_NAME = lower(SERVICE_PROVIDER_NAME)");
        template.execute("UPDATE " + schema +".DS_TEXT_PHONE_DEVICES_T SET SERVICE_PROVIDER_NAME = lower(SERVICE_PROVIDER_NAME)");
        template.execute("UPDATE " + schema +".DS_VOICE_DEVICES_T SET SERVICE_PROVIDER_NAME = lower(SERVICE_PROVIDER_NAME)");
    }

    /**
     * Host, port and database are fixed from the URL at construction; dialect, schema, user and
     * password are set afterwards by runTransformation.
     */
    private static final class DbConnectionInfo {
        private final String host;
        private final String port;
        private final String database;

        private final String jdbcConnectionUrl;
        private String dbms;
        private String schema;
        private String user;
        private String password;

        private DbConnectionInfo(String connectionUrl) {
            jdbcConnectionUrl = connectionUrl;
            // Group 1 is the driver prefix; groups 2 to 4 hold host, port and database after //,
            // @// or @, and group 5 a bare name with no separator. For
            // jdbc:oracle:thin:@dbhost:1521:ORCL this gives host dbhost, port 1521 and database
            // ORCL.
            Pattern pattern = Pattern.compile("jdbc:(oracle:thin:|postgresql:|jtds:sqlserver:|microsoft:sqlserver:)(?:(?:.*?)(?://|@//|@)(.*?)(?::(\\d+))?(?:[:/](.*))?|([^:@/]+))");
            Matcher matcher = pattern.matcher(connectionUrl);
            // Any URL that does not match in full, such as one for another driver, is rejected.
            if (!matcher.matches()) {
                throw new RuntimeException("Invalid URL " + connectionUrl);
            }

            String driver = matcher.group(1);
            String host = matcher.group(2);
            String port = matcher.group(3);
            String database = matcher.group(4);
            String localDatabase = matcher.group(5);

            if (localDatabase == null && port != null) {
                // host and port given in the URL
                this.host = host;
                this.port = port;
                this.database = database;
            } else {
                // a host without a port, or a local database, on the driver's default port
                this.host = localDatabase == null ? host : "localhost";
                // For example jdbc:postgresql:epic becomes localhost:5432, database epic, and
                // jdbc:postgresql://db/epic db:5432. The SQL Server prefixes fall through to 1433.
                if (driver.contains("postgres")) {
                    this.port = "5432";
                } else if (driver.contains("oracle")) {
                    this.port = "1521";
                } else {
                    this.port = "1433";
                }
                this.database = localDatabase == null ? database : localDatabase;
            }
        }

        private String getHost() {
            return host;
        }

        private String getPort() {
            return port;
        }

        private String getDatabase() {
            return database;
        }

        private String getDbms() {
            return dbms;
        }

        private void setDbms(String dbms) {
            this.dbms = dbms;
        }

        private String getSchema() {
            return schema;
        }

        private void setSchema(String schema) {
            this.schema = schema;
        }


        private String getUser() {
            return user;
        }

        private void setUser(String user) {
            this.user = user;
        }

        private String getPassword() {
            return password;
        }

        private void setPassword(String password) {
            this.password = password;
        }
    }
}
