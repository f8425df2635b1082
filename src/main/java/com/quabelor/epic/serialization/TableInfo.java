/*
 * Holds a fixed registry of table names with their primary-key columns, plus the columns to leave
 * out when comparing rows. getTableNames lists the registry in declared order, getPrimaryKeys
 * looks up one table's keys by exact name, and getDeltaExcludeColumns builds the exclusion list
 * from the job type and the table. All state is static and final, and the private constructor
 * keeps the class from being instantiated.
 */
package com.quabelor.epic.serialization;

import com.quabelor.epic.EpicUploadDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TableInfo {

    /**
     * Pairs one table with the columns that identify its rows; several tables here use a
     * two-column key.
     */
    static class Info {
        final String tableName;
        final String[] primaryKeyColumns;

        Info(String tableName, String[] primaryKeyColumns) {
            this.tableName = tableName;
            this.primaryKeyColumns = primaryKeyColumns;
        }
    }

    /**
     * The order here is the order getTableNames returns, and so the order in which
     * Snapshot.createSnapshots builds its snapshots.
     */
    private static final Info[] TABLES = new Info[]{
            new Info("DS_SITES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_USERS", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_PERSON_SUPERVISORS", new String[]{"USER_EXTERNAL_KEY"}),
            new Info("DS_ATTRIBUTE_CATEGORIES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_ATTRIBUTES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_USER_JOIN_ATTRIBUTES", new String[]{"USER_EXTERNAL_KEY", "ATTRIBUTE_EXTERNAL_KEY"}),
            new Info("DS_CUSTOM_FIELDS", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_CUSTOM_FIELD_JOIN_VALUES", new String[]{"FIELD_VALUE", "FIELD_EXTERNAL_KEY"}),
            new Info("DS_USER_CUSTOM_VALUES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_GROUPS", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_TEAMS", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_TEAM_MEMBERSHIPS", new String[]{"TEAM_KEY", "MEMBER_KEY"}),
            new Info("DS_TEMP_REPLACEMENTS", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_HOLIDAY_COVERAGES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_ONE_TIME_COVERAGES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_RECURRENT_COVERAGES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_VOICE_DEVICES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_EMAIL_DEVICES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_TEXT_PAGER_DEVICES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_TEXT_PHONE_DEVICES", new String[]{"EXTERNAL_KEY"}),
            new Info("DS_DEVICE_TIMEFRAMES", new String[]{"EXTERNAL_KEY"})
    };

    /**
     * Excluded for every job type.
     */
    private static final String[] columnsToExclude = new String[] {"LAST_SYNC_DATE"};
    /**
     * Added only for zip-sync jobs, and DS_TEXT_PAGER_DEVICES takes SERVICE_PROVIDER_NAME back
     * out.
     */
    private static final String[] columnsToExcludeInZipSync = new String[] {"WEB_LOGIN_TYPE",
                                                                            "WEB_PASSWORD",
                                                                            "PHONE_PASSWORD",
                                                                            "HAS_MOBILE_ACCESS",
                                                                            "SERVICE_PROVIDER_NAME",
                                                                            "ADD_24X7_COVERAGE",
                                                                            "ALARMPOINT_ACTION"};

    private TableInfo() {
    }

    public static List<String> getTableNames() {
        List<String> names = new ArrayList<>(TABLES.length);
        for (Info info : TABLES) {
            names.add(info.tableName);
        }
        // A fresh list is built on each call and wrapped so that callers cannot change it.
        return Collections.unmodifiableList(names);
    }

    /**
     * Linear scan with a case-sensitive exact match; it returns the array stored in TABLES itself,
     * not a copy, and an unknown name throws instead of returning null.
     */
    public static String[] getPrimaryKeys(String tableName) {
        for (Info info : TABLES) {
            if (info.tableName.equals(tableName)) {
                return info.primaryKeyColumns;
            }
        }
        throw new RuntimeException("Cannot find table " + tableName);
    }

    public static List<String> getDeltaExcludeColumns(final String tableName, final String jobType) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and the list grows below.
        // Example: a non-zip job gives [LAST_SYNC_DATE]; a zip-sync job on DS_TEXT_PAGER_DEVICES
        // gives LAST_SYNC_DATE plus six of the seven zip-sync columns, seven entries in all.
        List<String> modifiedList = new ArrayList<>(Arrays.asList(columnsToExclude));
        if (EpicUploadDataType.isZipSync(jobType)) {
            modifiedList.addAll(Arrays.asList(columnsToExcludeInZipSync));
            if ("DS_TEXT_PAGER_DEVICES".equals(tableName)) {
                // remove(Object) drops the single matching entry, so pager devices still compare
                // that column.
                modifiedList.remove("SERVICE_PROVIDER_NAME");
            }
        }

        return modifiedList;
    }
}
