/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.processor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.limp.basework.Column;
import org.limp.basework.ProcessorException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.generator.KeyGeneratorFactory;

/**
 * Writes one bean (values under the columns' form names) into its table on the given connection,
 * with bound parameters; never commits. Keys that are no column of the table, and List/Map
 * values, are ignored. Results are maps keyed by column name.
 */
public class SingleBeanProcessor implements SimpleBeanProcessor {

    private final Connection conn;

    public SingleBeanProcessor(Connection conn) {
        this.conn = conn;
    }

    /** INSERT; a missing or empty key of a generated primary key column gets a new key. */
    public Object doSave(SimpleBean bean, Table table) throws ProcessorException {
        check(bean, table);
        Map res = bean.getResource();
        Map values = new LinkedHashMap();
        Column pk = table.hasPrimaryKey() ? table.getPrimaryColumn() : null;
        if (pk != null && blank(res.get(pk.getFormName())) && pk.autoIncrement()) {
            try {
                values.put(pk.getName(), KeyGeneratorFactory.getInstance().createKey(table, conn));
            } catch (Exception ex) {
                throw new ProcessorException("can't create a key for table " + table.getName() + ": " + ex.getMessage(), ex);
            }
        }
        List columns = table.columns();
        for (int i = 0; i < columns.size(); i++) {
            Column c = (Column) columns.get(i);
            Object v = res.get(c.getFormName());
            // Missing, null and (for numbers) empty values are left to the column default.
            if (!values.containsKey(c.getName()) && v != null && scalar(v) && !(c.isNumber() && blank(v))) {
                values.put(c.getName(), value(c, v));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getName()).append(" (");
        StringBuilder marks = new StringBuilder();
        for (Object name : values.keySet()) {
            sql.append(marks.length() == 0 ? "" : ", ").append(name);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(")");
        execute(table, sql.toString(), new ArrayList(values.values()));
        return values;
    }

    /** UPDATE of the columns present in the bean, for the row of the bean's primary key. */
    public Object doUpdate(SimpleBean bean, Table table) throws ProcessorException {
        check(bean, table);
        Map res = bean.getResource();
        Map keys = keys(res, table);
        if (keys == null) {
            throw new ProcessorException("update of table " + table.getName() + " needs a primary key value.");
        }
        Map result = new LinkedHashMap(keys);
        StringBuilder sql = new StringBuilder("UPDATE ").append(table.getName()).append(" SET ");
        List params = new ArrayList();
        List columns = table.columns();
        for (int i = 0; i < columns.size(); i++) {
            Column c = (Column) columns.get(i);
            Object v = res.get(c.getFormName());
            if (c.isPrimaryKey() || !res.containsKey(c.getFormName()) || !scalar(v)) {
                continue;
            }
            boolean empty = v == null || (c.isNumber() && blank(v));
            if (empty && c.isNotNULL()) {
                continue; // keeps the stored value rather than failing on NOT NULL
            }
            sql.append(params.isEmpty() ? "" : ", ").append(c.getName()).append(" = ?");
            params.add(empty ? null : value(c, v));
            result.put(c.getName(), empty ? null : value(c, v));
        }
        if (!params.isEmpty()) {
            sql.append(where(keys, params));
            execute(table, sql.toString(), params);
        }
        return result;
    }

    /** DELETE of the rows matching every column value present in the bean. */
    public Object doDelete(SimpleBean bean, Table table) throws ProcessorException {
        check(bean, table);
        Map res = bean.getResource();
        Map criteria = new LinkedHashMap();
        List columns = table.columns();
        for (int i = 0; i < columns.size(); i++) {
            Column c = (Column) columns.get(i);
            Object v = res.get(c.getFormName());
            if (res.containsKey(c.getFormName()) && scalar(v)) {
                criteria.put(c.getName(), v == null || (c.isNumber() && blank(v)) ? null : value(c, v));
            }
        }
        if (criteria.isEmpty()) {
            throw new ProcessorException("delete from table " + table.getName() + " needs at least one column value.");
        }
        List params = new ArrayList();
        execute(table, "DELETE FROM " + table.getName() + where(criteria, params), params);
        return criteria;
    }

    /** Insert when the key is missing or empty or its row does not exist; update otherwise. */
    public Object doRemix(SimpleBean bean, Table table) throws ProcessorException {
        check(bean, table);
        Map keys = keys(bean.getResource(), table);
        if (keys == null) {
            return doSave(bean, table);
        }
        List params = new ArrayList();
        String sql = "SELECT COUNT(*) FROM " + table.getName() + where(keys, params);
        PreparedStatement ps = null;
        boolean exists;
        try {
            ps = conn.prepareStatement(sql);
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            exists = rs.next() && rs.getLong(1) > 0;
            rs.close();
        } catch (SQLException ex) {
            throw new ProcessorException("remix on table " + table.getName() + " failed: " + ex.getMessage(), ex);
        } finally {
            close(ps);
        }
        return exists ? doUpdate(bean, table) : doSave(bean, table);
    }

    private static void check(SimpleBean bean, Table table) throws ProcessorException {
        if (table == null) {
            throw new ProcessorException("table is null (not registered?).");
        }
        if (bean == null || bean.getResource() == null) {
            throw new ProcessorException("bean for table " + table.getName() + " is null.");
        }
    }

    /** Primary key column name -> value, or null when the table has none or a value is empty. */
    private static Map keys(Map res, Table table) throws ProcessorException {
        if (!table.hasPrimaryKey()) {
            return null;
        }
        Map keys = new LinkedHashMap();
        String[] names = table.getPrimaryKey();
        for (int i = 0; i < names.length; i++) {
            Column c;
            try {
                c = table.column(names[i]);
            } catch (Exception ex) {
                throw new ProcessorException("primary key column " + names[i] + " of " + table.getName() + " not found.", ex);
            }
            Object v = res.get(c.getFormName());
            if (blank(v) || !scalar(v)) {
                return null;
            }
            keys.put(c.getName(), value(c, v));
        }
        return keys;
    }

    /** " WHERE a = ? AND b IS NULL ..." for the criteria; adds the values to params. */
    private static String where(Map criteria, List params) {
        StringBuilder sb = new StringBuilder(" WHERE ");
        boolean first = true;
        for (Object o : criteria.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            sb.append(first ? "" : " AND ").append(e.getKey());
            if (e.getValue() == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(e.getValue());
            }
            first = false;
        }
        return sb.toString();
    }

    private void execute(Table table, String sql, List params) throws ProcessorException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new ProcessorException("SQL on table " + table.getName() + " failed: " + ex.getMessage() + " [" + sql + "]", ex);
        } finally {
            close(ps);
        }
    }

    private static void bind(PreparedStatement ps, List params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v == null) {
                ps.setNull(i + 1, Types.VARCHAR);
            } else if (v instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) v);
            } else if (v instanceof String) {
                ps.setString(i + 1, (String) v);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    /** The value to write: numbers given as text are trimmed. */
    private static Object value(Column c, Object v) {
        return c.isNumber() && v instanceof String ? ((String) v).trim() : v;
    }

    private static boolean scalar(Object v) {
        return !(v instanceof List) && !(v instanceof Map);
    }

    private static boolean blank(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().equals(""));
    }

    private static void close(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException ex) {
                // nothing to do
            }
        }
    }
}
