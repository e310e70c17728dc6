/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.impl;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.limp.basework.Column;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzerWrap;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.mine.StringTool;

/** A bean bound to a registered table. */
public class SimpleBean4TableImpl extends SimpleBeanImpl implements SimpleBean4Table {

    private final Table table;

    /** Empty bean for the registered table of that name (null table if not registered). */
    public SimpleBean4TableImpl(String tableName) {
        this.table = TableRegisterCenter.getInstance().findTable(tableName);
    }

    /** Bean filled from the request data, keyed by form name, for the columns present there. */
    public SimpleBean4TableImpl(String tableName, CommonBean4HSQ cbh) {
        this(tableName);
        if (table != null && cbh != null) {
            this.info.putAll(new SimpleBeanAnalyzerWrap(cbh).createSingleBean(table).getResource());
        }
    }

    /** Empty bean bound to the given table. */
    public SimpleBean4TableImpl(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    /**
     * The row as backup XML: one {@code <column name="COL" formName="alias">value</column>} per
     * column with a value (read under the column name, else the form name); blobs in Base64.
     */
    public Object getDataSetObject(Object option) {
        StringBuilder sb = new StringBuilder();
        Map res = getResource();
        if (table == null || res == null) {
            return "";
        }
        List columns = table.columns();
        for (int i = 0; i < columns.size(); i++) {
            Column column = (Column) columns.get(i);
            Object value = res.containsKey(column.getName()) ? res.get(column.getName()) : res.get(column.getFormName());
            if (value == null || value instanceof List || value instanceof Map) {
                continue;
            }
            String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString();
            sb.append("<column name=\"").append(escape(column.getName())).append("\" formName=\"")
                    .append(escape(column.getFormName())).append("\">").append(escape(text)).append("</column>");
        }
        return sb.toString();
    }

    /** XML-escapes text and drops characters XML 1.0 cannot carry. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 0x20 && c != 0xFFFE && c != 0xFFFF) || c == '\t' || c == '\n' || c == '\r') {
                sb.append(c);
            }
        }
        return StringTool.xmlEscape(sb.toString()).replace("\r", "&#13;");
    }
}
