/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.generator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;

/** Numeric primary keys: the next value is max(cached, MAX(pk) in the table) + 1, per table. */
public class KeyGeneratorFactory {

    private static KeyGeneratorFactory instance;

    /** Table name @ data source -> highest key known (handed out, or read from the table). */
    private final Map<String, BigDecimal> last = new HashMap<String, BigDecimal>();

    private KeyGeneratorFactory() {
    }

    public static synchronized KeyGeneratorFactory getInstance() {
        if (instance == null) {
            instance = new KeyGeneratorFactory();
        }
        return instance;
    }

    /** Primes the cache for every registered table of this connection's database that exists. */
    public synchronized void selfInspection(Connection conn) throws SQLException {
        TableRegisterCenter center = TableRegisterCenter.getInstance();
        for (Object file : center.allTablefiles()) {
            for (Object o : center.findAll((String) file)) {
                Table t = (Table) o;
                if (t.hasPrimaryKey() && exists(conn, t.getName())) {
                    last.put(key(t), current(t, conn));
                }
            }
        }
    }

    /** Drops the cached keys; the next keys are read from the tables again. */
    public synchronized void reset() {
        last.clear();
    }

    /** The next key of the table's (first) primary key column, as a numeric string. */
    public synchronized String createKey(Table table, Connection conn) {
        if (!table.hasPrimaryKey()) {
            throw new IllegalStateException("table '" + table.getName() + "' has no primary key.");
        }
        try {
            BigDecimal next = current(table, conn).add(BigDecimal.ONE);
            last.put(key(table), next);
            return next.toPlainString();
        } catch (SQLException ex) {
            throw new IllegalStateException("create key of table '" + table.getName() + "' error.", ex);
        }
    }

    /** The greater of the cached key and the table's highest key. */
    private BigDecimal current(Table table, Connection conn) throws SQLException {
        BigDecimal max = max(table, conn);
        BigDecimal cached = last.get(key(table));
        return cached != null && cached.compareTo(max) > 0 ? cached : max;
    }

    private static BigDecimal max(Table table, Connection conn) throws SQLException {
        String column = table.getPrimaryKey()[0];
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT MAX(CAST(" + column + " AS DECIMAL(30,0))) FROM " + table.getName());
            BigDecimal max = rs.next() ? rs.getBigDecimal(1) : null;
            rs.close();
            return max == null ? BigDecimal.ZERO : max;
        } finally {
            st.close();
        }
    }

    private static boolean exists(Connection conn, String name) throws SQLException {
        ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, name, null);
        try {
            while (rs.next()) {
                if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    return true;
                }
            }
            return false;
        } finally {
            rs.close();
        }
    }

    private static String key(Table table) {
        return table.getName() + "@" + table.getDataSource();
    }
}
