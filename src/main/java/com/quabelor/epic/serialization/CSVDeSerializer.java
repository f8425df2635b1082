/*
 * Loads a zip upload of CSV files into staging tables, one table per entry named like
 * ds_users.csv, inside the transaction and row loop set up by the base deserializer. Each entry is
 * checked by name. Its first line is checked against a fixed list of allowed headers for that
 * file. Each later line becomes a column map that is validated, has list columns sorted, is
 * batched into a SimpleJdbcInsert and is offered to the synchronization dispatcher. A manifest.xml
 * entry is instead parsed as XML properties, written to the epic_uploads row for this upload and
 * kept for getManifest, while headers seen per file are recorded for comparison with
 * getValidHeaderMap.
 */
package com.quabelor.epic.serialization;

import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.foundation.utility.LineTokenizer;
import com.quabelor.datasynchronizer.DataSyncSchemaCreator;
import com.quabelor.epic.synchronizer.SynchronizationDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Replaces the base JSON row loop with a zip-of-CSV one. Locking and clearing the staging tables,
 * the transaction and the final audit event stay with the base class, which calls iterateAllRows
 * with a template bound to that transaction.
 */
public class CSVDeSerializer extends DeSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CSVDeSerializer.class);

    /**
     * Header matched ignoring case and surrounding spaces whose column is read but never stored:
     * it is left out of the column list, and its values are skipped when rows are mapped.
     */
    public static final String COMMENT_COLUMN = "TEST_COMMENT";

   /**
    * Parses the first line of one CSV entry. It rejects a file with no entry in validHeaderMap and
    * any header not in that file's list, records the comment column index, and builds the insert
    * column names with COLUMN_REMAP applied. Constructing it also resets that file's list in
    * visitedHeaderMap, so a second entry with the same name replaces the first one's record.
    */
   private class CSVHeader {
        private final List<String> columnNames;
        /**
         * -1 means the file has no comment column; otherwise it is the index of that header in the
         * raw line, which is also the index of its value in each data row.
         */
        private int commentColumn = -1;

        CSVHeader(String csvFileName, List<String> values) throws InvalidObjectException {
            // The file name and each header are lowercased before lookup, so matching ignores
            // case; headers are not trimmed for this check, so "action " with a trailing space is
            // rejected.
            final List<String> validHeaders = validHeaderMap.get(csvFileName.toLowerCase());
            visitedHeaderMap.put(csvFileName.toLowerCase(), new ArrayList<String>());
            columnNames = new ArrayList<String>();
            for (int i = 0; i < values.size(); i++) {
                String v = values.get(i);
                // Checked inside the loop, so an unsupported file is rejected as soon as its first
                // header is read.
                if (validHeaders == null) {
                    String message = "EPIC process cannot continue with uploaded file, " + csvFileName + " is not a supported csv file.";
                    LOGGER.error(message);
                    throw new InvalidObjectException(message);
                }
                if (!validHeaders.contains(v.toLowerCase())) {
                    final String message = "EPIC processing cannot continue because the " + csvFileName + " contains the following unsupported header: \"" + v + "\".";
                    LOGGER.error(message);
                    throw new InvalidObjectException(message);
                }
                if (v.trim().equalsIgnoreCase(COMMENT_COLUMN)) {
                    commentColumn = i;
                } else {
                    // Visited names are the lowercased originals, taken before remapping, so they
                    // line up with the validHeaderMap entries.
                    visitedHeaderMap.get(csvFileName.toLowerCase()).add(v.toLowerCase());
                    // Compares trimmed names ignoring case, so "action" or "Action" becomes
                    // ALARMPOINT_ACTION; any other header keeps its own spelling and case as the
                    // column name.
                    for (String column : COLUMN_REMAP.keySet()) {
                        if (v.trim().equalsIgnoreCase(column)) {
                            v = COLUMN_REMAP.get(column);
                        }
                    }
                    columnNames.add(v);
                }
            }
        }
        public List<String> getColumnNames() {
            return columnNames;
        }
        public int getCommentColumn() {
            return commentColumn;
        }
    }

    private final LineTokenizer lineTokenizer = new LineTokenizer();
    /**
     * Header names renamed before they become insert columns; keys are compared ignoring case.
     */
    private static final Map<String, String> COLUMN_REMAP = new LinkedHashMap<String, String>();
    static {
        COLUMN_REMAP.put("ACTION", "ALARMPOINT_ACTION");
    }
    /**
     * Allowed lowercase headers per lowercase file name; the key set also defines the supported
     * staging tables through getSupportedDSTables. Every list includes test_comment, so any of
     * these files may carry a comment column.
     */
    private static final Map<String, List<String>> validHeaderMap = new HashMap<String, List<String>>();
    static {
        List<String> headers = new ArrayList<String>();

        headers.add("external_key");
        headers.add("address");
        headers.add("user_key");
        headers.add("device_name");
        headers.add("status");
        headers.add("default_device");
        headers.add("device_order");
        headers.add("delay");
        headers.add("lock_24x7");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_email_devices.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("group_name");
        headers.add("description");
        headers.add("status");
        headers.add("use_default_devices");
        headers.add("timezone");
        headers.add("group_site_name");
        headers.add("supervisor_list");
        headers.add("observed_by_all");
        headers.add("observer_list");
        headers.add("allow_duplicates");
        headers.add("is_externally_owned");
        headers.add("action");
        headers.add("test_comment");
        validHeaderMap.put("ds_groups.csv", headers);

        headers = new ArrayList<String>();
        headers.add("user_external_key");
        headers.add("person_supervisor_list");
        headers.add("is_externally_owned");
        headers.add("action");
        headers.add("test_comment");
        validHeaderMap.put("ds_person_supervisors.csv", headers);

        headers = new ArrayList<String>();
        headers.add("team_key");
        headers.add("member_key");
        headers.add("member_type");
        headers.add("member_sub_type");
        headers.add("member_sequence_number");
        headers.add("is_externally_owned");
        headers.add("action");
        headers.add("test_comment");
        validHeaderMap.put("ds_team_memberships.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("group_key");
        headers.add("sub_target_name");
        headers.add("description");
        headers.add("use_default_devices");
        headers.add("escalation_schedule");
        headers.add("is_round_robin");
        headers.add("is_externally_owned");
        headers.add("action");
        headers.add("test_comment");
        validHeaderMap.put("ds_teams.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("pin");
        headers.add("is_two_way");
        headers.add("user_key");
        headers.add("device_name");
        headers.add("service_provider_name");
        headers.add("status");
        headers.add("default_device");
        headers.add("device_order");
        headers.add("delay");
        headers.add("lock_24x7");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_text_pager_devices.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("country_code");
        headers.add("target_number");
        headers.add("user_key");
        headers.add("device_name");
        headers.add("status");
        headers.add("default_device");
        headers.add("device_order");
        headers.add("delay");
        headers.add("lock_24x7");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_text_phone_devices.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("custom_user_key");
        headers.add("field_key");
        headers.add("custom_value");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_user_custom_values.csv", headers);

        headers = new ArrayList<String>();
        headers.add("user_external_key");
        headers.add("attribute_external_key");
        headers.add("test_comment");
        validHeaderMap.put("ds_user_join_attributes.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("site_name");
        headers.add("role_list");
        headers.add("status");
        headers.add("last_name");
        headers.add("first_name");
        headers.add("language_override");
        headers.add("timezone_override");
        headers.add("recorded_name");
        headers.add("web_login");
        headers.add("phone_login");
        headers.add("user_id");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_users.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("country");
        headers.add("area_code");
        headers.add("phone_number");
        headers.add("user_key");
        headers.add("device_name");
        headers.add("status");
        headers.add("default_device");
        headers.add("device_order");
        headers.add("delay");
        headers.add("lock_24x7");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_voice_devices.csv", headers);

        headers = new ArrayList<String>();
        headers.add("external_key");
        headers.add("sitename");
        headers.add("site_status");
        headers.add("site_language");
        headers.add("site_timezone");
        headers.add("site_address_01");
        headers.add("site_address_02");
        headers.add("site_city");
        headers.add("site_country");
        headers.add("site_region_name");
        headers.add("site_mail_code");
        headers.add("action");
        headers.add("is_externally_owned");
        headers.add("test_comment");
        validHeaderMap.put("ds_sites.csv", headers);
    }

    /**
     * Id of the epic_uploads row that receives the manifest.
     */
    private final long epicUploadId;
    /**
     * Used only for the manifest update; staging inserts go through the template handed to
     * iterateAllRows instead.
     */
    private final JdbcTemplate prodTemplate;
    /**
     * Per lowercase file name, the non-comment headers read from that file's first line, filled as
     * entries are parsed.
     */
    private final Map<String, List<String>> visitedHeaderMap = new HashMap<String, List<String>>();
    /**
     * Null until a manifest.xml entry has been read.
     */
    private Properties manifest;

    public CSVDeSerializer(
            long orgId,
            long epicUploadId,
            JdbcTemplate prodTemplate,
            DataSource dataSource,
            InputStream inputStream,
            DataSynchronizerLogManager dsLogManager,
            SynchronizationDispatcher epicSynchronizer) {
        super(orgId, dataSource, inputStream, dsLogManager, epicSynchronizer);
        this.prodTemplate = prodTemplate;
        this.epicUploadId = epicUploadId;
    }

    /**
     * Walks every zip entry in order and returns the number of data rows loaded across all CSV
     * entries. Any failure inside the walk, including a RuntimeException from validation or a
     * batch insert, is rethrown as an IOException naming the entry being read; the base class
     * turns that into a RuntimeException so the transaction does not commit.
     */
    @Override
    protected long iterateAllRows(JdbcTemplate template) throws IOException {

        // Requires the constructor's stream to be a ZipInputStream; any other stream fails here
        // with ClassCastException, outside the try, so it is not wrapped.
        final ZipInputStream zis = (ZipInputStream) getInputStream();
        long totalRowCount = 0;
        String fname = null;
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                fname = entry.getName();
                if (entry.isDirectory()) {
                    LOGGER.warn("Skipping directory " + entry.getName());
                    continue;
                }

                // Compared against the full entry name ignoring case, so only a manifest at the
                // top level of the archive is picked up.
                if (fname.equalsIgnoreCase("manifest.xml")) {
                    storeManifest(zis);
                    continue;
                }

                // Entries not named ds_<identifier>.csv, including any inside a folder, are logged
                // and skipped rather than failing the upload.
                final String message = CSVDataValidator.validateFileName(fname);
                if (message != null) {
                    LOGGER.warn(message);
                    continue;
                }

                // Drops the four-character ".csv" suffix and keeps the original case, so
                // "ds_users.csv" loads into the schema's ds_users table.
                final String tableName = fname.substring(0, fname.length() - 4);
                int lineCount = 0;
                int dataRowCount = 0;

                SimpleJdbcInsert insert = new SimpleJdbcInsert(template);
                // Column metadata is not read from the database; the columns come from the header
                // line instead.
                insert.setAccessTableColumnMetaData(false);
                insert.setTableName(getSchema() + '.' + tableName);
                final List<ParamSource> batch = new ArrayList<>(1000);

                // Reads only the current entry, since the zip stream reports end of data at the
                // entry's end. The reader is not closed because that would close the zip stream
                // and stop the walk over later entries.
                final BufferedReader br = new BufferedReader(new InputStreamReader(zis));
                String line;

                CSVHeader header = null;
                while ((line = br.readLine()) != null) {
                    lineCount++;
                    final String[] values = lineTokenizer.getTokens(line);

                    // The first line is always taken as the header, even if blank; its column list
                    // plus the line-number column is what gets inserted and what deserialize
                    // returns for this table.
                    if (lineCount == 1) {
                        header = new CSVHeader(fname, Arrays.asList(values));
                        final List<String> actualColumns = new ArrayList<>(header.getColumnNames());
                        actualColumns.add(DataSyncSchemaCreator.DS_LINE_NUMBER_COLUMN);
                        dsTableColumns.put(tableName, actualColumns);
                        insert.setColumnNames(actualColumns);
                        continue;
                    }

                    // Skip empty lines without counting them
                    if (line.isEmpty()) {
                        // Undoing the increment keeps the stored line number equal to the count of
                        // non-empty lines: for header, blank, data, the data row gets line number
                        // 2.
                        lineCount--;
                        continue;
                    }
                    final Map<String, Object> params = new HashMap<>();
                    final List<String> headers = header.getColumnNames();
                    // a comment column before the last name holds one more value
                    if (values.length < headers.size() + (header.getCommentColumn() >= 0 && header.getCommentColumn() < headers.size() ? 1 : 0)) {
                        String error = "EPIC process cannot continue because there are more header columns than data columns in file " + fname + " on line " + lineCount + ".";
                        LOGGER.error(error);
                        throw new RuntimeException(error);
                    }
                    for (int i = 0; i < header.getColumnNames().size(); i++) {
                        // the names leave the comment column out, so values after it sit one further on
                        final int comment = header.getCommentColumn();
                        // For the names above, i=0 reads values[0] and i=1 reads values[2],
                        // stepping over the comment at index 1.
                        params.put(header.getColumnNames().get(i), values[comment >= 0 && i >= comment ? i + 1 : i]);
                    }
                    // Stored as an Integer, which ParamSource reports as BIGINT.
                    params.put(DataSyncSchemaCreator.DS_LINE_NUMBER_COLUMN, lineCount);

                    try {
                        // Validation may rewrite list columns in params before the row is batched.
                        // Its IOException becomes a RuntimeException here, and the outer catch
                        // then wraps that again as an IOException.
                        CSVDataValidator.validate(fname, lineCount, params);
                    } catch (IOException ex) {
                        LOGGER.error(ex.getMessage());
                        throw new RuntimeException(ex);
                    }

                    dataRowCount++;
                    batch.add(new ParamSource(params));
                    // Flushes every 1000 data rows; flush clears the batch only after a successful
                    // insert.
                    if (dataRowCount % 1000 == 0) {
                        flush(insert, batch);
                    }
                    // The dispatcher gets the same params map that was queued, together with the
                    // 1-based count of data rows in this file.
                    if (epicSynchronizer.canHandle(tableName)) {
                        epicSynchronizer.handle(tableName, params, dataRowCount);
                    }
                }
                // Inserts whatever is left after the last full batch of 1000.
                if (batch.size() > 0) {
                    flush(insert, batch);
                }
                // Counts data rows only, not header or blank lines.
                totalRowCount += dataRowCount;
            }
        } catch (Exception ex) {
            throw new IOException("Failed to process file " + fname, ex);
        }
        return totalRowCount;
    }

    /**
     * Reads the rest of the current entry, parses it as a Properties XML document, writes it back
     * out with storeToXML, and saves that text into the epic_uploads row for epicUploadId. The
     * stored manifest is therefore the re-serialized form, not the uploaded bytes. A malformed
     * document throws from loadFromXML, and the caller wraps that with the entry name.
     */
    private Properties storeManifest(ZipInputStream zis) throws IOException {
        LOGGER.debug("Parsing manifest file");
        // loadFromXML closes its stream, so the entry is copied rather than handed on
        ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int count = 0;
        // -1 marks the end of this entry, not of the whole archive.
        while ((count = zis.read(buffer, 0, 1000)) != -1) {
            entryBytes.write(buffer, 0, count);
        }
        entryBytes.close();
        ByteArrayInputStream entryStream = new ByteArrayInputStream(entryBytes.toByteArray());
        final Properties p = new Properties();
        p.loadFromXML(entryStream);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String manifest = null;
        try {
            p.storeToXML(baos, null);
            // storeToXML writes UTF-8 when no encoding is given, so decoding with UTF-8 returns
            // the same text.
            manifest = baos.toString("UTF-8");
        } finally {
            baos.close();
            entryStream.close();
        }
        prodTemplate.update("UPDATE epic_uploads SET manifest = ? WHERE id = ?", manifest, this.epicUploadId);
        LOGGER.debug("Manifest file: " + manifest);
        // Kept only after the update has run; a later manifest entry would replace it.
        this.manifest = p;
        return p;    }

    public Properties getManifest() {
        return this.manifest;
    }

    /**
     * Returns a new map over the same header lists, so changing the returned map leaves the static
     * one intact, but the lists themselves are shared.
     */
    public Map<String, List<String>> getValidHeaderMap() {
        return new LinkedHashMap<String, List<String>>(validHeaderMap);
    }

    /**
     * Returns the live map, which is filled only as entries are parsed and stays empty until
     * iterateAllRows has run.
     */
    public Map<String, List<String>> getVisitedHeaderMap() {
        return visitedHeaderMap;
    }

    /**
     * Strips ".csv" from each supported file name, giving names like ds_users; the order follows
     * the HashMap and is not fixed.
     */
    public static List<String> getSupportedDSTables() {
        List<String> tables = new ArrayList<>();
        for (String file : validHeaderMap.keySet()) {
            tables.add(file.substring(0, file.length() - 4));
        }
        return tables;
    }

    /**
     * Static checks on file names and rows. Row checks throw IOException naming the file, line and
     * column, and they also rewrite role_list and observer_list values into sorted form.
     */
    private static class CSVDataValidator {
        private static final String DS_USERS_CSV = "ds_users.csv";
        private static final String DS_GROUPS_CSV = "ds_groups.csv";
        private static final String COLUMN_ROLE_LIST = "role_list";
        private static final String COLUMN_OBSERVER_LIST = "observer_list";
        private static final List<String> rolesToBan = new ArrayList<>();
        /**
         * Same identifier shape the base class requires of column names, applied to the table name
         * because that name becomes part of the insert statement.
         */
        private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

        static {
            rolesToBan.add("Super Admin");
            rolesToBan.add("Company Admin");
        }

        /**
         * Every check runs on every column, including the line-number column, and each check
         * decides from the column and file name whether it applies.
         */
        private static void validate(final String fileName, final long lineNumber, final Map<String, Object> params) throws IOException {
            for (final String column : params.keySet()) {
                final String value = params.get(column).toString();
                validateKeyValue(value, column, fileName, lineNumber);
                validateRoleListValue(params, value, column, fileName, lineNumber);
                sortGroupObserverListValue(params, value, column, fileName);
            }
        }

        /**
         * Returns null for an acceptable name, or a message to log for a skipped one. Prefix and
         * suffix are checked ignoring case, and the name must be longer than the 7 characters of
         * "ds_.csv". What remains after removing ".csv" must be an identifier: "ds_users.csv"
         * passes, while "ds_.csv" and "ds_user-list.csv" are skipped.
         */
        private static String validateFileName(String fname) {
            if (!fname.toLowerCase().startsWith("ds_") || !fname.toLowerCase().endsWith(".csv")) {
                return "Skipping unsupported file " + fname;
            }

            if (fname.length() <= "ds_.csv".length()) {
                return "Skipping unsupported file " + fname + " as it contains less than 7 characters.";
            }

            if (!TABLE_NAME_PATTERN.matcher(fname.substring(0, fname.length() - 4)).matches()) {
                return "Skipping unsupported file " + fname;
            }
            return null;
        }
        /**
         * Applies only to the role_list column of ds_users.csv. A single banned role among the
         * comma-separated entries, such as " super admin", fails the whole upload; a list that
         * passes is stored sorted.
         */
        private static void validateRoleListValue(final Map<String, Object> params, final String value, final String column, final String fileName, final long lineNumber) throws IOException {
            if (DS_USERS_CSV.equalsIgnoreCase(fileName) && COLUMN_ROLE_LIST.equalsIgnoreCase(column)) {
                StringTokenizer tokenizer = new StringTokenizer(value, ",");
                while (tokenizer.hasMoreElements()) {
                    // the sort below drops the spaces after a comma, and roles match ignoring case
                    final String val = tokenizer.nextToken().trim();
                    if (rolesToBan.stream().anyMatch(val::equalsIgnoreCase)) {
                            throw new IOException("EPIC process cannot continue; Invalid list of roles in file " + fileName + " at line number " + lineNumber + ", column: " + column);
                    }
                }
                sortListValues(params, column, value);
            }
        }

        private static void validateKeyValue(final String value, final String column, final String fileName, final long lineNumber) throws IOException {
            // Any column whose upper-cased name contains KEY, such as user_key or team_key, must
            // hold at least one non-space character; a value of only spaces fails.
            if (column.toUpperCase().contains("KEY") && value.trim().length() < 1) {
                throw new IOException("EPIC process cannot continue because there is an empty field in file " + fileName + " at line number " + lineNumber+ ", column: " + column);
            }

        }

        /**
         * Splits on a comma plus any following spaces or double quotes, sorts in plain String
         * order (case-sensitive, uppercase first) and joins with bare commas: "Bob, alice, Carl"
         * becomes "Bob,Carl,alice". Spaces before a comma and a leading quote on the first item
         * are kept.
         */
        private static void sortListValues(final Map<String, Object> params, final String column, final String value) {
            final String[] str = value.split(",[\\s\"]*");
            Arrays.sort(str);
            params.put(column, StringUtils.join(str, ","));
        }

        /**
         * Sorts only the observer_list column of ds_groups.csv; it has no banned-value check.
         */
        private static void sortGroupObserverListValue(final Map<String, Object> params, final String value, final String column, final String fileName) {
            if (DS_GROUPS_CSV.equalsIgnoreCase(fileName) && COLUMN_OBSERVER_LIST.equalsIgnoreCase(column)) {
                sortListValues(params, column, value);
            }
        }
    }
}
