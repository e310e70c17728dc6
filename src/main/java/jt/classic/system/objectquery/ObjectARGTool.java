package jt.classic.system.objectquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jt.classic.system.user.IUser;
import jt.classic.system.wordbook.WordBookUtil;
import jt.classic.system.workflow.WObject;

import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.mine.StringTool;

/** Builds the list SQL of an object query; the object-query counterpart of TableARGTool. */
public final class ObjectARGTool {

    /** Comparison operators the compare-mode wordbook may name besides like/llike/rlike/between/in. */
    private static final List OPERATORS = Arrays.asList(new String[] {"=", "<>", "!=", ">", ">=", "<", "<="});

    private ObjectARGTool() {
    }

    /**
     * SQL whose only column is ISYS_OBJECT.ID (distinct), for the objects of object.ikey() that
     * match the query items (values from param under the column's form name, the upper "between"
     * bound under column name + "_"; a checkbox value "a,b" matches either) and the restraint
     * items (iparam(), where "@name" takes param's value; an empty value drops the restraint).
     * Content tables are joined through ISYS_OBJECT_RELATION. The compare mode is the name of
     * the item's mode in the compare-mode wordbook; an unknown mode drops the condition. Every
     * value is escaped, or passed bare only when it is a number for a numeric column.
     */
    public static String getListSQL4Query(IUser u, WObject object, ObjectQuery q, Map param) {
        List tables = new ArrayList();
        StringBuffer where = new StringBuffer();
        List items = q.iqueryitems();
        for (int i = 0; items != null && i < items.size(); i++) {
            ObjectQueryItem item = (ObjectQueryItem) items.get(i);
            Column column = item.icolumn();
            if (column == null) {
                continue;
            }
            String value = StringTool.checkString(param.get(column.getFormName()));
            if (value.equals("")) {
                continue;
            }
            String name = qualifiedName(column, tables);
            String mode = compareMode(item.imode());
            if ("checkbox".equals(item.itype()) && value.indexOf(",") > -1) {
                String[] values = value.split(",");
                StringBuffer any = new StringBuffer();
                for (int k = 0; k < values.length; k++) {
                    String c = condition(name, column, mode, values[k], "");
                    if (!c.equals("")) {
                        any.append(any.length() > 0 ? " OR " : "").append(c);
                    }
                }
                if (any.length() > 0) {
                    where.append(" AND (").append(any).append(")");
                }
            } else {
                String c = condition(name, column, mode, value,
                        StringTool.checkString(param.get(column.getName() + "_")));
                if (!c.equals("")) {
                    where.append(" AND ").append(c);
                }
            }
        }
        List restraints = q.irestraintitems();
        for (int i = 0; restraints != null && i < restraints.size(); i++) {
            ObjectQueryItem item = (ObjectQueryItem) restraints.get(i);
            String value = StringTool.checkString(item.iparam());
            if (value.startsWith("@")) {
                value = StringTool.checkString(param.get(value.substring(1)));
            }
            if (value.equals("")) {
                continue;
            }
            Column column = item.icolumn();
            if (column == null) {
                // A restraint that cannot be applied must not widen the result.
                where.append(" AND 1 = 0");
                continue;
            }
            String c = condition(qualifiedName(column, tables), column, compareMode(item.imode()), value, "");
            if (!c.equals("")) {
                where.append(" AND ").append(c);
            }
        }
        StringBuffer sql = new StringBuffer("SELECT DISTINCT ISYS_OBJECT.ID FROM ISYS_OBJECT");
        StringBuffer join = new StringBuffer();
        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);
            String r = "R" + (i + 1);
            sql.append(", ISYS_OBJECT_RELATION ").append(r).append(", ").append(table.getName());
            join.append(" AND ").append(r).append(".ID = ISYS_OBJECT.ID AND ").append(r)
                .append(".OBJ_TABLE = '").append(escape(table.getName())).append("'");
            if (table.hasPrimaryKey()) {
                join.append(" AND ").append(r).append(".OBJ_PKID = ").append(table.getName())
                    .append(".").append(table.getPrimaryKey()[0]);
            } else {
                join.append(" AND 1 = 0");
            }
        }
        sql.append(" WHERE ISYS_OBJECT.OBJ_KEY = '").append(escape(StringTool.checkString(object.ikey()))).append("'");
        return sql.append(join).append(where).toString();
    }

    /** TABLE.COLUMN of the column; a content table is added to tables (once) for joining. */
    private static String qualifiedName(Column column, List tables) {
        Table table = column.associateTable();
        if (!table.getName().equalsIgnoreCase("ISYS_OBJECT")) {
            boolean known = false;
            for (int i = 0; i < tables.size() && !known; i++) {
                known = ((Table) tables.get(i)).getName().equals(table.getName());
            }
            if (!known) {
                tables.add(table);
            }
        }
        return table.getName() + "." + column.getName();
    }

    private static String compareMode(String mode) {
        return WordBookUtil.getWordBookItemName("compare-mode", mode, "-1").trim().toLowerCase();
    }

    /** One condition on name, or "" when the mode is unknown or no value is usable. */
    private static String condition(String name, Column column, String mode, String value, String value2) {
        if (mode.equals("like") || mode.equals("llike") || mode.equals("rlike")) {
            return name + " LIKE '" + (mode.equals("rlike") ? "" : "%") + escape(value)
                    + (mode.equals("llike") ? "" : "%") + "'";
        }
        if (mode.equals("between")) {
            String c = name + " >= " + literal(column, value);
            return value2.equals("") ? c : "(" + c + " AND " + name + " <= " + literal(column, value2) + ")";
        }
        if (mode.equals("in")) {
            String[] values = value.split(",");
            StringBuffer list = new StringBuffer();
            for (int k = 0; k < values.length; k++) {
                if (!values[k].trim().equals("")) {
                    list.append(list.length() > 0 ? "," : "").append(literal(column, values[k]));
                }
            }
            return list.length() == 0 ? "" : name + " IN (" + list + ")";
        }
        if (OPERATORS.contains(mode)) {
            return name + " " + mode + " " + literal(column, value);
        }
        return "";
    }

    /** A number stays bare for a numeric column; anything else becomes an escaped string literal. */
    private static String literal(Column column, String value) {
        String v = value.trim();
        if (column.isNumber() && !v.equals("")) {
            try {
                new BigDecimal(v);
                return v;
            } catch (NumberFormatException ex) {
                // quoted below
            }
        }
        return "'" + escape(value) + "'";
    }

    /** Doubles quotes and backslashes (MariaDB reads a backslash as an escape in string literals). */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
