/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs plain SQL strings on a connection it never commits, rolls back or closes.
 * Rows are LinkedHashMaps keyed by the upper-case column label, values String (byte[] for binary).
 * Failures are logged and give null, an empty collection or false.
 */
public class DataTrimmer {

    static final Logger LOG = Logger.getLogger(DataTrimmer.class.getName());

    private final Connection conn;

    /** Works on the given connection. */
    public DataTrimmer(Connection conn) {
        this.conn = conn;
    }

    /** The first row, or null when there is none. */
    public Map searchSingleData(String sql) {
        return first(search(conn, sql, null, 1));
    }

    /** All rows (never null). */
    public List searchMultiData(String sql) {
        return search(conn, sql, null, 0);
    }

    /** At most max rows (all when max is 0 or less). */
    public List searchMultiData(String sql, int max) {
        return search(conn, sql, null, max);
    }

    /** Each row keyed by its keyColumn value, in query order. */
    public Map searchSymmetricalMap(String sql, String keyColumn) {
        return keyed(search(conn, sql, null, 0), keyColumn, null);
    }

    /** keyColumn value to valueColumn value of each row, in query order. */
    public Map searchSymmetricalData(String sql, String keyColumn, String valueColumn) {
        return keyed(search(conn, sql, null, 0), keyColumn, valueColumn);
    }

    /** True when the query gives at least one row. */
    public boolean haveMoreData(String sql) {
        return !search(conn, sql, null, 1).isEmpty();
    }

    /** Runs one statement; true on success. */
    public boolean execute(String sql) {
        return run(conn, sql, null);
    }

    /** Runs the ';'-separated statements (empty pieces skipped) in order; true when all succeed. */
    public boolean executeBatch(String sqls) {
        List<String> pieces = split(sqls);
        for (int i = 0; i < pieces.size(); i++) {
            if (!run(conn, pieces.get(i), null)) {
                return false;
            }
        }
        return true;
    }

    /** True when the table exists in the connected database. */
    public boolean exitsTable(String tableName) {
        ResultSet rs = null;
        try {
            DatabaseMetaData md = conn.getMetaData();
            rs = md.getTables(conn.getCatalog(), null, tableName, null);
            while (rs.next()) {
                if (tableName.equals(rs.getString("TABLE_NAME"))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "cannot check table " + tableName, ex);
            return false;
        } finally {
            close(rs, null);
        }
    }

    /** Rows of the query, logged and empty on failure. */
    static List search(Connection conn, String sql, List params, int max) {
        try {
            return rows(conn, sql, params, max);
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "query failed: " + sql + " " + params, ex);
            return new ArrayList();
        }
    }

    /** Runs one statement, logged and false on failure. */
    static boolean run(Connection conn, String sql, List params) {
        Statement st = null;
        try {
            if (params == null) {
                st = conn.createStatement();
                st.execute(sql);
            } else {
                PreparedStatement ps = conn.prepareStatement(sql);
                st = ps;
                bind(ps, params);
                ps.execute();
            }
            return true;
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "statement failed: " + sql + " " + (params == null ? "" : params), ex);
            return false;
        } finally {
            close(null, st);
        }
    }

    /** Rows of the query (plain statement when params is null); at most max rows when max &gt; 0. */
    static List rows(Connection conn, String sql, List params, int max) throws SQLException {
        Statement st = null;
        ResultSet rs = null;
        try {
            if (params == null) {
                st = conn.createStatement();
                if (max > 0) {
                    st.setMaxRows(max);
                }
                rs = st.executeQuery(sql);
            } else {
                PreparedStatement ps = conn.prepareStatement(sql);
                st = ps;
                if (max > 0) {
                    ps.setMaxRows(max);
                }
                bind(ps, params);
                rs = ps.executeQuery();
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= n; i++) {
                    int t = md.getColumnType(i);
                    boolean bin = t == Types.BLOB || t == Types.BINARY || t == Types.VARBINARY
                            || t == Types.LONGVARBINARY;
                    row.put(md.getColumnLabel(i).toUpperCase(), bin ? rs.getBytes(i) : rs.getString(i));
                }
                list.add(row);
            }
            return list;
        } finally {
            close(rs, st);
        }
    }

    /** Binds the values to ? in order from 1. */
    static void bind(PreparedStatement ps, List params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v == null) {
                ps.setNull(i + 1, Types.VARCHAR);
            } else if (v instanceof String) {
                ps.setString(i + 1, (String) v);
            } else if (v instanceof Integer) {
                ps.setInt(i + 1, ((Integer) v).intValue());
            } else if (v instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) v);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    /** The first row, or null when there is none. */
    static Map first(List rows) {
        return rows.isEmpty() ? null : (Map) rows.get(0);
    }

    /** Rows keyed by keyColumn; the value is the row itself, or its valueColumn when given. */
    static Map keyed(List rows, String keyColumn, String valueColumn) {
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        String k = keyColumn == null ? "" : keyColumn.toUpperCase();
        String v = valueColumn == null ? null : valueColumn.toUpperCase();
        for (int i = 0; i < rows.size(); i++) {
            Map row = (Map) rows.get(i);
            map.put(row.get(k), v == null ? row : row.get(v));
        }
        return map;
    }

    /** The non-empty trimmed pieces of a ';'-separated statement list. */
    static List<String> split(String sqls) {
        List<String> list = new ArrayList<String>();
        if (sqls != null) {
            String[] parts = sqls.split(";");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].trim().length() > 0) {
                    list.add(parts[i].trim());
                }
            }
        }
        return list;
    }

    private static void close(ResultSet rs, Statement st) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        } catch (SQLException ex) {
            LOG.log(Level.FINE, "close failed", ex);
        }
    }
}
