/*
 * Loads an uploaded stream of staging rows into the staging schema within one database
 * transaction. deserialize opens the transaction, and inTransaction locks and empties every known
 * staging table. iterateAllRows then reads the rows, batching them into SimpleJdbcInsert calls
 * through flush and passing each row to the synchronization dispatcher when it accepts that table.
 * In this base form each line is a JSON object whose tableName entry picks the target table, and
 * the table-to-columns map filled along the way is returned to the caller.
 */
package com.quabelor.epic.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.datasynchronizer.DataSyncSchemaCreator;
import com.quabelor.epic.synchronizer.SynchronizationDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Deserializes epic client data from an uploaded input stream
 */
public class DeSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeSerializer.class);

    private static final char ESC = 27;     // <ESC> used for the escape sequence

    /**
     * Column names are joined into the insert statement, so only identifiers that start with a
     * letter or underscore, followed by letters, digits, underscores or dollar signs, are
     * accepted.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    private final String schema = DataSyncSchemaCreator.schemaName();
    private final DataSource dataSource;
    private final InputStream inputStream;
    private final DataSynchronizerLogManager dsLogManager;
    protected final SynchronizationDispatcher epicSynchronizer;
    /**
     * Filled by iterateAllRows with the insert column names per table; it is what deserialize
     * returns.
     */
    protected Map<String, List<String>> dsTableColumns;

    public DeSerializer(long orgId, DataSource dataSource, InputStream inputStream, DataSynchronizerLogManager dsLogManager, SynchronizationDispatcher epicSynchronizer) {
        this.dsLogManager = dsLogManager;
        this.dataSource = dataSource;
        this.inputStream = inputStream;
        this.epicSynchronizer = epicSynchronizer;
    }

    /**
     * This method deserializes all rows from the input stream, it uses a transaction.
     */
    public Map<String, List<String>> deserialize() {
        // A fresh map per call, so the result holds only tables seen in this run.
        dsTableColumns = new HashMap<>();
        final PlatformTransactionManager txManager = new DataSourceTransactionManager(dataSource);
        final TransactionTemplate txTemplate = new TransactionTemplate(txManager);
        // Any RuntimeException escaping the callback makes TransactionTemplate roll back, which
        // undoes the table clearing and all inserts; otherwise it commits when the callback
        // returns.
        txTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                // A JdbcTemplate over the same DataSource joins the connection bound by
                // DataSourceTransactionManager, so the locks, deletes and inserts all run in this
                // transaction.
                inTransaction(new JdbcTemplate(dataSource));
                return null;
            }
        });
        return dsTableColumns;
    }

    private void inTransaction(JdbcTemplate template) {
        try {
            LOGGER.info("Locking staging tables to avoid concurrency issues");
            for (String tableName : TableInfo.getTableNames()) {
                String qualifiedTableName = schema + '.' + tableName;
                LOGGER.info("Locking and cleaning table " + qualifiedTableName);
                // Make sure nobody else is going to be messing with the contents of this table
                template.update("lock table " + qualifiedTableName + " in exclusive mode");
                // Clear the table
                template.update("delete from " + qualifiedTableName);
            }
            // Runs only after every table is locked and cleared; the locks last until commit or
            // rollback.
            long row = iterateAllRows(template);

            // ESC[80D moves the cursor 80 columns left and ESC[K erases to the end of the line,
            // wiping the last progress message the row loop printed.
            System.out.print(ESC + "[80D" + ESC + "[K");
            LOGGER.info("Import completed.");
            // Records the loaded row count as an audit event.
            DatasyncJobDetailsAuditEvent event = SynchronizerAuditEventFactory.getDatasyncJobDetailsAuditEvent(SynchronizationJobStatus.TRANSFORM_RUNNING);
            event.setAuditMessage(SynchronizationJobStatus.Messages.RECORDS_COUNT.getDbValue());
            event.setParam1(String.valueOf(row));
            dsLogManager.logInfo(event);
            LOGGER.info(row + " rows processed");

        } catch (IOException e) {
            LOGGER.error("Cannot read import file.");
            // Rethrown unchecked so the surrounding TransactionTemplate rolls back.
            throw new RuntimeException(e);
        } finally {
            // The stream is closed whether or not loading succeeded.
            IOUtils.closeQuietly(inputStream);
        }

    }

    /**
     * Returns the count of rows loaded. Lines naming an unsupported table are skipped and not
     * counted, while an invalid column name, a JSON error or an insert failure stops the load.
     */
    protected long iterateAllRows(JdbcTemplate template) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(streamReader);
        String line;
        String tableName;
        long row = 0;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new SqlObjectAdapter());
        Gson gson = gsonBuilder.create();
        Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map;

        SimpleJdbcInsert insert = null;
        String currentTable = null;
        List<ParamSource> batch = new ArrayList<>(1000);
        try {
            while ((line = reader.readLine()) != null) {
                map = gson.fromJson(line, mapType);
                // Removed so the routing key is not inserted as a column.
                tableName = (String) map.get("tableName");
                map.remove("tableName");

                if (!validateTable(tableName)) {
                    continue;
                }
                validateColumnNames(tableName, map);
                // Overwritten on every row, so the entry reflects the keys of the last row seen
                // for that table.
                dsTableColumns.put(tableName, new ArrayList<>(map.keySet()));

                // The insert's columns are fixed from the first row after each table change.
                // Switching tables first flushes rows queued for the previous table; on the very
                // first row flush does nothing because insert is still null.
                if (currentTable == null || !currentTable.equals(tableName)) {
                    flush(insert, batch);

                    insert = new SimpleJdbcInsert(template);
                    insert.setAccessTableColumnMetaData(false);
                    insert.setTableName(schema + '.' + tableName);
                    insert.setColumnNames(new ArrayList<>(map.keySet()));

                    currentTable = tableName;
                }
                batch.add(new ParamSource(map));

                // row is still 0-based here, so the first row is flushed on its own and then every
                // 1000th row: at rows 0, 1000 and 2000 the batch holds 1, 1000 and 1000 rows.
                if (row % 1000 == 0) {
                    flush(insert, batch);
                    System.out.print(new StringBuilder(100).append(ESC).append("[80D").append(ESC).append("[K").append("Processing row ").append(row));
                }
                if(epicSynchronizer.canHandle(tableName)) {
                    // The dispatcher gets the same map that was queued, with the 0-based row
                    // number.
                    epicSynchronizer.handle(tableName, map, row);
                }
                row++;
            }
        } catch (IOException e) {
            LOGGER.error("Exception on row " + row, e);
            throw e;
        } catch (RuntimeException e) {
            LOGGER.error("Exception on row " + row, e);
            throw e;
        } finally {
            reader.close();
            streamReader.close();
        }
        // Inserts rows queued since the last flush; if no supported row was read, insert is null
        // and nothing happens.
        flush(insert, batch);
        return row;

    }

    /**
     * A null insert means no table has started, so nothing is written. The batch is cleared only
     * after executeBatch succeeds; on failure the log shows the cause's message when there is one,
     * and the error is rethrown unchecked.
     */
    protected void flush(SimpleJdbcInsert insert, List<ParamSource> batch) {
        if (insert != null) {
            try {
                insert.executeBatch(batch.toArray(new ParamSource[batch.size()]));
            } catch (Exception ex) {
                LOGGER.warn("Encountered the following error during batch inserts, " + (ex.getCause() != null ? ex.getCause() : ex).getMessage());
                throw new RuntimeException(ex);
            }
            batch.clear();
        }
    }

    private void validateColumnNames(String tableName, Map<String, Object> map) {
        for (String column : map.keySet()) {
            if (column == null || !COLUMN_NAME_PATTERN.matcher(column).matches()) {
                throw new RuntimeException("Column '" + column + "' of table '" + tableName + "' is not a valid column name.");
            }
        }
    }

    /**
     * Returns false and logs a warning for tables outside TableInfo's list, so the caller skips
     * those rows instead of failing.
     */
    protected boolean validateTable(String tableName) {
        if (!TableInfo.getTableNames().contains(tableName)) {
            LOGGER.warn("Table '" + tableName + "' is not a supported staging table. This is normal if EPIC client is not the latest version.");
            return false;
        }
        return true;
    }

    /**
     * Exposes one row map to SimpleJdbcInsert. The map is held, not copied, so the values read are
     * those present when the batch executes.
     */
    protected static class ParamSource implements SqlParameterSource {
        private final Map<String, Object> values;

        protected ParamSource(Map<String, Object> values) {
            this.values = values;
        }

        public boolean hasValue(String paramName) {
            return values.containsKey(paramName);
        }

        public Object getValue(String paramName) {
            return values.get(paramName);
        }

        /**
         * Every Number, including Integer and Double, is reported as BIGINT; any value that is not
         * null, a Timestamp, a String or a Number, such as a Boolean, throws.
         */
        public int getSqlType(String paramName) {
            Object value = getValue(paramName);
            if (value == null) {
                return Types.NULL;
            }
            if (value instanceof Timestamp) {
                return Types.TIMESTAMP;
            }
            if (value instanceof String) {
                return Types.VARCHAR;
            }
            if (value instanceof Number) {
                return Types.BIGINT;
            }
            throw new RuntimeException("Unexpected value " + value + " has a type that is not handled.");
        }

        /**
         * Null means no specific type name is supplied for any parameter.
         */
        public String getTypeName(String paramName) {
            return null;
        }

    }
    /**
     * Lets subclasses qualify table names with the same schema as the base loop.
     */
    protected String getSchema() {
        return schema;
    }
    /**
     * Returns the stream given to the constructor; the CSV subclass casts it to ZipInputStream.
     */
    protected InputStream getInputStream() {
        return inputStream;
    }
}
