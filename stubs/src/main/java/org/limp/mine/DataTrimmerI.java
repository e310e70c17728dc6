/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL with bound parameters on a connection it never commits, rolls back or closes.
 * Results and failure handling are those of {@link DataTrimmer}.
 */
public class DataTrimmerI {

    private final Connection conn;

    /** Works on the given connection. */
    public DataTrimmerI(Connection conn) {
        this.conn = conn;
    }

    /** A new, empty parameter list. */
    public DataItemList createDIL() {
        return new DataItemList();
    }

    /** The first row, or null when there is none. */
    public Map searchSingleData(String sql, DataItemList p) {
        return DataTrimmer.first(DataTrimmer.search(conn, sql, values(p), 1));
    }

    /** The first row, or null when there is none. */
    public Map searchSingleData(String sql, Object[] p) {
        return DataTrimmer.first(DataTrimmer.search(conn, sql, values(p), 1));
    }

    /** All rows (never null). */
    public List searchMultiData(String sql, DataItemList p) {
        return DataTrimmer.search(conn, sql, values(p), 0);
    }

    /** All rows (never null). */
    public List searchMultiData(String sql, Object[] p) {
        return DataTrimmer.search(conn, sql, values(p), 0);
    }

    /** At most max rows (all when max is 0 or less). */
    public List searchMultiData(String sql, int max, DataItemList p) {
        return DataTrimmer.search(conn, sql, values(p), max);
    }

    /** Each row keyed by its keyColumn value, in query order. */
    public Map searchSymmetricalMap(String sql, String keyColumn, DataItemList p) {
        return DataTrimmer.keyed(DataTrimmer.search(conn, sql, values(p), 0), keyColumn, null);
    }

    /** Each row keyed by its keyColumn value, in query order. */
    public Map searchSymmetricalMap(String sql, String keyColumn, Object[] p) {
        return DataTrimmer.keyed(DataTrimmer.search(conn, sql, values(p), 0), keyColumn, null);
    }

    /** keyColumn value to valueColumn value of each row, in query order. */
    public Map searchSymmetricalData(String sql, String keyColumn, String valueColumn, Object[] p) {
        return DataTrimmer.keyed(DataTrimmer.search(conn, sql, values(p), 0), keyColumn, valueColumn);
    }

    /** True when the query gives at least one row. */
    public boolean haveMoreData(String sql, DataItemList p) {
        return !DataTrimmer.search(conn, sql, values(p), 1).isEmpty();
    }

    /** True when the query gives at least one row. */
    public boolean haveMoreData(String sql, Object[] p) {
        return !DataTrimmer.search(conn, sql, values(p), 1).isEmpty();
    }

    /** Runs one statement; true on success. */
    public boolean execute(String sql, DataItemList p) {
        return DataTrimmer.run(conn, sql, values(p));
    }

    /** Runs one statement; true on success. */
    public boolean execute(String sql, Object[] p) {
        return DataTrimmer.run(conn, sql, values(p));
    }

    /**
     * Runs the ';'-separated statements (empty pieces skipped); the i-th statement is bound with
     * the DataItemList dils.get(i). True when all succeed.
     */
    public boolean executeBatch(String sqls, List dils) {
        List<String> pieces = DataTrimmer.split(sqls);
        for (int i = 0; i < pieces.size(); i++) {
            DataItemList p = (dils != null && i < dils.size()) ? (DataItemList) dils.get(i) : null;
            if (!DataTrimmer.run(conn, pieces.get(i), values(p))) {
                return false;
            }
        }
        return true;
    }

    private static List values(DataItemList p) {
        return p == null ? new ArrayList() : p.values;
    }

    private static List values(Object[] p) {
        return p == null ? new ArrayList() : Arrays.asList(p);
    }

    /**
     * Ordered statement parameters; each set appends the next one.
     */
    public static class DataItemList {

        private final List<Object> values = new ArrayList<Object>();

        DataItemList() {
        }

        /** Appends a string parameter (null binds SQL NULL). */
        public void set(String v) {
            values.add(v);
        }

        /** Appends an int parameter. */
        public void set(int v) {
            values.add(Integer.valueOf(v));
        }
    }
}
