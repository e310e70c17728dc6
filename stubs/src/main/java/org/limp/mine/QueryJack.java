/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One paged query (MariaDB/MySQL LIMIT paging). Parameters: PAGINATION_SQL1 (count query),
 * PAGINATION_SQL2 (row query with its ORDER BY), DATABASE_CONNECTION, PAGINATION_COUNT (page size,
 * "-1" for all rows), PAGINATION_PAGENO (1-based), PAGINATION_LINKSTRING and RENDER (kept, unused).
 */
public class QueryJack {

    private final Map<String, Object> params = new HashMap<String, Object>();
    private final Label label = new Label();

    QueryJack() {
    }

    /** Sets a named parameter. */
    public void setParameter(String name, Object value) {
        params.put(name, value);
    }

    /** Runs the count and the page query; each row also gets PAGINATION_NUMBER (global 1-based ordinal). */
    public List work() throws Exception {
        Connection conn = (Connection) params.get("DATABASE_CONNECTION");
        if (conn == null) {
            throw new IllegalStateException("DATABASE_CONNECTION is not set");
        }
        String sql2 = StringTool.checkString(params.get("PAGINATION_SQL2")).replaceAll("[;\\s]+$", "");
        String sql1 = StringTool.checkString(params.get("PAGINATION_SQL1"));
        if (sql1.equals("")) {
            sql1 = "SELECT COUNT(*) FROM (" + sql2 + ") PAGINATION_C";
        }
        int size = toInt(params.get("PAGINATION_COUNT"), 20);
        int page = Math.max(1, toInt(params.get("PAGINATION_PAGENO"), 1));
        List count = DataTrimmer.rows(conn, sql1, null, 1);
        int total = 0;
        if (!count.isEmpty()) {
            Iterator it = ((Map) count.get(0)).values().iterator();
            total = it.hasNext() ? toInt(it.next(), 0) : 0;
        }
        List rows;
        int offset = 0;
        if (size <= 0) {
            page = 1;
            rows = DataTrimmer.rows(conn, sql2, null, 0);
            label.set(total, total > 0 ? 1 : 0, page);
        } else {
            offset = (page - 1) * size;
            boolean limited = sql2.matches("(?is).*\\blimit\\s+\\d+(\\s*,\\s*\\d+)?(\\s+offset\\s+\\d+)?");
            String sql = limited ? "SELECT * FROM (" + sql2 + ") PAGINATION_T LIMIT ?,?" : sql2 + " LIMIT ?,?";
            List<Object> p = new ArrayList<Object>();
            p.add(Integer.valueOf(offset));
            p.add(Integer.valueOf(size));
            rows = DataTrimmer.rows(conn, sql, p, 0);
            label.set(total, (total + size - 1) / size, page);
        }
        for (int i = 0; i < rows.size(); i++) {
            ((Map) rows.get(i)).put("PAGINATION_NUMBER", String.valueOf(offset + i + 1));
        }
        return rows;
    }

    /** Paging information, filled by work(). */
    public Label getLabel() {
        return label;
    }

    /** Page controller for the named form. */
    public Controller getController(String formName) {
        return new Controller();
    }

    private static int toInt(Object o, int def) {
        try {
            return (int) Double.parseDouble(StringTool.checkString(o));
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
