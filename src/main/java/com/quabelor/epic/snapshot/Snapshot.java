/*
 * Represents one table's snapshot query for a given database type, with createSnapshots making one
 * instance per registered table. The SQL text is read from a classpath resource on the first
 * getQuery call and cached in the query field for later calls.
 */
package com.quabelor.epic.snapshot;

import com.quabelor.epic.serialization.TableInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Snapshot {

    private static final Logger LOGGER = LoggerFactory.getLogger(Snapshot.class);

    private String dbms;
    private String tableName;
    private String query;

    /**
     * The snapshots follow the order of the TableInfo registry.
     */
    public static List<Snapshot> createSnapshots(String dbms) {
        List<Snapshot> snapshots = new ArrayList<>();
        for (String tableName : TableInfo.getTableNames()) {
            snapshots.add(new Snapshot(dbms, tableName));
        }
        return snapshots;
    }

    public Snapshot(String dbms, String tableName) {
        this.tableName = tableName;
        this.dbms = dbms;
    }

    public String getTableName() {
        return tableName;
    }

    public String getQuery() {
        if (query == null) {
            // The resource path is built from the two fields, e.g. dbms "d" and table DS_SITES
            // give /snapshot/d/DS_SITES.sql.
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/snapshot/" + dbms + "/" + tableName + ".sql");
            try {
                query = IOUtils.toString(resourceAsStream);
            } catch (IOException e) {
                LOGGER.error("Could not read query for table " + this.tableName);
                LOGGER.debug("Exception", e);
                // A read failure ends the whole JVM with status -1 instead of returning to the
                // caller.
                System.exit(-1);
            } finally {
                IOUtils.closeQuietly(resourceAsStream);
            }
        }
        return query;
    }

    public String getDbms() {
        return dbms;
    }
}
