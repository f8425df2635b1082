/*
 * Looks up the column names of a table in the database catalogue and returns them as one
 * comma-separated string. A short-lived connection from the template tells Oracle from PostgreSQL,
 * which picks the catalogue query that the same template then runs.
 */
package com.quabelor.epic.util;

import com.mitebex.apex.database.AlarmPointSupportedDBMS;
import com.mitebex.apex.exceptions.AlarmPointDatabaseAccessException;
import com.mitebex.apex.exceptions.AlarmPointUnsupportedDatabaseException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public final class TableInfoUtil {

    public static String queryColumnsForTable(final JdbcTemplate dbaTemplate, final String schema, final String tableName) {
        AlarmPointSupportedDBMS dbms;
        // The connection only serves to detect the database type and is closed at once; an
        // SQLException here is rethrown unchecked.
        try (Connection connection = dbaTemplate.getDataSource().getConnection()) {
            dbms = AlarmPointSupportedDBMS.getDBType(connection);
        } catch (SQLException sqle) {
            throw new AlarmPointDatabaseAccessException(sqle);
        }
        String query;
        Object[] args;
        switch (dbms) {
            case ORACLE:
                query = "SELECT column_name " +
                        "FROM all_tab_columns " +
                        "WHERE owner = ? AND table_name = ?";
                // Oracle stores unquoted names in upper case and PostgreSQL in lower case, so the
                // arguments are folded to match; a null schema or table name fails here.
                args = new Object[]{schema.toUpperCase(), tableName.toUpperCase()};
                break;
            case POSTGRES:
                query = "SELECT column_name " +
                        "FROM information_schema.columns " +
                        "WHERE table_schema = ? AND table_name = ?";
                args = new Object[]{schema.toLowerCase(), tableName.toLowerCase()};
                break;
            default:
                throw new AlarmPointUnsupportedDatabaseException("Database not supported: " + dbms);
        }
        // The set drops duplicate names and has no defined order, so the columns can come back in
        // any order.
        final Set<String> columns = new HashSet<>();
        dbaTemplate.query(query, args, new RowMapper<Object>() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                String column = rs.getString(1);
                columns.add(column);
                return column;
            }
        });
        String columnString = "";
        for (String c : columns) columnString += c + ",";
        // Strips the trailing comma, so columns A and B give "A,B"; no catalogue rows give an
        // empty string.
        if (columnString.length() > 0) columnString = columnString.substring(0, columnString.length() - 1);
        return columnString;
    }

}
