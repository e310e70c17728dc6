/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.tools;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.limp.basework.BaseworkException;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.DBColumnImpl;

/** DDL for table definitions (MariaDB/MySQL): create, add missing columns, drop. Names in upper case. */
public class TableBuilder {

    public TableBuilder() {
    }

    /** Creates the table if missing; on an existing table adds the registered columns it lacks. */
    public void build(Table table, Connection conn) throws BaseworkException {
        String name = identifier(table.getName());
        try {
            Set<String> existing = existingColumns(conn, name);
            Statement st = conn.createStatement();
            try {
                if (existing == null) {
                    st.executeUpdate(createSQL(table));
                } else {
                    for (Object o : table.columns()) {
                        Column c = (Column) o;
                        if (!existing.contains(c.getName().toUpperCase())) {
                            st.executeUpdate("ALTER TABLE " + name + " ADD " + columnSQL(c));
                        }
                    }
                }
            } finally {
                st.close();
            }
        } catch (SQLException ex) {
            throw new BaseworkException("build table '" + name + "' error.", ex);
        }
    }

    /** Drops the table. */
    public void destory(Table table, Connection conn) throws BaseworkException {
        String name = identifier(table.getName());
        try {
            Statement st = conn.createStatement();
            try {
                st.executeUpdate("DROP TABLE IF EXISTS " + name);
            } finally {
                st.close();
            }
        } catch (SQLException ex) {
            throw new BaseworkException("drop table '" + name + "' error.", ex);
        }
    }

    /**
     * Builds every registered table of the default data source (XSYSTEM_DATASOURCE, looked up by
     * JNDI) on its own connection, which is committed and closed.
     */
    public void buildLocalAll() throws BaseworkException {
        String dsName = (String) XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");
        Connection conn = null;
        List<String> failed = new ArrayList<String>();
        BaseworkException first = null;
        try {
            conn = lookup(dsName).getConnection();
            conn.setAutoCommit(false);
            TableRegisterCenter center = TableRegisterCenter.getInstance();
            for (Object file : center.allTablefiles()) {
                for (Object o : center.findAll((String) file)) {
                    Table t = (Table) o;
                    if (!dsName.equals(t.getDataSource())) {
                        continue;
                    }
                    try {
                        build(t, conn);
                    } catch (BaseworkException ex) {
                        failed.add(t.getName());
                        first = first == null ? ex : first;
                    }
                }
            }
            conn.commit();
        } catch (BaseworkException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BaseworkException("build local tables error (data source '" + dsName + "').", ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    // nothing to do
                }
            }
        }
        if (first != null) {
            throw new BaseworkException("build tables " + failed + " error.", first);
        }
    }

    private static DataSource lookup(String name) throws Exception {
        if (name == null || name.equals("")) {
            throw new BaseworkException("XSYSTEM_DATASOURCE is not set.");
        }
        InitialContext ctx = new InitialContext();
        try {
            return (DataSource) ctx.lookup(name);
        } catch (Exception ex) {
            return (DataSource) ((Context) ctx.lookup("java:comp/env")).lookup(name);
        }
    }

    /** Upper-case column names of the table, or null when it does not exist. */
    private static Set<String> existingColumns(Connection conn, String name) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        Set<String> cols = null;
        ResultSet rs = md.getColumns(conn.getCatalog(), null, name, "%");
        try {
            while (rs.next()) {
                if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    cols = cols == null ? new HashSet<String>() : cols;
                    cols.add(rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
        } finally {
            rs.close();
        }
        return cols;
    }

    private static String createSQL(Table table) throws BaseworkException {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(identifier(table.getName())).append(" (");
        List columns = table.columns();
        if (columns.isEmpty()) {
            throw new BaseworkException("table '" + table.getName() + "' has no columns.");
        }
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(columnSQL((Column) columns.get(i)));
        }
        String[] keys = table.getPrimaryKey();
        if (keys.length > 0) {
            sb.append(", PRIMARY KEY (");
            for (int i = 0; i < keys.length; i++) {
                sb.append(i > 0 ? ", " : "").append(identifier(keys[i]));
            }
            sb.append(")");
        }
        return sb.append(")").toString();
    }

    /** NAME TYPE [NOT NULL] [DEFAULT x]; NOT NULL columns without a default get 0 or ''. */
    private static String columnSQL(Column c) throws BaseworkException {
        StringBuilder sb = new StringBuilder(identifier(c.getName())).append(' ').append(sqlType(c));
        String dv = c instanceof DBColumnImpl ? ((DBColumnImpl) c).getDefaultValue() : null;
        if (c.isNotNULL() || c.isPrimaryKey()) {
            sb.append(" NOT NULL");
            if (dv == null && !c.isPrimaryKey()) {
                dv = c.isNumber() ? "0" : "";
            }
        }
        if (dv != null && !c.isLob() && !c.isPrimaryKey()) {
            if (!c.isNumber()) {
                sb.append(" DEFAULT '").append(dv.replace("\\", "\\\\").replace("'", "''")).append('\'');
            } else if (!dv.trim().equals("")) {
                try {
                    sb.append(" DEFAULT ").append(new BigDecimal(dv.trim()).toPlainString());
                } catch (NumberFormatException ex) {
                    // not a number: no default
                }
            }
        }
        return sb.toString();
    }

    private static String sqlType(Column c) {
        String type = c.getType();
        if ("integer".equals(type)) {
            return "INT";
        }
        if ("bigint".equals(type)) {
            return "BIGINT";
        }
        if ("decimal".equals(type)) {
            int scale = c instanceof DBColumnImpl ? ((DBColumnImpl) c).scale() : 0;
            return "DECIMAL(" + c.length() + "," + Math.min(scale, c.length()) + ")";
        }
        if ("text".equals(type)) {
            return "LONGTEXT";
        }
        if ("blob".equals(type)) {
            return "LONGBLOB";
        }
        return "VARCHAR(" + c.length() + ")";
    }

    /** The upper-cased name; refuses anything but letters, digits and underscores. */
    private static String identifier(String name) throws BaseworkException {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new BaseworkException("bad table or column name '" + name + "'.");
        }
        return name.toUpperCase();
    }
}
